/*
 * Holds one event from a template's JSON: what triggers it, the action with its type and target,
 * and string parameters.
 */
package com.sollario.infinity.components.objectified.infinity;

import com.sollario.infinity.InfinityApplication;

import org.json.JSONObject;

import java.util.HashMap;

public class Event
{
	public String trigger;
	public String action;
	public String actionType;
	public String target;
	public HashMap<String, String> params;

	public Event(JSONObject o)
	{
		// The trigger defaults to "onClick" when absent; the other fields become "" when their
		// keys are missing.
		trigger = o.optString("trigger", "onClick");
		action = o.optString("action");
		actionType = o.optString("actionType");
		target = o.optString("target");
		params = InfinityApplication.strings(o.optJSONObject("params"));
	}
}
