package com.sollario.infinity.components.tracking;

import com.sollario.infinity.InfinityApplication;

import org.json.JSONObject;

import java.util.HashMap;

/** Omniture settings from the app config: the custom types. */
public class OmnitureConfig
{
	public HashMap<String, String> mCustomTypes;

	public OmnitureConfig(JSONObject o)
	{
		// Read once from the "customTypes" object of the app config.
		mCustomTypes = InfinityApplication.strings(o.optJSONObject("customTypes"));
	}
}
