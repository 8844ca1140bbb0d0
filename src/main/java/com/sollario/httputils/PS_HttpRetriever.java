/*
 * Runs a background GET and reports the outcome to a listener on the main thread, as
 * finished(body) or cancelled().
 */
package com.sollario.httputils;

import android.os.AsyncTask;

/** GET of the url given to execute(url); the listener hears on the main thread. */
public class PS_HttpRetriever extends AsyncTask<String, Void, String> {

	protected HttpRetrieverListener mListener;

	public void setCompletionListener(HttpRetrieverListener listener) {
		mListener = listener;
	}

	@Override
	protected String doInBackground(String... urls) {
		try {
			return PS_HttpUtils.get(urls[0]);
		} catch (Exception e) {
			e.printStackTrace();
			// A null result stands for any failure, so onPostExecute reports it through
			// cancelled(). An empty body is still a String and goes to finished().
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		try {
			if (mListener == null) return;
			if (result != null) mListener.finished(result);
			else mListener.cancelled();
		} catch (Exception e) { e.printStackTrace(); }
	}

	public interface HttpRetrieverListener {
		void finished(String data);
		void cancelled();
	}
}
