/*
 * Builds the purchases URL through the Infinity_LoginManager, which adds app id, account and
 * token, then appends the screen size. The answer must parse as JSON before it is applied; then
 * the layouts are updated and successListener is told. Every error path ends in
 * successListener.failure(), so hostActivity and successListener must be set before
 * downloadPurchaseConfig is called.
 */
package com.sollario.infinity.components.helpers;

import android.net.Uri;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.manager.Infinity_LoginManager;

import org.json.JSONObject;

/**
 * Fetches the purchase config (the entitlements of this account and session) from
 * application.purchasesURL and hands it to the application.
 */
public class PurchasesDownloader
{
	public InfinityActivity hostActivity;
	public Listeners.PassFailListener successListener;
	/**
	 * Sent URL-encoded as the width and height parameters; they stay "0" unless the caller sets
	 * them.
	 */
	public String screenWidth = "0", screenHeight = "0";
	protected InfinityApplication application;

	public PurchasesDownloader(InfinityApplication application)
	{
		this.application = application;
	}

	public void downloadPurchaseConfig()
	{
		try
		{
			// The cast requires the subscription manager's login manager to be an
			// Infinity_LoginManager; anything else throws and is reported as failure.
			Infinity_LoginManager loginManager = (Infinity_LoginManager) application.mSubscriptionManager.getLoginManager();
			String url = loginManager.purchasesUrl(application.purchasesURL) + "&width=" + Uri.encode(screenWidth) + "&height=" + Uri.encode(screenHeight);
			new PS_HttpRetrieverV2(hostActivity, url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2()
			{
				public void finished(String result)
				{
					try
					{
						// Only checks that the answer is valid JSON, so a malformed answer goes to
						// failure without touching the stored purchases.
						new JSONObject(result);
						application.applyPurchases(result, true);
						application.updateLayouts();
						successListener.success();
					}
					catch (Exception e)
					{
						failed(null);
					}
				}

				public void cancelled() { failed(null); }

				public void failed(DownloaderException ex) { successListener.failure(); }
			}).execute();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			successListener.failure();
		}
	}
}
