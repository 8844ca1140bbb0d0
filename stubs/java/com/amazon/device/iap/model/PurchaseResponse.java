package com.amazon.device.iap.model;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public class PurchaseResponse {
	private final RequestStatus status;
	private final UserData userData;
	private final Receipt receipt;

	public PurchaseResponse(RequestStatus status, UserData userData, Receipt receipt) {
		this.status = status;
		this.userData = userData;
		this.receipt = receipt;
	}

	public RequestStatus getRequestStatus() {
		return status;
	}

	public UserData getUserData() {
		return userData;
	}

	public Receipt getReceipt() {
		return receipt;
	}
}
