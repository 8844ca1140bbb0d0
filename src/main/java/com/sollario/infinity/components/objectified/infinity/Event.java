package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class Event
{
	public String trigger;
	public String action;
	public String actionType;
	public String target;
	public HashMap<String, String> params = new HashMap<String, String>();

	public Event(JSONObject o)
	{
		trigger = o.optString("trigger", "onClick");
		action = o.optString("action");
		actionType = o.optString("actionType");
		target = o.optString("target");
		JSONObject p = o.optJSONObject("params");
		if (p != null)
		{
			for (Iterator<String> it = p.keys(); it.hasNext(); )
			{
				String k = it.next();
				params.put(k, p.optString(k));
			}
		}
	}
}
