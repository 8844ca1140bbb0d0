package com.amazon.device.iap.model;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public class Product {
	private final String sku;

	public Product(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
