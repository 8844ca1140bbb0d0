package com.example.android.trivialdrivesample.util;

/** STAND-IN for the TrivialDrive sample's Purchase (Google Play billing helper, not served). */
public class Purchase {

	private final String mSku, mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}
}
