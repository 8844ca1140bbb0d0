/*
 * Sends Google Analytics measurement-protocol hits: events from TrackingEvent mappings and screen
 * views for page names. Every hit carries its tracking id, the application's account id as client
 * id and the last screen name set, and is posted from its own thread.
 */
package com.sollario.infinity.components.viewmaker.minions;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.objectified.infinity.TrackingEvent;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Google Analytics tracking: measurement-protocol hits posted on a background thread to
 * R.string.urls_googleAnalytics.
 */
public class TrackingMinion
{
	/**
	 * Shared by all hits across the app until it is replaced; it starts empty.
	 */
	protected static String screenName = "";

	public static void setScreenName(String name)
	{
		screenName = name;
	}

	/** Sends the event mapping as a GA event; %KEY% in its texts is filled from the bundle. */
	public static void trackSpecialOnGA(TrackingEvent event, Bundle data)
	{
		// For example, category "Open %name%" with name=Daily in the bundle is sent as
		// ec=Open%20Daily.
		send(event.trackingId, "&t=event&ec=" + Uri.encode(fill(event.category, data)) + "&ea=" + Uri.encode(fill(event.action, data))
				+ "&el=" + Uri.encode(fill(event.label, data)));
	}

	/** Sends a screen view for the page to every Google Analytics config. */
	public static void trackPageSession(Activity activity, String pageName)
	{
		for (TrackingConfig config : InfinityApplication.getInstance().trackingConfigs)
			if ("Google Analytics".equalsIgnoreCase(config.provider))
				send(config.trackingId, "&t=screenview&dp=" + Uri.encode(pageName));
	}

	protected static String fill(String text, Bundle data)
	{
		if (text == null)
			return "";
		if (data != null)
			for (String key : data.keySet())
				text = text.replace("%" + key + "%", String.valueOf(data.get(key)));
		return text;
	}

	protected static void send(String trackingId, String hit)
	{
		final InfinityApplication application = InfinityApplication.getInstance();
		// The body is built on the calling thread, so the screen name in use at call time is sent.
		final String body = "v=1&tid=" + Uri.encode(trackingId) + "&cid=" + Uri.encode(application.getAccountId()) + "&cd=" + Uri.encode(screenName) + hit;
		// Each hit gets its own thread; a failure is printed and the hit is dropped.
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					HttpURLConnection c = (HttpURLConnection) new URL(application.getString(R.string.urls_googleAnalytics)).openConnection();
					c.setDoOutput(true);
					c.setRequestMethod("POST");
					OutputStream out = c.getOutputStream();
					out.write(body.getBytes("UTF-8"));
					out.close();
					// Reading the response code completes the request, and the code itself is
					// ignored.
					c.getResponseCode();
					c.disconnect();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}.start();
	}
}
