/*
 * Reads one orientation's layout from JSON: a box in template units plus named states, each a
 * State whose bindings come from InfinityApplication.strings. ViewMaker positions views from the
 * box, and StateMinion looks states up by name.
 */
package com.sollario.infinity.components.objectified.infinity;

import com.sollario.infinity.InfinityApplication;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class LayoutConfiguration
{
	public static class Position
	{
		public int x, y, width, height;
	}

	public Position position = new Position();
	public HashMap<String, State> states = new HashMap<String, State>();

	public LayoutConfiguration(JSONObject o)
	{
		// optInt yields 0 for a missing or non-numeric key, so absent fields give a zero box.
		position.x = o.optInt("x");
		position.y = o.optInt("y");
		position.width = o.optInt("width");
		position.height = o.optInt("height");
		JSONObject s = o.optJSONObject("states");
		if (s != null)
		{
			for (Iterator<String> it = s.keys(); it.hasNext(); )
			{
				String name = it.next();
				State state = new State();
				state.bindings = InfinityApplication.strings(s.optJSONObject(name));
				states.put(name, state);
			}
		}
	}
}
