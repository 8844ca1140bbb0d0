/*
 * Every request goes to the purchases endpoint, which is built by purchasesUrl with app id,
 * account and the stored session token. Login adds the credentials; a logged-in answer stores the
 * new token and applies the whole answer as the purchases. Logout either ends the session on the
 * server (mppLogout) or only locally, where the purchases are reset after the base logout.
 */
package com.sollario.infinity.components.manager;

import android.content.Context;
import android.net.Uri;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV2;
import com.sollario.infinity.InfinityApplication;
import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import org.json.JSONObject;

/**
 * Login against the purchases endpoint: the answer is the purchases answer
 * {"loggedIn":bool,"token":..,"mppGuid":..,"access":[..],"message":..}.
 */
public class Infinity_LoginManager extends PS_LoginManager
{
	public Infinity_LoginManager(Context context)
	{
		super(context);
	}

	/** The purchases endpoint with this app, account and session. */
	public String purchasesUrl(String base)
	{
		InfinityApplication app = InfinityApplication.getInstance();
		return base + (base.contains("?") ? "&" : "?") + "appid=" + Uri.encode(app.getString(R.string.config_appId))
				+ "&uuid=" + Uri.encode(app.getAccountId()) + "&token=" + Uri.encode(prefs().getString("token", ""));
	}

	public void login(String purchasesUrl, final String user, String password, String thirdCredential, final LoginListener listener)
	{
		String url = purchasesUrl(purchasesUrl) + "&user=" + Uri.encode(user) + "&pass=" + Uri.encode(password) + "&third=" + Uri.encode(thirdCredential);
		final String unavailable = mContext.getString(R.string.errors_loginUnavailable);
		new PS_HttpRetrieverV2(mContext, url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2()
		{
			public void finished(String result)
			{
				try
				{
					JSONObject o = new JSONObject(result);
					// A missing loggedIn counts as false, and the server's message is shown, or
					// the generic unavailable text when there is none.
					if (o.optBoolean("loggedIn"))
					{
						// The token is stored before the purchases are applied, so requests built
						// from here on carry the new session.
						storeLogin(user, o.optString("token"));
						InfinityApplication.getInstance().applyPurchases(result, true);
						listener.success();
					}
					else
						listener.failure(o.optString("message", unavailable));
				}
				catch (Exception e)
				{
					e.printStackTrace();
					listener.failure(unavailable);
				}
			}

			public void cancelled() { listener.failure(unavailable); }

			public void failed(DownloaderException ex) { listener.failure(unavailable); }
		}).execute();
	}

	/** Ends the session on the server (the MPP backend); the answer is {"loggedIn":false}. */
	public void mppLogout(final Listeners.PassFailListener listener)
	{
		InfinityApplication app = InfinityApplication.getInstance();
		// The server session is named by the application's current mppGuid.
		String url = purchasesUrl(app.purchasesURL) + "&logout=" + Uri.encode(app.mppGuid);
		new PS_HttpRetrieverV2(mContext, url, new PS_HttpRetrieverV2.HttpRetrieverListenerV2()
		{
			public void finished(String result)
			{
				try
				{
					// The default of true means an answer without loggedIn is treated as a failed
					// logout.
					if (new JSONObject(result).optBoolean("loggedIn", true)) listener.failure();
					else listener.success();
				}
				catch (Exception e)
				{
					listener.failure();
				}
			}

			public void cancelled() { listener.failure(); }

			public void failed(DownloaderException ex) { listener.failure(); }
		}).execute();
	}

	@Override
	public void logout()
	{
		super.logout();
		// After the base logout, null is applied as the purchase answer, so the application's
		// entitlements follow the local sign-out.
		InfinityApplication.getInstance().applyPurchases(null, true);
	}
}
