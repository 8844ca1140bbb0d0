/*
 * Turns view ids into template request URLs and loads each one, from the application's template
 * cache or else over the network through fetch. Each answer is parsed into a Template, stored in
 * the cache under its view id, and collected under the id the caller asked for. A shared countdown
 * fires the listener once, after the last id has answered. fetch is the generic text loader: the
 * network comes first, and the permanent cache is the fallback on failure.
 */
package com.sollario.infinity.components;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Cache;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.downloads.DownloadErrorHolder;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.objectified.infinity.Template;

import java.util.ArrayList;
import java.util.HashMap;

/** Downloads templates by view id (or full URL), parses them and caches them in the application. */
public class TemplateDownloader
{
	public String appId, platformId, accountId, packageName;
	/**
	 * Sent as-is in every get_sub_project URL, so the server sees 0x0 unless the caller sets real
	 * sizes before calling getUrl.
	 */
	public String width = "0", height = "0";
	public String screenWidth, screenHeight, landscapeWidth, landscapeHeight, widthLandscape, heightLandscape;
	public Context context;
	public Listeners.TemplatesListener templatesListener;

	/**
	 * Reads the account and platform ids once, at creation, so a later change of account id needs
	 * a new downloader.
	 */
	public static TemplateDownloader forApp(InfinityApplication application)
	{
		TemplateDownloader d = new TemplateDownloader();
		d.context = application;
		d.appId = application.getString(R.string.config_appId);
		d.platformId = application.getTemplateApplicationPlatform();
		d.accountId = application.getAccountId();
		d.packageName = application.getPackageName();
		return d;
	}

	/** The get_sub_project URL for a view id; an id that is already a URL is kept. */
	public String getUrl(String viewId)
	{
		// Any id starting with "http" (this includes https) is treated as a complete URL and gets
		// no app, size or account parameters.
		if (viewId.startsWith("http"))
			return viewId;
		String url = context.getString(R.string.dns_root) + "/API/get_sub_project.aspx?viewid=" + viewId + "&appid=" + appId
				+ "&width=" + width + "&height=" + height + "&android=" + packageName;
		// The uuid and platformid parameters are left out entirely when empty, rather than sent
		// blank.
		if (!TextUtils.isEmpty(accountId))
			url += "&uuid=" + accountId;
		if (!TextUtils.isEmpty(platformId))
			url += "&platformid=" + platformId;
		return url;
	}

	/** Loads each template (cached ones are reused) and reports them by the id asked for. */
	public void downloadTemplates(final ArrayList<Object> viewIds)
	{
		final HashMap<String, Template> templates = new HashMap<String, Template>();
		// Held in one-element arrays so the anonymous callbacks can change them; every id
		// decrements pending once, whatever the outcome.
		final int[] pending = {viewIds.size()};
		final boolean[] failed = {false};
		final InfinityApplication application = InfinityApplication.getInstance();
		for (Object o : viewIds)
		{
			final String id = String.valueOf(o);
			Listeners.CallbackListener done = new Listeners.CallbackListener()
			{
				@Override
				public Object doCallback(Object... params)
				{
					boolean parsed = false;
					try
					{
						// params[0] is a Template for a cache hit, null when fetch found neither
						// network nor cached text, and the raw downloaded text otherwise.
						if (params[0] instanceof Template)
							templates.put(id, (Template) params[0]);
						else if (params[0] == null)
							failed[0] = true;
						else
						{
							Template t = Template.parse((String) params[0]);
							parsed = true;
							if (t != null)
							{
								if (t.viewId == null)
									t.viewId = id.startsWith("http") ? Uri.parse(id).getQueryParameter("viewid") : id;
								if (t.viewId == null)
									t.viewId = id;
								application.cachedTemplates.put(t.viewId, t);
								templates.put(id, t);
							}
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					// A parse that throws or returns null counts as neither loaded nor failed, so
					// it can never cause errored by itself. With an empty viewIds list the count
					// starts at zero, no callback runs, and the listener is never called.
					if (--pending[0] == 0 && templatesListener != null)
					{
						if (failed[0] && templates.isEmpty())
							templatesListener.errored();
						else
							templatesListener.templatesLoaded(templates);
					}
					// True once Template.parse returned without throwing, even if it returned
					// null; this tells fetch to keep the text in the permanent cache.
					return parsed;
				}
			};
			// Cache hits answer synchronously, so when every id is cached the listener fires
			// before downloadTemplates returns.
			if (application.cachedTemplates.containsKey(id))
				done.doCallback(application.cachedTemplates.get(id));
			else
				fetch(context, getUrl(id), false, done);
		}
	}

	/**
	 * Gets the URL's text through the Volley queue and hands it to the callback (null when it
	 * could not be had); falls back to the permanent cache offline. A text the callback accepts
	 * (returns true for) is kept in the permanent cache.
	 */
	public static void fetch(Context context, String url, boolean useCache, final Listeners.CallbackListener callback)
	{
		final RequestQueueSingleton queue = RequestQueueSingleton.getInstance();
		try
		{
			// The permanent cache is used up front only when useCache is set and the entry has not
			// expired; downloadTemplates passes false, so it always goes to the network first.
			Cache.Entry cached = queue.getPermCacheEntry(url);
			if (useCache && cached != null && !cached.isExpired())
			{
				callback.doCallback(new String(cached.data, "UTF-8"));
				return;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		queue.download(context.getApplicationContext(), url, true, new RequestQueueSingleton.DownloadListener()
		{
			@Override
			public void onAddedToDownloadQueue() { }

			@Override
			public void onSuccess(String url, boolean fromCache, Cache.Entry entry)
			{
				try
				{
					// The text reaches the permanent cache only when the callback accepts it by
					// returning Boolean.TRUE.
					if (Boolean.TRUE.equals(callback.doCallback(new String(entry.data, "UTF-8"))))
						queue.fileWasGood(url, entry);
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			@Override
			public void onFailure(String url, DownloadErrorHolder.DownloadError error)
			{
				try
				{
					// Offline fallback: any permanent-cache entry is used, expired or not, and
					// null is passed when there is none, so the callback runs on every failure.
					Cache.Entry cached = queue.getPermCacheEntry(url);
					callback.doCallback(cached == null ? null : new String(cached.data, "UTF-8"));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}
}
