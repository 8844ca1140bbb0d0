package com.sollario.infinity.components.objectified.infinity;

import java.io.Serializable;
import java.util.HashMap;

public class FeedContent implements Serializable
{
	public HashMap<String, String> strings = new HashMap<String, String>();

	/** Value for the key, or "" when the item lacks it. */
	public String get(String key)
	{
		String value = strings.get(key);
		return value == null ? "" : value;
	}

	/** Replaces each %key% in the text with the item's value. */
	public String fill(String text)
	{
		if (text == null || !text.contains("%"))
			return text;
		// Placeholders without a key stay as written. For example, {title=Hi} turns "%title%, %x%"
		// into "Hi, %x%".
		for (String key : strings.keySet())
			text = text.replace("%" + key + "%", get(key));
		return text;
	}
}
