package com.amazon.device.iap.model;

import java.util.List;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public class PurchaseUpdatesResponse {
	private final RequestStatus status;
	private final UserData userData;
	private final List<Receipt> receipts;

	public PurchaseUpdatesResponse(RequestStatus status, UserData userData, List<Receipt> receipts) {
		this.status = status;
		this.userData = userData;
		this.receipts = receipts;
	}

	public RequestStatus getRequestStatus() {
		return status;
	}

	public UserData getUserData() {
		return userData;
	}

	public List<Receipt> getReceipts() {
		return receipts;
	}

	/**
	 * Always false here; Amazon's responses may come in pages.
	 */
	public boolean hasMore() {
		return false;
	}
}
