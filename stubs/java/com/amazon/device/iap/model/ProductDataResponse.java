package com.amazon.device.iap.model;

import java.util.Map;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public class ProductDataResponse {
	private final RequestStatus status;
	private final Map<String, Product> productData;

	public ProductDataResponse(RequestStatus status, Map<String, Product> productData) {
		this.status = status;
		this.productData = productData;
	}

	public RequestStatus getRequestStatus() {
		return status;
	}

	public Map<String, Product> getProductData() {
		return productData;
	}
}
