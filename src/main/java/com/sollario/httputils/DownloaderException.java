/*
 * Defines the single checked exception that the HTTP helpers raise. The exception carries an ERROR
 * kind and an HTTP status, where 0 means no status. forHttpCode turns a status into an exception.
 * Callers branch on error(), as InfinityApplication.fetch does with BADDOWNLOAD_NOCACHE.
 */
package com.sollario.httputils;

import java.net.HttpURLConnection;

public class DownloaderException extends Exception {

	public enum ERROR {
		EXCEPTION, BADDOWNLOAD_NOCACHE, REQUEST_BAD_REQUEST, REQUEST_UNAUTHORIZED, REQUEST_FORBIDDEN, REQUEST_404,
		REQUEST_TIMEOUT, REQUEST_SERVICE_UNAVAILABLE, REQUEST_OTHERHTTPCODE, REQUEST_TIMEOUT_SLOW
	}

	private ERROR _error;
	private int _httpCode;

	public DownloaderException(ERROR error) {
		this(error, null, 0);
	}

	public DownloaderException(ERROR error, Exception cause, int httpCode) {
		// The message is the kind name, followed by the code when one is given: for example
		// "REQUEST_404 404", or just "EXCEPTION" when httpCode is 0.
		super(error + (httpCode != 0 ? " " + httpCode : ""), cause);
		_error = error;
		_httpCode = httpCode;
	}

	/** Maps an HTTP status of 400 or above to its error, as PS_ProgressDownloader does. */
	public static DownloaderException forHttpCode(int code) {
		ERROR e;
		switch (code) {
			case HttpURLConnection.HTTP_BAD_REQUEST: e = ERROR.REQUEST_BAD_REQUEST; break;
			case HttpURLConnection.HTTP_UNAUTHORIZED: e = ERROR.REQUEST_UNAUTHORIZED; break;
			case HttpURLConnection.HTTP_FORBIDDEN: e = ERROR.REQUEST_FORBIDDEN; break;
			case HttpURLConnection.HTTP_NOT_FOUND: e = ERROR.REQUEST_404; break;
			case HttpURLConnection.HTTP_CLIENT_TIMEOUT: e = ERROR.REQUEST_TIMEOUT; break;
			case HttpURLConnection.HTTP_UNAVAILABLE: e = ERROR.REQUEST_SERVICE_UNAVAILABLE; break;
			// Any other code is kept as is under REQUEST_OTHERHTTPCODE. For example, 500 gives the
			// message "REQUEST_OTHERHTTPCODE 500".
			default: e = ERROR.REQUEST_OTHERHTTPCODE; break;
		}
		return new DownloaderException(e, null, code);
	}

	public ERROR error() {
		return _error;
	}

	/**
	 * Only the field changes; getMessage() keeps the text built in the constructor.
	 */
	public void setError(ERROR error) {
		_error = error;
	}

	public void setHttpCode(int httpCode) {
		_httpCode = httpCode;
	}
}
