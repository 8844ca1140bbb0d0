package com.sollario.thirdparty.coremetrics;

import android.content.Context;

/** Hands out CoreMetrics tag requests aimed at the app's string setting "urls_coremetrics". */
public class TaggingHttpClient {

	private static TaggingHttpClient sInstance;

	public static synchronized TaggingHttpClient getInstance() {
		if (sInstance == null) sInstance = new TaggingHttpClient();
		return sInstance;
	}

	public TaggingRequest createRequest(Context context) {
		// getIdentifier returns 0 when the string is missing, and getString then throws.
		int id = context.getResources().getIdentifier("urls_coremetrics", "string", context.getPackageName());
		return new TaggingRequest(context.getString(id));
	}
}
