/*
 * Provides the blocking HTTP helpers that the retrievers use: a connectivity check, and a GET that
 * either returns the body or throws a DownloaderException.
 */
package com.sollario.httputils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PS_HttpUtils {

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
		// Reports false when there is no ConnectivityManager or no active network.
		return info != null && info.isConnected();
	}

	/** Blocking GET; the body as UTF-8, or a DownloaderException for an HTTP error or I/O failure. */
	public static String get(String url) throws DownloaderException {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(url).openConnection();
			// The connect timeout is 15 s and the read timeout is 30 s; both failures end up as
			// ERROR.EXCEPTION.
			c.setConnectTimeout(15000);
			c.setReadTimeout(30000);
			int code = c.getResponseCode();
			// A status of 400 or above is thrown before the body is read. For example, 403 becomes
			// REQUEST_FORBIDDEN.
			if (code >= 400) throw DownloaderException.forHttpCode(code);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (DownloaderException e) {
			// The typed error is rethrown so the catch below does not rewrap it as EXCEPTION.
			throw e;
		} catch (Exception e) {
			throw new DownloaderException(DownloaderException.ERROR.EXCEPTION, e, 0);
		} finally {
			// The connection is closed on every path, whether it succeeds or throws.
			if (c != null) c.disconnect();
		}
	}
}
