/*
 * Reads a tracking provider's settings and its named event mappings, and every TrackingEvent built
 * here carries this config's trackingId.
 */
package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class TrackingConfig
{
	public String provider;
	public String trackingId;
	public HashMap<String, TrackingEvent> events = new HashMap<String, TrackingEvent>();

	public TrackingConfig(JSONObject o)
	{
		provider = o.optString("provider");
		trackingId = o.optString("trackingId");
		JSONObject e = o.optJSONObject("events");
		if (e != null)
		{
			for (Iterator<String> it = e.keys(); it.hasNext(); )
			{
				String k = it.next();
				// The id is copied into each event, so TrackingMinion can send an event without
				// looking up its config.
				events.put(k, new TrackingEvent(trackingId, e.optJSONObject(k)));
			}
		}
	}
}
