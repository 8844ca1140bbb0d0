/*
 * Turns a template event into work: dispatch switches on the event's action string and calls one
 * method on one of four handler objects, or acts on the ViewMaker itself to change state or close
 * the view. All four handlers are built in the constructor around the same EventMinion. Parameters
 * named in the event are resolved through value, which reads the event's params first and falls
 * back to the feed item. Any exception raised while dispatching is caught and printed, so it never
 * reaches the caller. destroy clears every handler before destroying any of them.
 */
package com.sollario.infinity.components.viewmaker.minions.eventminion;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.viewmaker.ViewMaker;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_App;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_Download;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_Reader;
import com.sollario.infinity.components.viewmaker.minions.eventminion.handlers.EventHandler_User;
import com.sollario.infinity.widgets.ReaderView;

/** Routes a template event's action to the handler method that carries it out. */
public class EventDispatcher
{
	public EventHandler_App mHandlerApp;
	public EventHandler_Download mHandlerDownload;
	public EventHandler_Reader mHandlerReader;
	public EventHandler_User mHandlerUser;
	/**
	 * Kept because dispatch reaches the ViewMaker through it and calls popEventBubble on it.
	 */
	protected EventMinion mEventMinion;

	public EventDispatcher(EventMinion eventMinion)
	{
		mEventMinion = eventMinion;
		mHandlerApp = new EventHandler_App(eventMinion);
		mHandlerDownload = new EventHandler_Download(eventMinion);
		mHandlerReader = new EventHandler_Reader(eventMinion);
		mHandlerUser = new EventHandler_User(eventMinion);
	}

	public void dispatch(Event event, View v, FeedContent item)
	{
		try
		{
			ViewMaker viewMaker = mEventMinion.viewMaker;
			InfinityApplication application = viewMaker.fragment.application;
			// A missing item is replaced with an empty FeedContent, so value() and the handlers
			// always receive a non-null item.
			if (item == null)
				item = new FeedContent();
			// A null action makes the String switch throw NullPointerException, which the catch
			// below prints; an unknown action falls to the default branch.
			switch (event.action)
			{
				case "download": mHandlerDownload.download(event, item); break;
				// Both guids go through value, so each may be a literal param, a %key% reference
				// into the item, or the item's own field.
				case "delete": mHandlerDownload.confirmDeleteEdition(value(event, item, "publicationguid"), value(event, item, "editionguid")); break;
				case "setProgress": mHandlerDownload.setProgress(event, item, event.target); break;
				case "loadDigitalEdition": mHandlerReader.loadDigitalEdition(event, item); break;
				case "reader":
					// A null or empty target selects the application's default reader id. The
					// ReaderView is looked up by view tag under the root view, and whatever
					// findViewWithTag returns is passed on unchanged.
					String readerId = TextUtils.isEmpty(event.target) ? application.readerComponentId : event.target;
					mHandlerReader.doReaderEvents((ReaderView) viewMaker.rootView.findViewWithTag(readerId), item, event, v);
					break;
				// The popup's view id is resolved through value and turned into a URL by the
				// TemplateDownloader for this application.
				case "openPopupView": mHandlerReader.openPopupView(TemplateDownloader.forApp(application).getUrl(value(event, item, "viewId"))); break;
				case "clearCache": mHandlerApp.confirmClearCache(); break;
				case "cacheSettings": mHandlerApp.openCacheSettingsDialog(); break;
				case "launchApp": mHandlerApp.launchApp(); break;
				case "resetZone": mHandlerApp.resetZone(); break;
				// The product id is read from the clicked view's tag; the cast needs that tag to
				// be a String, and a ClassCastException is caught below.
				case "purchase": mHandlerUser.purchase(event, item, (String) v.getTag()); break;
				case "restorePurchases": mHandlerUser.restorePurchases(); break;
				case "login": mHandlerUser.login(v); break;
				case "logout": mHandlerUser.logout(event, item); break;
				case "openSubscriptions": mHandlerUser.openSubscriptions(); break;
				case "launchOauth": mHandlerUser.launchOauth(); break;
				case "changeState":
					viewMaker.stateMinion.changeState(event.target, event.params.get("state"));
					// Of the branches here, only changeState and the default call popEventBubble.
					mEventMinion.popEventBubble();
					break;
				case "closeView":
					Activity activity = viewMaker.fragment.getActivity();
					// The result code 777 is what the activity's caller receives once finish
					// completes.
					activity.setResult(777);
					activity.finish();
					break;
				default: mEventMinion.popEventBubble(); break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/** The event's param, a %key% param taken from the item, or else the item's own value. */
	protected String value(Event event, FeedContent item, String key)
	{
		// Example: params {"viewId":"%vid%"} gives item.get("vid"), {"viewId":"home"} gives
		// "home", and no viewId param gives item.get("viewId").
		String value = event.params.get(key);
		if (value == null)
			return item.get(key);
		// replace strips every %, so "%a%b%" reads the item key "ab".
		return value.startsWith("%") ? item.get(value.replace("%", "")) : value;
	}

	public void destroy()
	{
		// All four handlers are cleared first, and only then destroyed.
		mHandlerApp.clear();
		mHandlerDownload.clear();
		mHandlerReader.clear();
		mHandlerUser.clear();
		mHandlerApp.destroy();
		mHandlerDownload.destroy();
		mHandlerReader.destroy();
		mHandlerUser.destroy();
	}
}
