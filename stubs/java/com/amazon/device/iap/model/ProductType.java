package com.amazon.device.iap.model;

/* STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry. */
public enum ProductType { CONSUMABLE, ENTITLED, SUBSCRIPTION }
