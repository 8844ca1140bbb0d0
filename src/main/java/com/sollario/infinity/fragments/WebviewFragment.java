package com.sollario.infinity.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** A fragment around the WebView of its layout; subclasses set it up and load their page. */
public class WebviewFragment extends BasicFragment
{
	protected WebView mWebView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = super.onCreateView(inflater, container, savedInstanceState);
		mWebView = findWebView(view);
		return view;
	}

	protected WebView findWebView(View v)
	{
		if (v instanceof WebView)
			return (WebView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			WebView w = findWebView(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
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
		mWebView.setWebViewClient(new WebViewClient());
	}

	protected void loadUrl()
	{
	}
}
