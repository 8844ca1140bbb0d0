package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

/**
 * STAND-IN for the Google Play in-app billing helper (TrivialDrive sample IabHelper), which no registry serves.
 * Setup succeeds; every purchase flow answers "not purchased" unless a test called registerPurchase(sku).
 * Callbacks are posted to the main looper, as the real helper's arrive.
 */
public class IabHelper {

	private static final HashSet<String> sPurchasedSkus = new HashSet<>();
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/** Test hook only: makes purchase flows for this sku succeed. */
	public static void registerPurchase(String sku) {
		sPurchasedSkus.add(sku);
	}

	/**
	 * The key is unused, so no signature checks.
	 */
	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(() -> listener.onIabSetupFinished(new IabResult(0)));
	}

	public boolean subscriptionsSupported() {
		return true;
	}

	public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launch(sku, listener, extraData);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		launch(sku, listener, extraData);
	}

	private void launch(final String sku, final OnIabPurchaseFinishedListener listener, final String payload) {
		mHandler.post(() -> {
			if (sPurchasedSkus.contains(sku)) listener.onIabPurchaseFinished(new IabResult(0), new Purchase(sku, payload));
			else listener.onIabPurchaseFinished(new IabResult(6), null);
		});
	}

	/**
	 * Always false; the real helper claims results for its purchase request code.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}
}
