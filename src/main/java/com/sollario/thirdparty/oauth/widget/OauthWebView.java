package com.sollario.thirdparty.oauth.widget;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.sollario.httputils.PS_HttpUtils;
import com.sollario.thirdparty.oauth.OAuth;

/**
 * OAuth login in a WebView: opens authUrl with client_id, redirect_uri=urlScheme and response_type=token;
 * when the provider redirects to urlScheme, the access_token (or code) is taken from the redirect, the user
 * info is fetched from userInfoUrl?access_token=..., the session is stored in OAuth and the host activity
 * finishes with RESULT_OK and extra "userInfo" (RESULT_CANCELED if the user info can't be had).
 */
public class OauthWebView extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		WebView webView = new WebView(getActivity());
		try {
			Bundle args = getArguments();
			final String scheme = args.getString("urlScheme");
			final String userInfoUrl = args.getString("userInfoUrl");
			String authUrl = args.getString("authUrl");
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (!url.startsWith(scheme)) return false;
					Uri uri = Uri.parse(url.replaceFirst("#", url.contains("?") ? "&" : "?"));
					String token = uri.getQueryParameter("access_token");
					finishLogin(token != null ? token : uri.getQueryParameter("code"), userInfoUrl);
					// Returning true stops the WebView from trying to load the redirect URL
					// itself.
					return true;
				}
			});
			webView.loadUrl(authUrl + (authUrl.contains("?") ? "&" : "?") + "client_id=" + Uri.encode(args.getString("clientId"))
					+ "&redirect_uri=" + Uri.encode(scheme) + "&response_type=token");
		} catch (Exception e) { e.printStackTrace(); }
		return webView;
	}

	protected void finishLogin(final String token, final String userInfoUrl) {
		// The activity is taken now because getActivity can return null once the fragment is
		// detached.
		final Activity activity = getActivity();
		new Thread() {
			public void run() {
				String info = null;
				try {
					// A redirect with neither token nor code skips the fetch and ends with
					// RESULT_CANCELED.
					if (token != null) info = PS_HttpUtils.get(userInfoUrl + (userInfoUrl.contains("?") ? "&" : "?") + "access_token=" + Uri.encode(token));
				} catch (Exception e) { e.printStackTrace(); }
				final String userInfo = info;
				// Prefs, result and finish run on the UI thread after the network call has
				// finished off it.
				activity.runOnUiThread(() -> {
					try {
						if (userInfo != null) {
							OAuth.login(activity, token, userInfo);
							activity.setResult(Activity.RESULT_OK, new Intent().putExtra("userInfo", userInfo));
						} else {
							activity.setResult(Activity.RESULT_CANCELED);
						}
						activity.finish();
					} catch (Exception e) { e.printStackTrace(); }
				});
			}
		}.start();
	}
}
