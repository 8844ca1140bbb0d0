package com.sollario.infinity.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.sollario.infinity.R;
import com.sollario.infinity.components.Listeners;
import com.sollario.infinity.components.helpers.PurchasesDownloader;

/**
 * The launcher. Once the account id is known it starts the splash, loads the app config and the
 * purchases, then shows the home template underneath the splash.
 */
public class MainActivity extends InfinityActivity
{
	/**
	 * Request code used to recognise the splash result in onActivityResult.
	 */
	protected static final int REQUEST_SPLASH = 775;
	protected boolean settingsReady = false;
	protected boolean splashOpen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);
			// Set before any screen resumes: only a process restart leaves it null.
			application.fileLock = new Object();
			// Below Android M, permissions are granted at install, so this counts as granted.
			application.hasGrantedAccountsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.M
					|| ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
			// The account id is set up in handleBasicPermissionResults.
			requestBasicPermissions();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/** The home template is built only once the app config is in. */
	@Override
	protected void setup()
	{
		if (settingsReady)
			super.setup();
	}

	@Override
	protected void updateJSONUrl()
	{
		jsonUrl = application.homeViewId;
		if (jsonUrl != null)
			templateFragment.templateUrl = jsonUrl;
	}

	@Override
	protected void startSetup()
	{
		try
		{
			// The first call opens the splash and loads the config. Later calls build the template
			// normally.
			if (setupStarted)
			{
				super.startSetup();
				return;
			}
			setupStarted = true;
			// Drop any earlier splash's listener so armSplash waits for the new splash to register
			// its own.
			application.updateSplashListener = null;
			splashOpen = true;
			startActivityForResult(new Intent(this, InfinitySplashscreenActivity.class), REQUEST_SPLASH);
			// Both paths end in settingsLoaded, so the home screen is built even offline or
			// without purchases.
			application.downloadSettings(new Listeners.PassFailListener()
			{
				public void success()
				{
					application.isAppRunning = true;
					PurchasesDownloader purchases = new PurchasesDownloader(application);
					purchases.hostActivity = MainActivity.this;
					purchases.successListener = new Listeners.PassFailListener()
					{
						// A failed purchases download still lets the app start, with whatever
						// entitlements are already applied.
						public void success() { settingsLoaded(); }

						public void failure() { settingsLoaded(); }
					};
					purchases.downloadPurchaseConfig();
				}

				public void failure()
				{
					Toast.makeText(MainActivity.this, R.string.errors_notAvailableOffline, Toast.LENGTH_SHORT).show();
					settingsLoaded();
				}
			});
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	protected void settingsLoaded()
	{
		try
		{
			settingsReady = true;
			// Nothing is built if the launcher is already closing, for example after the splash
			// asked it to finish.
			if (!isFinishing())
				super.setup();
			armSplash();
		}
		catch (Exception e) { e.printStackTrace(); }
	}

	/** Starts the splash timer once the splash screen is up (it registers updateSplashListener in its onCreate). */
	protected void armSplash()
	{
		if (!splashOpen || isFinishing())
			return;
		// Polls every 200 ms until the splash registers. Polling stops once the splash has
		// returned or the launcher is finishing.
		if (application.updateSplashListener != null)
			application.updateSplashListener.updateInterval(application.splashTime);
		else
			new Handler().postDelayed(new Runnable() { public void run() { armSplash(); } }, 200);
	}

	/** A relaunch of the launcher is only for the refresh time, once the config is in. */
	@Override
	protected boolean isRelaunchRequired()
	{
		return settingsReady && super.isRelaunchRequired();
	}

	@Override
	protected void handleBasicPermissionResults(int requestCode, int[] grantResults)
	{
		// Only the first requested permission decides the flag. An empty result counts as denied.
		mHasBasicPermissions = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
		// Runs whether or not the permission was granted.
		application.setupAccountId(this, mAccountListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_SPLASH)
		{
			// Clearing this stops armSplash polling.
			splashOpen = false;
			// A splash result of 775 closes the launcher as well. Any other result leaves it open
			// with the home template.
			if (resultCode == 775)
				finish();
		}
	}
}
