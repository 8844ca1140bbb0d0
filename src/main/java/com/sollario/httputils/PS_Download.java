package com.sollario.httputils;

/** One resumable download: the server's Last-Modified of the partial file, sent back as If-Range. */
public class PS_Download {

	/**
	 * This is kept exactly as the server sent it, and is null until set.
	 */
	private String _lastModified;

	public String get_lastModified() {
		return _lastModified;
	}

	public void set_lastModified(String _lastModified) {
		this._lastModified = _lastModified;
	}
}
