package com.amazon.device.iap.model;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public class UserData {
	private final String userId;

	public UserData(String userId) {
		this.userId = userId;
	}

	public String getUserId() {
		return userId;
	}
}
