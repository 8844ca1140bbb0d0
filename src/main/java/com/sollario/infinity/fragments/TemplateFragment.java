/*
 * Shows one server template inside a RelativeLayout that onCreateView builds together with a
 * ViewMaker, and hands the ViewMaker the feed item passed under itemDataBundle. The template
 * either is already in activeTemplate or is fetched by id: downloadTemplateJson asks
 * TemplateDownloader for the id in templateUrl, then stores the match and calls loadTemplate.
 * loadTemplate copies the screen size for the current orientation into the ViewMaker and rebuilds
 * the views. viewChangeListener hears when the view is changed or loaded, or when no template was
 * found. Rotation, resume, activity results and view destruction are forwarded to the ViewMaker,
 * and exceptions are only printed.
 */
package com.sollario.infinity.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.TemplateDownloader;
import com.sollario.infinity.components.objectified.infinity.FeedContent;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.viewmaker.ViewMaker;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one template: downloads it (templateUrl is a full URL or a bare view id) or takes
 * activeTemplate, and builds it with a ViewMaker sized to the screen.
 */
public class TemplateFragment extends BasicFragment
{
	public ViewMaker viewMaker;
	public Template activeTemplate;
	public String viewId;
	public String templateUrl;
	/**
	 * Portrait sizes also go to the template download; the landscape pair applies only when
	 * landscapeWidth > 0 (see setSizes).
	 */
	public int screenWidth, screenHeight, landscapeWidth, landscapeHeight;
	public Listeners.ViewChangeListener viewChangeListener;
	protected RelativeLayout container;

	public static TemplateFragment newInstance(Bundle args)
	{
		TemplateFragment fragment = new TemplateFragment();
		// Arguments read later: itemDataBundle in onCreateView and viewId in onActivityCreated.
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{
		try
		{
			// The container is created first because the ViewMaker builds into it; it is returned
			// even if a later step throws.
			container = new RelativeLayout(getActivity());
			viewMaker = new ViewMaker(this, container);
			if (getArguments() != null)
				viewMaker.itemData = (FeedContent) getArguments().getSerializable("itemDataBundle");
			viewMaker.readyListener = new Listeners.ReadyListener()
			{
				@Override
				public void viewsGenerated(View generatedView)
				{
					// The listener gets the container, not generatedView.
					if (viewChangeListener != null)
						viewChangeListener.onViewLoaded(container);
				}
			};
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return container;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			// A template that is already set wins. The viewId argument is used only when there is
			// no template and templateUrl is still null.
			if (activeTemplate != null)
				loadTemplate();
			else if (templateUrl == null && getArguments() != null && getArguments().getString("viewId") != null)
			{
				// The cached template was lost with the process: fetch it again.
				templateUrl = getArguments().getString("viewId");
				downloadTemplateJson();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void downloadTemplateJson()
	{
		try
		{
			// Captured as final, so the callback looks the template up under the key that was
			// requested even if templateUrl changes meanwhile.
			final String id = templateUrl;
			if (id == null)
				return;
			TemplateDownloader downloader = TemplateDownloader.forApp(InfinityApplication.getInstance());
			// A size is sent only when both dimensions are positive; otherwise the downloader
			// keeps its own width and height.
			if (screenWidth > 0 && screenHeight > 0)
			{
				downloader.width = Integer.toString(screenWidth);
				downloader.height = Integer.toString(screenHeight);
			}
			downloader.templatesListener = new Listeners.TemplatesListener()
			{
				@Override
				public void templatesLoaded(HashMap<String, Template> templates)
				{
					Template template = templates.get(id);
					// When no template comes back under this id, activeTemplate stays unchanged
					// and the listener is told the view is empty.
					if (template == null)
					{
						if (viewChangeListener != null)
							viewChangeListener.viewIsEmpty();
						return;
					}
					activeTemplate = template;
					viewId = template.viewId;
					// Without a created view, or when the fragment is not added, the template
					// waits in activeTemplate and onActivityCreated loads it.
					if (container != null && isAdded())
						loadTemplate();
				}

				@Override
				public void errored()
				{
				}
			};
			// downloadTemplates takes a list; here it holds the single requested id.
			ArrayList<Object> ids = new ArrayList<Object>();
			ids.add(id);
			downloader.downloadTemplates(ids);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void loadTemplate()
	{
		try
		{
			if (viewMaker == null || activeTemplate == null)
				return;
			// Sizes are set before the build so it uses the dimensions for the current
			// orientation.
			setSizes(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
			viewMaker.template = activeTemplate;
			// Cleared before the rebuild; onResume calls processOnResume only while isReady is
			// true.
			viewMaker.isReady = false;
			viewMaker.loadTemplate(true);
			if (viewChangeListener != null)
				viewChangeListener.onViewChanged();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void setSizes(boolean portrait)
	{
		viewMaker.isPortrait = portrait;
		// Example: in landscape with landscapeWidth 0, the portrait screenWidth and screenHeight
		// are used; with landscapeWidth 1280, the size becomes 1280 by landscapeHeight.
		boolean useLandscape = !portrait && landscapeWidth > 0;
		viewMaker.screenWidth = useLandscape ? landscapeWidth : screenWidth;
		viewMaker.screenHeight = useLandscape ? landscapeHeight : screenHeight;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		try
		{
			// The activity sets the new sizes after this returns, so lay out afterwards.
			if (container != null)
				container.post(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							if (viewMaker != null && viewMaker.template != null)
							{
								// The orientation is taken from newConfig, which the posted
								// Runnable captured when the change arrived.
								setSizes(newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE);
								viewMaker.eventMinion.doRotation();
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				});
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			if (viewMaker != null && viewMaker.isReady)
				viewMaker.processOnResume();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		try
		{
			if (viewMaker != null)
				viewMaker.onActivityResult(requestCode, resultCode, data);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView()
	{
		try
		{
			// A view built later gets a fresh ViewMaker from onCreateView.
			if (viewMaker != null)
				viewMaker.destroy();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		super.onDestroyView();
	}
}
