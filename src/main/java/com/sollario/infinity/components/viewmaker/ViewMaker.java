/*
 * Turns a parsed Template into Android views and keeps them in step with it. build creates one
 * view per configuration recursively, records each view's configuration, feed item and row,
 * applies its default state and wires click events; list views get their cells later from
 * loadFeed. layoutViews then turns template boxes into RelativeLayout params scaled to the screen.
 * StateMinion, DownloadMinion and EventMinion share the configs and items maps to restyle views,
 * follow downloads and run events, so those maps must be filled before they act on a view.
 */
package com.sollario.infinity.components.viewmaker;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.Event;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.LayoutConfiguration;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.ViewConfiguration;
import com.sollario.infinity.components.viewmaker.minions.DownloadMinion;
import com.sollario.infinity.components.viewmaker.minions.EventMinion;
import com.sollario.infinity.components.viewmaker.minions.StateMinion;
import com.sollario.infinity.fragments.BasicFragment;
import com.sollario.infinity.widgets.ReaderView;
import com.sollario.readersdkv3.xml.links.PS_Link;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Builds a template's views, absolutely positioned for the current orientation, into rootView.
 * Feed lists are filled from their feed URL, one cell per item.
 */
public class ViewMaker
{
	public BasicFragment fragment;
	public View rootView;
	public Template template;
	/**
	 * This is the same map object as template.viewConfigurations, set on each build, so
	 * layoutViews and the link scan need a build first.
	 */
	public HashMap<String, ViewConfiguration> viewConfigurations;
	/**
	 * Holds the configurations of feed cell views keyed by their suffixed tag, such as "cell_2",
	 * and is cleared on each build.
	 */
	public HashMap<String, ViewConfiguration> uniqueConfigurations = new HashMap<String, ViewConfiguration>();
	public EventMinion eventMinion;
	public StateMinion stateMinion;
	public DownloadMinion downloadMinion;
	public Listeners.ReadyListener readyListener;
	/**
	 * isReady turns true after the first build, so later loadTemplate calls only lay the views out
	 * again; isPortrait picks the layout used for every view.
	 */
	public boolean isReady, isLoading, isPortrait = true;
	public int orientation;
	/**
	 * Extra factor in the layoutViews scale, applied on top of the screen fit and the density.
	 */
	public double zoom = 1;
	/**
	 * When above zero, each one caps the scale so the root layout fits that dimension; zero leaves
	 * it unconstrained.
	 */
	public int screenWidth, screenHeight;
	/**
	 * Tags of the views built with role username, password or thirdCredential; a later view with
	 * the same role replaces the tag.
	 */
	public String usernameField, passwordField, thirdCredentialField;
	/**
	 * Item used to fill the bindings of views that have no feed item of their own.
	 */
	public FeedContent itemData;
	/** Built views with their configuration, item data and feed row. */
	public LinkedHashMap<View, ViewConfiguration> configs = new LinkedHashMap<View, ViewConfiguration>();
	/**
	 * Feed item for each view inside a list cell; views outside lists are absent and fall back to
	 * itemData.
	 */
	public HashMap<View, FeedContent> items = new HashMap<View, FeedContent>();
	/**
	 * Feed row for each view: the index for a cell's own view and 0 for every other view.
	 * layoutViews offsets positions by it.
	 */
	protected HashMap<View, Integer> rows = new HashMap<View, Integer>();
	protected View generatedView;
	protected float density;
	protected ProgressDialog progressDialog;
	/**
	 * The reader's own params, saved while toggleVisibility has stretched it; a non-null value
	 * means the reader is collapsed.
	 */
	protected ViewGroup.LayoutParams readerParams;
	/**
	 * Bumped by each build so that a feed response from an older build can be discarded.
	 */
	protected int generation;
	/**
	 * Passed to TemplateDownloader.fetch for the feeds of the current load.
	 */
	protected boolean feedsFromCache;

	public ViewMaker(BasicFragment fragment, View rootView)
	{
		this.fragment = fragment;
		this.rootView = rootView;
		// Density comes from the root view's resources, and setScreenDensity can replace it before
		// layout.
		density = rootView.getResources().getDisplayMetrics().density;
		stateMinion = new StateMinion(this);
		downloadMinion = new DownloadMinion(this);
		eventMinion = new EventMinion(this);
	}

	public void setScreenDensity(float density)
	{
		this.density = density;
	}

	/** Builds the template, or only lays it out again when isReady. fromCache lets feeds come from the cache. */
	public void loadTemplate(boolean fromCache)
	{
		try
		{
			if (template == null)
				return;
			feedsFromCache = fromCache;
			// When already built, only positions change, so views, states and feed cells are kept.
			if (isReady && generatedView != null)
			{
				layoutViews();
				return;
			}
			// Detaches the previous tree so only one generated tree sits in rootView.
			if (generatedView != null)
				((ViewGroup) rootView).removeView(generatedView);
			build();
			((ViewGroup) rootView).addView(generatedView);
			layoutViews();
			if (readyListener != null)
				readyListener.viewsGenerated(generatedView);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Builds the views unattached for a reader page overlay and hands its link areas to the listener; when isReady
	 * (a pinch under way) it keeps the views it has.
	 */
	public void loadTemplateVerticalFrag(com.sollario.infinity.reader.Listeners.GetPageLinksListener linkListener)
	{
		try
		{
			// When already built, nothing is rebuilt and no links are reported again.
			if (isReady && generatedView != null)
				return;
			// Detaches the old tree from whatever parent holds it, since this tree is not added to
			// rootView.
			if (generatedView != null && generatedView.getParent() != null)
				((ViewGroup) generatedView.getParent()).removeView(generatedView);
			build();
			layoutViews();
			if (readyListener != null)
				readyListener.viewsGenerated(generatedView);
			ArrayList<PS_Link> links = new ArrayList<PS_Link>();
			// Each configuration of type "link" becomes a page link with its unscaled template box
			// and the url binding of its default state, which is "" when missing.
			for (ViewConfiguration c : viewConfigurations.values())
			{
				LayoutConfiguration l = c.getLayout(isPortrait);
				if ("link".equals(c.type) && l != null)
				{
					PS_Link link = new PS_Link();
					link.x = l.position.x;
					link.y = l.position.y;
					link.width = l.position.width;
					link.height = l.position.height;
					link.url = StateMinion.getNamedBinding("url", l.states.get("default"));
					links.add(link);
				}
			}
			if (linkListener != null)
				linkListener.gotLinkObjects(links);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void build()
	{
		isLoading = true;
		// Invalidates feed callbacks still pending from earlier builds, which loadFeed checks.
		generation++;
		viewConfigurations = template.viewConfigurations;
		// All per-view maps start empty, so views of the old tree no longer receive states, items
		// or download updates.
		configs.clear();
		items.clear();
		rows.clear();
		uniqueConfigurations.clear();
		downloadMinion.clear();
		// The root tree is filled from itemData, with no suffix and row 0.
		generatedView = build(viewConfigurations.get(template.rootIdentifier), itemData, null, 0);
		isReady = true;
		isLoading = false;
	}

	protected View build(ViewConfiguration c, FeedContent item, String suffix, int row)
	{
		Context ctx = rootView.getContext();
		View v;
		ViewGroup group = null;
		// Unknown types, including the "view" default, become RelativeLayout containers; only
		// those and lists get a group for children.
		switch (c.type)
		{
			case "label": v = new TextView(ctx); break;
			case "button": v = new Button(ctx); v.setPadding(0, 0, 0, 0); break;   // the template's box is the button
			case "image": v = new ImageView(ctx); ((ImageView) v).setScaleType(ImageView.ScaleType.FIT_CENTER); break;
			case "textfield":
			case "password":
				EditText et = new EditText(ctx);
				et.setSingleLine(true);
				if (c.type.equals("password"))
					et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				v = et;
				break;
			case "progress":
				ProgressBar pb = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
				pb.setMax(100);
				v = pb;
				break;
			case "web": v = new WebView(ctx); break;
			case "reader": v = new ReaderView(ctx); break;
			case "list":
				v = new ScrollView(ctx);
				group = new RelativeLayout(ctx);
				((ScrollView) v).addView(group);
				break;
			default: v = group = new RelativeLayout(ctx); break;
		}
		// Cells get the suffix "_<index>", so list child "cell" in row 2 is tagged "cell_2" and
		// findViewWithTag can tell cells apart.
		String tag = suffix == null ? c.identifier : c.identifier + suffix;
		v.setTag(tag);
		if (suffix != null)
			uniqueConfigurations.put(tag, c);
		configs.put(v, c);
		rows.put(v, row);
		// The item is recorded before applyState below, which looks it up to fill the cell's
		// bindings.
		if (item != null)
			items.put(v, item);
		// In a list each cell overwrites these, so the last cell built wins.
		if ("username".equals(c.role)) usernameField = tag;
		if ("password".equals(c.role)) passwordField = tag;
		if ("thirdCredential".equals(c.role)) thirdCredentialField = tag;
		stateMinion.applyState(v, c, "default");
		if (v instanceof ReaderView)
			((ReaderView) v).foregroundColour = StateMinion.getNamedBinding("foregroundColour", StateMinion.getChosenState(c, "default", isPortrait));
		// A list's children are not built here, because its first child is the cell template that
		// loadFeed repeats for each item.
		if (c.type.equals("list"))
			loadFeed(c, group);
		else if (group != null)
			for (ViewConfiguration child : c.children)
				group.addView(build(child, item, suffix, 0));
		// Buttons are always clickable, other views only when they have an onClick event;
		// EventMinion walks up from the clicked view to the first view with matching events.
		if (c.type.equals("button") || hasTrigger(c, "onClick"))
		{
			v.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					eventMinion.doEvents(view, "onClick");
				}
			});
		}
		return v;
	}

	protected boolean hasTrigger(ViewConfiguration c, String trigger)
	{
		for (Event e : c.events)
			if (trigger.equals(e.trigger))
				return true;
		return false;
	}

	/** Fetches the list's feed and adds one cell (the list's single child) per item. */
	protected void loadFeed(final ViewConfiguration c, final ViewGroup content)
	{
		// The list needs a feed URL and a cell template; without them it stays empty.
		if (c.feed == null || c.children.isEmpty())
			return;
		// A feed starting with "/" is prefixed with the dns_root resource string, and any other
		// value is used as a full URL.
		String url = c.feed.startsWith("/") ? rootView.getContext().getString(com.sollario.infinity.R.string.dns_root) + c.feed : c.feed;
		// The captured build number lets the callback drop responses meant for a tree that has
		// since been replaced.
		final int gen = generation;
		TemplateDownloader.fetch(rootView.getContext(), url, feedsFromCache, new Listeners.CallbackListener()
		{
			@Override
			public Object doCallback(Object... params)
			{
				try
				{
					// A null body means there is no data, and returning false reports that nothing
					// was added.
					if (params[0] == null || gen != generation)
						return false;
					JSONArray list = new JSONArray((String) params[0]);
					for (int i = 0; i < list.length(); i++)
					{
						FeedContent item = new FeedContent();
						// Each array element's "strings" object becomes the cell's FeedContent.
						item.strings = InfinityApplication.strings(list.getJSONObject(i).optJSONObject("strings"));
						View cell = build(c.children.get(0), item, "_" + i, i);
						content.addView(cell);
						// Links the cell to its edition so that download state changes restyle it.
						downloadMinion.register(item.get("editionguid"), cell);
					}
					// Cells are laid out only now, since they did not exist at the earlier
					// layoutViews call.
					layoutViews();
					return true;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return false;
				}
			}
		});
	}

	/** Positions every view for the current orientation, scaling the root to fit the screen (and a page overlay to its zoom). */
	public void layoutViews()
	{
		// A root without any layout leaves the fit scale at 1.
		LayoutConfiguration root = viewConfigurations.get(template.rootIdentifier).getLayout(isPortrait);
		// Fit scale example: a 320x480 root on a 1080x1920 screen gives 3.375 by width and 4 by
		// height, so 3.375 is kept; density 2 and zoom 1 then make it 6.75.
		double scale = 1;
		if (root != null && screenWidth > 0 && root.position.width > 0)
			scale = (double) screenWidth / root.position.width;
		if (root != null && screenHeight > 0 && root.position.height > 0)
			scale = Math.min(scale, (double) screenHeight / root.position.height);
		scale *= density * zoom;
		for (View v : configs.keySet())
		{
			ViewConfiguration c = configs.get(v);
			LayoutConfiguration l = c.getLayout(isPortrait);
			// Views without a layout in either orientation keep their current params.
			if (l == null)
				continue;
			// Every view in configs also has a row, because build puts both together.
			int row = rows.get(v);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams((int) (l.position.width * scale), (int) (l.position.height * scale));
			p.leftMargin = (int) (l.position.x * scale);
			// Cells stack downward: a cell at y 10 with height 100 in row 2 is placed at 10 +
			// 2*110 = 230 units, so rows are separated by a gap of y.
			p.topMargin = (int) ((l.position.y + row * (l.position.y + l.position.height)) * scale);
			// While the reader is stretched, its new params are only saved, and toggleVisibility
			// applies them when it restores the reader.
			if (v instanceof ReaderView && readerParams != null)
				readerParams = p;
			else
				v.setLayoutParams(p);
			// Undoes concealRecyclerViews.
			if (c.type.equals("list"))
				v.setVisibility(View.VISIBLE);
		}
	}

	public void showProgressDialog(boolean show, String title, String message)
	{
		try
		{
			// At most one dialog exists, because the previous one is always dismissed, and show
			// false only dismisses.
			if (progressDialog != null)
				progressDialog.dismiss();
			progressDialog = null;
			if (show)
				progressDialog = ProgressDialog.show(fragment.getActivity(), title, message, true, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void concealRecyclerViews()
	{
		for (View v : configs.keySet())
			if (configs.get(v).type.equals("list"))
				v.setVisibility(View.INVISIBLE);
	}

	public void hideAllOverlaidViews()
	{
		if (generatedView != null)
			generatedView.setVisibility(View.INVISIBLE);
	}

	/** Shows or hides the views around the reader component (its menu bars); collapse stretches the reader meanwhile. */
	public void toggleVisibility(String componentId, View root, boolean collapse)
	{
		View reader = root.findViewWithTag(componentId);
		if (reader == null)
			return;
		// If any sibling of the reader is visible, all siblings get hidden; if none is visible,
		// all are shown.
		int visibility = View.VISIBLE;
		ViewGroup parent = (ViewGroup) reader.getParent();
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) != reader && parent.getChildAt(i).getVisibility() == View.VISIBLE)
				visibility = View.INVISIBLE;
		setMenuBarVisibility(componentId, root, visibility);
		if (collapse)
		{
			if (visibility == View.INVISIBLE)
			{
				// Saves the reader's params before stretching it to fill its parent, so they can
				// be restored later.
				readerParams = reader.getLayoutParams();
				reader.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			}
			else if (readerParams != null)
			{
				reader.setLayoutParams(readerParams);
				readerParams = null;
			}
		}
	}

	public void setMenuBarVisibility(String componentId, View root, int visibility)
	{
		View reader = root.findViewWithTag(componentId);
		if (reader == null)
			return;
		ViewGroup parent = (ViewGroup) reader.getParent();
		// Only the reader's direct siblings change, and views elsewhere in the tree are untouched.
		for (int i = 0; i < parent.getChildCount(); i++)
			if (parent.getChildAt(i) != reader)
				parent.getChildAt(i).setVisibility(visibility);
	}

	public void processOnResume()
	{
		// Re-applies each bound edition's stored download state to its cells.
		downloadMinion.refresh();
	}

	/** A popup or sign-in screen started by an event has returned: the event chain goes on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request and result codes are ignored, and any return resumes the pending event
		// queue.
		eventMinion.popEventBubble();
	}

	public void destroy()
	{
		showProgressDialog(false, null, null);
		// Unregisters the download listener so the manager stops calling into this tree.
		downloadMinion.destroy();
		eventMinion.destroy();
		configs.clear();
		items.clear();
	}
}
