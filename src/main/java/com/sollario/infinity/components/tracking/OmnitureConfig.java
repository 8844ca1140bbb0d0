package com.sollario.infinity.components.tracking;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/** Adobe/Omniture settings from the app config: report suites, tracking server and custom types. */
public class OmnitureConfig
{
	public String reportSuiteIds;
	public String server;
	public HashMap<String, String> mCustomTypes = new HashMap<String, String>();

	public OmnitureConfig(JSONObject o)
	{
		reportSuiteIds = o.optString("rsids");
		server = o.optString("server");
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
