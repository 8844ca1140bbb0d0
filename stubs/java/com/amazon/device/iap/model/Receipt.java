package com.amazon.device.iap.model;

import java.util.Date;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public class Receipt {
	private final String sku;
	private final ProductType productType;
	private final Date cancelDate;

	public Receipt(String sku, ProductType productType, Date cancelDate) {
		this.sku = sku;
		this.productType = productType;
		this.cancelDate = cancelDate;
	}

	public String getSku() {
		return sku;
	}

	public ProductType getProductType() {
		return productType;
	}

	/**
	 * Built from the sku here, not issued by Amazon.
	 */
	public String getReceiptId() {
		return "receipt-" + sku;
	}

	public boolean isCanceled() {
		return cancelDate != null;
	}

	public Date getCancelDate() {
		return cancelDate;
	}
}
