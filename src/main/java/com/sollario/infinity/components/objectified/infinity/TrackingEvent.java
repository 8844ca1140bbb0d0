/*
 * Holds one tracking event mapping: category, action and label texts that TrackingMinion fills
 * from %KEY% placeholders, plus the tracking id it is sent under.
 */
package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONObject;

public class TrackingEvent
{
	public String trackingId;
	public String category;
	public String action;
	public String label;

	public TrackingEvent(String trackingId, JSONObject o)
	{
		this.trackingId = trackingId;
		category = o.optString("category");
		action = o.optString("action");
		label = o.optString("label");
	}
}
