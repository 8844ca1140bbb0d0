package com.example.android.trivialdrivesample.util;

/** STAND-IN for the TrivialDrive sample's IabResult (Google Play billing helper, not served): response 0 is success. */
public class IabResult {

	private final int mResponse;

	public IabResult(int response) {
		mResponse = response;
	}

	public boolean isFailure() {
		return mResponse != 0;
	}
}
