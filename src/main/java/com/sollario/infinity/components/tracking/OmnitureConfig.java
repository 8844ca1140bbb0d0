package com.sollario.infinity.components.tracking;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** Omniture settings from the app config: the custom types. */
public class OmnitureConfig
{
	public HashMap<String, String> mCustomTypes = new HashMap<String, String>();

	public OmnitureConfig(JSONObject o)
	{
		JSONObject types = o.optJSONObject("customTypes");
		if (types != null)
		{
			for (Iterator<String> it = types.keys(); it.hasNext(); )
			{
				String k = it.next();
				mCustomTypes.put(k, types.optString(k));
			}
		}
	}
}
