package com.sollario.thirdparty.coremetrics;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * One CoreMetrics tag, sent as a blocking GET (callers run it on their own thread). Ids arrive already
 * encoded; tid 1 is a page view, tid 14 a conversion event.
 */
public class TaggingRequest {

	private final String mTagUrl;

	public TaggingRequest(String tagUrl) {
		mTagUrl = tagUrl;
	}

	public void firePageview(String pageId, String categoryId, String userId) {
		// Only userId is encoded here. pageId and categoryId must already be encoded.
		send("tid=1&pi=" + pageId + "&cg=" + categoryId + "&cd=" + Uri.encode(userId));
	}

	public void fireConversionEvent(String eventId, String categoryId, String actionType, String points, String userId) {
		send("tid=14&cid=" + eventId + "&ccid=" + categoryId + "&cat=" + actionType + "&cpt=" + points + "&cd=" + Uri.encode(userId));
	}

	private void send(String query) {
		try {
			// The rnd timestamp makes each URL distinct so caches never answer it. The separator
			// depends on whether the tag URL already has a query.
			HttpURLConnection c = (HttpURLConnection) new URL(mTagUrl + (mTagUrl.contains("?") ? "&" : "?") + query + "&rnd=" + System.currentTimeMillis()).openConnection();
			// Reading the response code is what actually sends the request. Failures are only
			// printed.
			c.getResponseCode();
			c.disconnect();
		} catch (Exception e) { e.printStackTrace(); }
	}
}
