package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestStatus;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * STAND-IN for the Amazon Appstore In-App Purchasing API (com.amazon.device.iap), not served by any registry.
 * A signed-in sandbox user who owns nothing: product lookups and purchases fail and purchase updates list
 * no receipts, unless a test called registerPurchase(sku, type); cancelPurchase(sku) gives that receipt a cancel
 * date. Responses are posted to the main looper.
 */
public final class PurchasingService {

	public static final boolean IS_SANDBOX_MODE = true;
	private static final UserData USER = new UserData("amazon-sandbox-user");
	private static final Map<String, ProductType> sOwned = new LinkedHashMap<>();
	private static final Map<String, Date> sCancelled = new HashMap<>();
	private static final Handler sMain = new Handler(Looper.getMainLooper());
	private static PurchasingListener sListener;

	/** Test hook only: the user owns this sku. */
	public static void registerPurchase(String sku, ProductType type) {
		sOwned.put(sku, type);
		sCancelled.remove(sku);
	}

	/** Test hook only: the user cancelled this sku now. */
	public static void cancelPurchase(String sku) {
		sCancelled.put(sku, new Date());
	}

	public static void registerListener(Context context, PurchasingListener listener) {
		sListener = listener;
	}

	public static void getUserData() {
		sMain.post(() -> sListener.onUserDataResponse(new UserDataResponse(RequestStatus.SUCCESSFUL, USER)));
	}

	/**
	 * The reset flag is ignored and every non-consumable receipt comes back each time; Amazon's
	 * service returns only newer receipts unless reset is true.
	 */
	public static void getPurchaseUpdates(boolean reset) {
		final List<Receipt> receipts = new ArrayList<>();
		for (Map.Entry<String, ProductType> e : sOwned.entrySet()) {
			if (e.getValue() != ProductType.CONSUMABLE) receipts.add(new Receipt(e.getKey(), e.getValue(), sCancelled.get(e.getKey())));
		}
		sMain.post(() -> sListener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(RequestStatus.SUCCESSFUL, USER, receipts)));
	}

	public static void getProductData(Set<String> skus) {
		final Map<String, Product> products = new HashMap<>();
		for (String sku : skus) {
			if (sOwned.containsKey(sku)) products.put(sku, new Product(sku));
		}
		sMain.post(() -> sListener.onProductDataResponse(new ProductDataResponse(products.isEmpty() ? RequestStatus.FAILED : RequestStatus.SUCCESSFUL, products)));
	}

	public static void purchase(String sku) {
		final ProductType type = sOwned.get(sku);
		sMain.post(() -> sListener.onPurchaseResponse(new PurchaseResponse(type == null ? RequestStatus.FAILED : RequestStatus.SUCCESSFUL, USER, type == null ? null : new Receipt(sku, type, null))));
	}

	/**
	 * Does nothing here; Amazon's service records the fulfillment.
	 */
	public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
	}
}
