/*
 * Parses a template's JSON into a flat map of view configurations keyed by identifier, along with
 * its name, view id and root identifier.
 */
package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONObject;

import java.util.HashMap;

public class Template
{
	public String templateName;
	public String viewId;
	public String rootIdentifier;
	public HashMap<String, ViewConfiguration> viewConfigurations = new HashMap<String, ViewConfiguration>();

	/** Parses a template; null when the JSON holds no root view. */
	public static Template parse(String json) throws Exception
	{
		JSONObject o = new JSONObject(json);
		if (!o.has("root"))
			return null;
		Template t = new Template();
		t.templateName = o.optString("templateName");
		t.viewId = o.optString("viewId", null);
		// Constructing the root fills viewConfigurations with the root and every descendant as a
		// side effect.
		t.rootIdentifier = new ViewConfiguration(o.getJSONObject("root"), t).identifier;
		return t;
	}
}
