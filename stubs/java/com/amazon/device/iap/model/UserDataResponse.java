package com.amazon.device.iap.model;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public class UserDataResponse {
	private final RequestStatus status;
	private final UserData userData;

	public UserDataResponse(RequestStatus status, UserData userData) {
		this.status = status;
		this.userData = userData;
	}

	public RequestStatus getRequestStatus() {
		return status;
	}

	public UserData getUserData() {
		return userData;
	}
}
