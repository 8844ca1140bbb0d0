/*
 * Wraps the WebView in the subclass's layout: onCreateView finds it, and onActivityCreated enables
 * JavaScript and then calls the subclass hooks for the client and the page, in that order.
 */
package com.sollario.infinity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sollario.infinity.R;

/** A fragment around the WebView (id reader_popover_webView) of its layout; subclasses set it up and load their page. */
public class WebviewFragment extends BasicFragment
{
	protected WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// super inflates only when getLayout() is non-zero; with the default 0 the view is null
		// and this line throws. Subclasses therefore return a layout that contains
		// reader_popover_webView.
		mWebView = (WebView) view.findViewById(R.id.reader_popover_webView);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		try
		{
			setupWebSettings();
			setupWebViewClient();
			loadUrl();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	protected void setupWebSettings()
	{
		mWebView.getSettings().setJavaScriptEnabled(true);
	}

	protected void setupWebViewClient()
	{
	}

	protected void loadUrl()
	{
	}
}
