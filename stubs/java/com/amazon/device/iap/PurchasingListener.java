package com.amazon.device.iap;

import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public interface PurchasingListener {
	void onUserDataResponse(UserDataResponse userDataResponse);
	void onProductDataResponse(ProductDataResponse productDataResponse);
	void onPurchaseResponse(PurchaseResponse purchaseResponse);
	void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse);
}
