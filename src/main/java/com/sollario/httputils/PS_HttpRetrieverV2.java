/*
 * Runs a background GET and reports finished, failed or cancelled to a listener on the main
 * thread. doInBackground returns either the body or the DownloaderException, and onPostExecute
 * tells the two apart by type.
 */
package com.sollario.httputils;

import android.content.Context;
import android.os.AsyncTask;

/** GET of one url; finished / failed / cancelled arrive on the main thread. */
public class PS_HttpRetrieverV2 extends AsyncTask<Void, Void, Object> {

	protected String mUrl;
	protected HttpRetrieverListenerV2 mListener;

	public PS_HttpRetrieverV2(Context context, String url, HttpRetrieverListenerV2 listener) {
		mUrl = url;
		mListener = listener;
	}

	public void cancelDownload() {
		cancel(true);
	}

	@Override
	protected Object doInBackground(Void... v) {
		try {
			return PS_HttpUtils.get(mUrl);
		} catch (DownloaderException e) {
			// The exception becomes the task result, which is why the result type is Object.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		try {
			if (mListener == null) return;
			if (result instanceof String) mListener.finished((String) result);
			else mListener.failed((DownloaderException) result);
		} catch (Exception e) { e.printStackTrace(); }
	}

	/**
	 * After cancelDownload(), AsyncTask calls this method instead of onPostExecute, so the
	 * listener hears only cancelled().
	 */
	@Override
	protected void onCancelled() {
		try {
			if (mListener != null) mListener.cancelled();
		} catch (Exception e) { e.printStackTrace(); }
	}

	public interface HttpRetrieverListenerV2 {
		void finished(String result);
		void cancelled();
		void failed(DownloaderException ex);
	}
}
