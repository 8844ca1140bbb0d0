package com.example.android.trivialdrivesample.util;

/** STAND-IN for the TrivialDrive sample's IabResult (Google Play billing helper, not served): response 0 is success. */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isFailure() {
		return mResponse != 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (" + mResponse + ")";
	}
}
