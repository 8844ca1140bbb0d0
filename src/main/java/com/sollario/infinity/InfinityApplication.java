/*
 * Holds the process-wide state that screens read through getInstance(). onCreate builds the
 * managers and restores entitlements saved in prefs. downloadSettings and downloadEditions both go
 * through fetch, which reads via PS_HttpRetrieverV25 using the "feeds" cache. A body only becomes
 * the cached copy once its Parser accepts it; otherwise fetch falls back to the previous copy.
 * Entitlements come from applyPurchases and, once setupAccountId has created it, from the
 * subscription manager; isAccessAllowed combines the two.
 */
package com.sollario.infinity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.sollario.httputils.DownloaderException;
import com.sollario.httputils.PS_HttpRetrieverV25;
import com.sollario.httputils.PS_HttpUtils;
import com.sollario.infinity.activities.InfinityActivity;
import com.sollario.infinity.activities.MainActivity;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.downloads.RequestQueueSingleton;
import com.sollario.infinity.components.downloads.manager.SollarioDownloadManager;
import com.sollario.infinity.components.manager.InfinityDownloadManager;
import com.sollario.infinity.components.manager.Infinity_LoginManager;
import com.sollario.infinity.components.objectified.infinity.Template;
import com.sollario.infinity.components.objectified.infinity.TrackingConfig;
import com.sollario.infinity.components.tracking.OmnitureConfig;
import com.sollario.infinity.components.tracking.OmnitureHandler;
import com.sollario.infinity.utils.StaticUtils;
import com.sollario.readersdkv3.xml.editions.PS_Edition;
import com.sollario.readersdkv3.xml.editions.PS_Publication;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Stack;
import java.util.UUID;

/**
 * Application state shared by all screens: the app config from the server (settings), the
 * publications and their editions, entitlements from the purchases/login answer, the managers.
 */
public class InfinityApplication extends Application
{
	/**
	 * Selects between "android" and "kindle" for getApplicationPlatform, and gates
	 * useGooglePayments.
	 */
	public static boolean isGoogle = true;
	/**
	 * Set in onCreate; getInstance() returns null before that point.
	 */
	private static InfinityApplication instance;

	public boolean enableOmnitureTracking, isAppRunning, hasGrantedAccountsPermission, useGooglePayments;
	public boolean enableCoreMetricsTracking, isMppEnabled, isBostonGlobeEnabled;
	public String mRefreshTime = "", defaultPublication, freePages = "", readerViewId, readerComponentId, homeViewId;
	public String coreMetrics_siteId, coreMetrics_userId, purchasesURL, mppGuid = "", mBostonGlobeGuid, mBostonGlobeUserId;
	public int splashTime = 2;
	public Object fileLock;
	public Stack<Activity> mActivities = new Stack<>();
	public HashMap<String, Template> cachedTemplates = new HashMap<>();
	public HashMap<String, Integer> pageIndex = new HashMap<>();
	public ArrayList<PS_Publication> publications = new ArrayList<>();
	public ArrayList<TrackingConfig> trackingConfigs = new ArrayList<>();
	public PS_SubscriptionManager mSubscriptionManager;
	public SollarioDownloadManager mNewsdayDownloadManager;
	public OmnitureHandler mOmnitureHandler;
	public Listeners.SplashListener realSplashListener;
	public Listeners.UpdateSplashListener updateSplashListener;

	protected InfinityDownloadManager mDownloadManager;
	protected Infinity_LoginManager mLoginManager;
	protected String mAccountId = "";
	protected JSONObject mPopupViews = new JSONObject();
	protected ArrayList<String> mPopups = new ArrayList<>(), mLogInPopups = new ArrayList<>();
	protected HashSet<String> mAccess = new HashSet<>();

	/**
	 * A parser accepts a body by returning normally and rejects it by throwing, which makes fetch
	 * fall back to the cached copy.
	 */
	interface Parser { void parse(String data) throws Exception; }

	public static InfinityApplication getInstance() { return instance; }

	public static Class<? extends Activity> getMainActivity() { return MainActivity.class; }

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Set first, so that code reached during the rest of onCreate can already use
		// getInstance().
		instance = this;
		try
		{
			RequestQueueSingleton.getInstance().initalizeQueue(getCacheDir() + "/volley");
			mNewsdayDownloadManager = new SollarioDownloadManager(this);
			mDownloadManager = new InfinityDownloadManager(this);
			mLoginManager = new Infinity_LoginManager(this);
			defaultPublication = getString(R.string.config_defaultPublication);
			useGooglePayments = isGoogle && getResources().getBoolean(R.bool.uses_payments);
			// Restores the entitlements saved by an earlier applyPurchases(json, true). save is
			// false because the value was just read from prefs.
			applyPurchases(getSharedPreferences("appSettings", MODE_PRIVATE).getString("purchases", null), false);
			clearExpiredCache();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/** Auto-clear of the cache chosen in the cache settings dialog (CacheOptions). */
	protected void clearExpiredCache()
	{
		SharedPreferences p = getSharedPreferences("CacheOptions", MODE_PRIVATE);
		// An interval of 0 days, which is also the value when the key is unset, turns auto-clear
		// off.
		int days = p.getInt("CacheInterval", 0);
		// days times DAY_IN_MILLIS is computed as a long, so it cannot overflow int. With no
		// stored timestamp the default is 0, so the first check with days > 0 always clears.
		if (days > 0 && System.currentTimeMillis() - p.getLong("CacheTimeStamp", 0) > days * DateUtils.DAY_IN_MILLIS)
		{
			StaticUtils.deleteRecursive(new File(getFilesDir(), "feeds"));
			File[] pubs = new File(getFilesDir(), "pdfs").listFiles();
			for (int i = 0; pubs != null && i < pubs.length; i++)
			{
				// Each subfolder of pdfs is treated as a publication and each entry inside it as
				// an edition name. The download manager is told about every edition before the
				// folder is removed.
				String[] eds = pubs[i].list();
				for (int j = 0; eds != null && j < eds.length; j++)
					mDownloadManager.deleteEdition(eds[j]);
			}
			StaticUtils.deleteRecursive(new File(getFilesDir(), "pdfs"));
			// Restarts the interval from now, so the next clear happens days later.
			p.edit().putLong("CacheTimeStamp", System.currentTimeMillis()).commit();
		}
	}

	/** GET through the feeds cache; parser failures fall back to the cached copy. */
	protected void fetch(final String url, final Parser parser, final Listeners.PassFailListener listener)
	{
		// A one-slot array lets the anonymous listener reach the retriever it is passed to.
		// Callbacks are posted to the main thread after execute(), so r[0] is already set when
		// they run.
		final PS_HttpRetrieverV25[] r = new PS_HttpRetrieverV25[1];
		r[0] = getHttpRetriever(this, url, new PS_HttpRetrieverV25.HttpRetrieverListenerV25()
		{
			public void finished(String data, boolean fromCache)
			{
				try
				{
					parser.parse(data);
					// A fresh body that parsed replaces the cached copy; a body served from the
					// cache is left as it is.
					r[0].fileParsedCorrectly(InfinityApplication.this, url, "feeds", fromCache);
					listener.success();
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// For a fresh body, this drops the temp file and re-delivers the cached copy
					// through finished(data, true), or reports failed(BADDOWNLOAD_NOCACHE). For a
					// cached body that fails, it deletes the cached file, and the listener hears
					// failure() on the next line.
					r[0].fileDidNotParse(InfinityApplication.this, url, "feeds", fromCache, !fromCache, false);
					if (fromCache) listener.failure();
				}
			}

			public void cancelled() { listener.failure(); }

			public void failed(DownloaderException ex)
			{
				// BADDOWNLOAD_NOCACHE ends the chain. Any other error, such as REQUEST_404 while a
				// cached copy exists, triggers a fallback that either parses the cached copy or
				// comes back here as BADDOWNLOAD_NOCACHE.
				if (ex.error() == DownloaderException.ERROR.BADDOWNLOAD_NOCACHE) listener.failure();
				else r[0].fileDidNotParse(InfinityApplication.this, url, "feeds", false, true, false);
			}
		});
		r[0].execute();
	}

	/** dns_root + the URL string, with {APPID}, {PLATFORMID} and {VERSIONID} filled. */
	public String serverUrl(int urlString)
	{
		// Fills the placeholders by literal text replacement; placeholders missing from the string
		// are simply left alone.
		return getString(R.string.dns_root) + getString(urlString).replace("{APPID}", getString(R.string.config_appId))
				.replace("{PLATFORMID}", getApplicationPlatform()).replace("{VERSIONID}", StaticUtils.getAppVersion(this));
	}

	/** Downloads the app config (R.string.urls_settings) and applies it. */
	public void downloadSettings(Listeners.PassFailListener listener)
	{
		fetch(serverUrl(R.string.urls_settings), new Parser()
		{
			public void parse(String data) throws Exception
			{
				JSONObject o = new JSONObject(data);
				// When a key is absent, the optString calls without a default give "". homeViewId
				// and readerViewId become null instead, and splashTime and defaultPublication keep
				// their current values.
				mRefreshTime = o.optString("refreshTime");
				splashTime = o.optInt("splashTime", splashTime);
				homeViewId = o.optString("homeViewId", null);
				readerViewId = o.optString("readerViewId", null);
				readerComponentId = o.optString("readerComponentId");
				defaultPublication = o.optString("defaultPublication", defaultPublication);
				freePages = o.optString("freePages");
				purchasesURL = o.optString("purchasesUrl");
				isMppEnabled = o.optBoolean("mppEnabled");
				isBostonGlobeEnabled = o.optBoolean("bostonGlobeEnabled");
				JSONObject cm = o.optJSONObject("coreMetrics");
				enableCoreMetricsTracking = cm != null && cm.optBoolean("enabled");
				coreMetrics_siteId = cm != null ? cm.optString("siteId") : "";
				// Falls back to the account id as it stands when settings are parsed, which is ""
				// until setupAccountId has run.
				coreMetrics_userId = cm != null ? cm.optString("userId", mAccountId) : mAccountId;
				// getJSONObject throws if "popupViews" is not an object, which makes this body
				// count as unparsed.
				mPopupViews = o.has("popupViews") ? o.getJSONObject("popupViews") : new JSONObject();
				mPopups = strings(o.optJSONArray("popups"));
				mLogInPopups = strings(o.optJSONArray("loginPopups"));
				trackingConfigs = new ArrayList<>();
				JSONArray t = o.optJSONArray("tracking");
				for (int i = 0; t != null && i < t.length(); i++)
					trackingConfigs.add(new TrackingConfig(t.getJSONObject(i)));
				// Without an "omniture" block, any earlier handler stays in place.
				if (o.has("omniture"))
					mOmnitureHandler = new OmnitureHandler(new OmnitureConfig(o.getJSONObject("omniture")));
			}
		}, listener);
	}

	protected static ArrayList<String> strings(JSONArray a) throws Exception
	{
		ArrayList<String> list = new ArrayList<>();
		// A null array gives an empty list.
		for (int i = 0; a != null && i < a.length(); i++)
			list.add(a.getString(i));
		return list;
	}

	/** The object's values as strings; empty for null. */
	public static HashMap<String, String> strings(JSONObject o)
	{
		HashMap<String, String> map = new HashMap<>();
		if (o != null)
			for (Iterator<String> it = o.keys(); it.hasNext(); )
			{
				String k = it.next();
				map.put(k, o.optString(k));
			}
		return map;
	}

	/** Entitlements from the server's purchases/login answer {"mppGuid":..,"access":[pub or edition guids]}; null clears them. */
	public void applyPurchases(String json, boolean save)
	{
		try
		{
			// Entitlements are reset before parsing, so null or bad JSON leaves none.
			mAccess.clear();
			mppGuid = "";
			if (json != null)
			{
				JSONObject o = new JSONObject(json);
				mppGuid = o.optString("mppGuid");
				mAccess.addAll(strings(o.optJSONArray("access")));
			}
			if (save)
				getSharedPreferences("appSettings", MODE_PRIVATE).edit().putString("purchases", json).commit();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/** Granted by the server's purchases/login answer, or by a purchase the store reported. */
	public boolean isAccessAllowed(String pubGuid, String editionGuid)
	{
		// When there is no subscription manager yet, bought is mAccess itself.
		HashSet<String> bought = mSubscriptionManager != null ? mSubscriptionManager.purchasedGuids : mAccess;
		return mAccess.contains(pubGuid) || mAccess.contains(editionGuid) || bought.contains(pubGuid) || bought.contains(editionGuid);
	}

	public void downloadEditions(final Listeners.EditionsListener listener, final String pubGuid)
	{
		final PS_Publication[] result = new PS_Publication[1];
		fetch(serverUrl(R.string.urls_editions).replace("{PUBGUID}", pubGuid), new Parser()
		{
			public void parse(String data) throws Exception
			{
				PS_Publication p = PS_Publication.parse(data);
				// Throwing here sends fetch into its fallback instead of reporting an empty list.
				if (p == null) throw new Exception("Not an edition list");
				p.guid = pubGuid;
				// The loop walks backwards so removals do not skip entries, and the list ends with
				// one entry per guid.
				for (int i = publications.size() - 1; i >= 0; i--)
					if (pubGuid.equals(publications.get(i).guid)) publications.remove(i);
				publications.add(p);
				result[0] = p;
			}
		}, new Listeners.PassFailListener()
		{
			// success() only runs after a parse has returned normally, from either the fresh or
			// the cached body, so result[0] is set by then.
			public void success() { listener.complete(result[0].editions); }

			public void failure() { listener.failed(); }
		});
	}

	public PS_Edition getLatestEditionForPublication(String pubGuid)
	{
		for (PS_Publication p : publications)
			if (p.guid.equals(pubGuid) && p.editions.size() > 0) return p.editions.get(0);
		return null;
	}

	public PS_Edition getLatestEdition() { return getLatestEditionForPublication(defaultPublication); }

	/** Account id: the Google account with GET_ACCOUNTS, else an id kept for this install. */
	public void setupAccountId(Activity activity, Listeners.AccountListener listener)
	{
		try
		{
			if (hasGrantedAccountsPermission)
			{
				Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
				// The first Google account name is used.
				if (accounts.length > 0) mAccountId = accounts[0].name;
			}
			if (TextUtils.isEmpty(mAccountId))
			{
				SharedPreferences p = getSharedPreferences("accountFile", MODE_PRIVATE);
				// A random id is generated only when none is stored. Saving it keeps the same id
				// on every later launch.
				mAccountId = p.getString("accountId", UUID.randomUUID().toString());
				p.edit().putString("accountId", mAccountId).commit();
			}
			// The subscription manager is created once, on the first call, with the activity
			// passed in at that time.
			if (mSubscriptionManager == null)
				mSubscriptionManager = new PS_SubscriptionManager(activity, mLoginManager, isGoogle, getString(R.string.config_googlePublicKey));
			// The listener is not called if anything above throws.
			listener.accountIdFound();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	public String getAccountId() { return mAccountId; }

	public void askForPermission(final Activity activity, final String[] permissions, final int requestCode, int reason)
	{
		// The dialog cannot be cancelled, so the system permission request runs only after OK is
		// tapped.
		new AlertDialog.Builder(activity).setMessage(reason).setCancelable(false).setPositiveButton(R.string.str_ok, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which) { ActivityCompat.requestPermissions(activity, permissions, requestCode); }
		}).show();
	}

	public boolean isLoggedIn()
	{
		// Either the flag in login_prefs_file, which GasEngineerLogoutDialog clears, or the login
		// manager counts as logged in.
		return getSharedPreferences("login_prefs_file", MODE_PRIVATE).getBoolean("loggedIn", false) || mLoginManager.isLoggedIn();
	}

	public String getPopupView(String pubGuid)
	{
		// A null guid reads the "logout" entry. Otherwise the guid's own entry is used, then
		// "default", and "" when neither is present.
		return pubGuid == null ? mPopupViews.optString("logout") : mPopupViews.optString(pubGuid, mPopupViews.optString("default"));
	}

	public ArrayList<String> getPopups() { return mPopups; }

	public ArrayList<String> getLogInPopups() { return mLogInPopups; }

	/** Every live template screen reloads its template when it is next resumed. */
	public void updateLayouts()
	{
		// This only sets a flag; the activities act on it themselves.
		for (Activity a : mActivities)
			if (a instanceof InfinityActivity) ((InfinityActivity) a).updateRequired = true;
	}

	public void editionDownloadComplete(String editionName) { updateLayouts(); }

	/** Drops what was loaded for the current config, so the relaunch loads it afresh. */
	public void resetZone()
	{
		cachedTemplates.clear();
		publications.clear();
	}

	public boolean isTablet()
	{
		// The masked size is compared as an ordered value, so XLARGE also counts as a tablet here.
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isXLargeTablet()
	{
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public boolean isNetworkAvailable() { return PS_HttpUtils.isNetworkAvailable(this); }

	public String getName() { return getApplicationInfo().loadLabel(getPackageManager()).toString(); }

	public String getApplicationPlatform() { return isGoogle ? "android" : "kindle"; }

	/**
	 * The result is, for example, "androidtablet" or "kindlephone".
	 */
	public String getTemplateApplicationPlatform() { return getApplicationPlatform() + (isTablet() ? "tablet" : "phone"); }

	public InfinityDownloadManager getDownloadManager() { return mDownloadManager; }

	public PS_HttpRetrieverV25 getHttpRetriever(Context context, String url, PS_HttpRetrieverV25.HttpRetrieverListenerV25 listener)
	{
		// The cache is kept in the "feeds" folder. It is read first only while offline, and it is
		// the fallback when a download fails.
		return new PS_HttpRetrieverV25(context, url, "feeds", true, false, true, listener);
	}

	/**
	 * Uses the same md5 path in "feeds" that getHttpRetriever writes to.
	 */
	public boolean fileExists(String url) { return PS_HttpRetrieverV25.cacheFile(this, url, "feeds").exists(); }

	public void saveCacheBuster(String editionGuid, String pageNumber, String cacheBuster)
	{
		// The key is editionGuid_pageNumber. apply() writes asynchronously.
		getSharedPreferences("cacheBusters", MODE_PRIVATE).edit().putString(editionGuid + "_" + pageNumber, cacheBuster).apply();
	}

	public String getCacheBuster(String editionGuid, String pageNumber)
	{
		// Returns "" when no buster has been saved for that page.
		return getSharedPreferences("cacheBusters", MODE_PRIVATE).getString(editionGuid + "_" + pageNumber, "");
	}

	public void trackExternalLink(Context context, String url)
	{
		// An event is sent only when tracking is enabled and a handler came with the settings.
		if (enableOmnitureTracking && mOmnitureHandler != null)
		{
			HashMap<String, Object> params = new HashMap<>();
			params.put("url", url);
			mOmnitureHandler.triggerEvent(context, "externalLink", params);
		}
	}
}
