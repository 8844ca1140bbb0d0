/*
 * Parses one node of a template's view tree recursively: its type, role, feed, events, a layout
 * per orientation and its child nodes. Each node registers itself in the owning Template's map
 * while parsing, so one constructor call on the root indexes the whole tree. getLayout gives
 * ViewMaker and StateMinion the layout for an orientation.
 */
package com.sollario.infinity.components.objectified.infinity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

public class ViewConfiguration
{
	public String identifier;
	public String type;
	public String role;
	public String feed;
	public ArrayList<ViewConfiguration> children = new ArrayList<ViewConfiguration>();
	public ArrayList<Event> events = new ArrayList<Event>();
	public LayoutConfiguration portraitConfiguration;
	public LayoutConfiguration landscapeConfiguration;

	public ViewConfiguration(JSONObject o, Template template)
	{
		identifier = o.optString("id");
		// A missing type becomes "view", which ViewMaker builds as a plain RelativeLayout
		// container.
		type = o.optString("type", "view");
		role = o.optString("role", null);
		feed = o.optString("feed", null);
		if (o.has("portrait"))
			portraitConfiguration = new LayoutConfiguration(o.optJSONObject("portrait"));
		if (o.has("landscape"))
			landscapeConfiguration = new LayoutConfiguration(o.optJSONObject("landscape"));
		JSONArray e = o.optJSONArray("events");
		for (int i = 0; e != null && i < e.length(); i++)
			events.add(new Event(e.optJSONObject(i)));
		// The node is registered before its children, so parents are added first, and a duplicate
		// id replaces the earlier entry in the map.
		template.viewConfigurations.put(identifier, this);
		JSONArray c = o.optJSONArray("children");
		for (int i = 0; c != null && i < c.length(); i++)
			children.add(new ViewConfiguration(c.optJSONObject(i), template));
	}

	/** Layout for the orientation, falling back to the other one. */
	public LayoutConfiguration getLayout(boolean portrait)
	{
		LayoutConfiguration l = portrait ? portraitConfiguration : landscapeConfiguration;
		if (l == null)
			l = portrait ? landscapeConfiguration : portraitConfiguration;
		return l;
	}
}
