package com.sollario.infinity.components.tracking;

import android.content.Context;

import com.adobe.mobile.Analytics;
import com.sollario.readersdkv3.xml.editions.PS_Edition;

import java.util.HashMap;
import java.util.Map;

/** Sends Omniture events through the Adobe Mobile library. */
public class OmnitureHandler
{
	public OmnitureConfig mOmnitureConfig;

	/** The library's own settings (rsids, tracking server) come from assets/ADBMobileConfig.json. */
	public OmnitureHandler(OmnitureConfig config)
	{
		mOmnitureConfig = config;
	}

	/** Template params "omniture_<name>" become Omniture variable <name>. */
	public HashMap<String, Object> convertParams(HashMap<String, String> params)
	{
		HashMap<String, Object> converted = new HashMap<String, Object>();
		for (Map.Entry<String, String> e : params.entrySet())
			converted.put(e.getKey().replaceFirst("^omniture_", ""), e.getValue());
		return converted;
	}

	/** Fills %name% from the params and %editionname%, %editiondate%, %editionguid%, %publicationname% from the edition. */
	public String parsePlaceholders(String text, HashMap<String, Object> params, PS_Edition edition)
	{
		for (Map.Entry<String, Object> e : params.entrySet())
			if (e.getValue() instanceof String)
				text = text.replace("%" + e.getKey() + "%", (String) e.getValue());
		if (edition != null)
		{
			// String.valueOf writes "null" for a missing edition field.
			text = text.replace("%editionname%", String.valueOf(edition.name)).replace("%editiondate%", String.valueOf(edition.date))
					.replace("%editionguid%", String.valueOf(edition.editionguid)).replace("%publicationname%", String.valueOf(edition.pubName));
		}
		return text;
	}

	/** "pageView" is tracked as a state named by its pageName, every other event as an action. */
	public void triggerEvent(Context context, String eventName, HashMap<String, Object> params)
	{
		try
		{
			HashMap<String, Object> data = new HashMap<String, Object>();
			for (Map.Entry<String, Object> e : params.entrySet())
			{
				Object v = e.getValue();
				// An edition is flattened into four separate fields. Other values are sent as
				// strings, and null values are dropped.
				if (v instanceof PS_Edition)
				{
					PS_Edition edition = (PS_Edition) v;
					data.put("editionGuid", edition.editionguid);
					data.put("editionName", edition.name);
					data.put("editionDate", edition.date);
					data.put("publicationName", edition.pubName);
				}
				else if (v != null)
					data.put(e.getKey(), String.valueOf(v));
			}
			Object pageName = data.get("pageName");
			// Without a pageName, even a pageView is sent as an action.
			if (eventName.equals("pageView") && pageName != null)
				Analytics.trackState((String) pageName, data);
			else
				Analytics.trackAction(eventName, data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
