/*
 * Routes purchase requests to the chosen store's billing manager and collects the store's replies.
 * A request records the pending sku, guid and listener. The store's success, failure or Google
 * purchase-finished callback is then matched against that pending state, and the listener is
 * resolved once and cleared. Granted purchases build up in the two sets, and revocations take them
 * back through the sku-to-guid map. Only one purchase can be pending at a time, because a new
 * request overwrites the previous one.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.iap.model.ProductType;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.sollario.subscriptionsdk.amazon.PS_AmazonBillingManager;
import com.sollario.subscriptionsdk.google.PS_GoogleBillingManager;
import com.sollario.subscriptionsdk.managers.login.PS_LoginManager;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Owns the store billing manager and the login manager. Purchases the store reports are kept in
 * purchasedSkus and purchasedGuids (the publication guid of a subscription, the edition guid of a single purchase).
 */
public class PS_SubscriptionManager implements PS_Misc.BillingReadyListener, PS_Misc.ItemPurchaseListener, IabHelper.OnIabPurchaseFinishedListener {

	public static boolean SANDBOX = false;

	protected PS_BillingManager mBillingManager;
	protected PS_LoginManager mLoginManager;
	protected Activity mActivity;
	protected PS_Misc.PurchaseListener mPurchaseListener;
	/**
	 * The request awaiting a store reply; mPendingSku is cleared when it resolves, while
	 * mPendingGuid is left until the next request.
	 */
	protected String mPendingSku, mPendingGuid;

	/**
	 * Starts true so requests go to the store before it has reported; onBillingNotSupported turns
	 * it off and onBillingReady back on.
	 */
	public boolean billingSupported = true;
	public HashSet<String> purchasedSkus = new HashSet<>();
	public HashSet<String> purchasedGuids = new HashSet<>();
	/** The guid that each sku granted, taken back when the store revokes the sku. */
	protected HashMap<String, String> skuGuids = new HashMap<>();

	/**
	 * Google Play is used when useGooglePayments is set, otherwise Amazon; this manager is passed
	 * as the listener the billing manager reports to.
	 */
	public PS_SubscriptionManager(Activity activity, PS_LoginManager loginManager, boolean useGooglePayments, String googlePublicKey) {
		mActivity = activity;
		mLoginManager = loginManager;
		if (useGooglePayments) {
			mBillingManager = new PS_GoogleBillingManager(activity, this, googlePublicKey, this);
		} else {
			mBillingManager = new PS_AmazonBillingManager(activity, this, this);
		}
	}

	public PS_LoginManager getLoginManager() {
		return mLoginManager;
	}

	public PS_BillingManager getBillingManager() {
		return mBillingManager;
	}

	public void requestSubscriptionPurchase(Activity context, String productId, String pubGuid, PS_Misc.PurchaseListener listener) {
		if (startPurchase(productId, pubGuid, listener)) mBillingManager.requestSubscriptionPurchase(context, productId, pubGuid);
	}

	public void requestSinglePurchase(Activity context, String productId, String editionGuid, PS_Misc.PurchaseListener listener) {
		if (startPurchase(productId, editionGuid, listener)) mBillingManager.requestEditionPurchase(context, productId, editionGuid);
	}

	/**
	 * Records the request before checking support, so onPurchaseFailed can find and notify this
	 * listener. When billing is off it returns false after that failure call, and the caller never
	 * reaches the store.
	 */
	private boolean startPurchase(String sku, String guid, PS_Misc.PurchaseListener listener) {
		mPurchaseListener = listener;
		mPendingSku = sku;
		mPendingGuid = guid;
		TXLogger.recordActivity(mActivity, "Purchase " + sku + " for " + guid);
		if (billingSupported) return true;
		onPurchaseFailed();
		return false;
	}

	/** Google has no restore step (its purchases belong to the account), so the listener hears at once. */
	public void restoreTransactions(PS_Misc.TransactionRestoreListener listener) {
		if (billingSupported) mBillingManager.restoreTransactions(listener);
		// When billing is unsupported the store is never asked, so the listener is told here; with
		// Google it is told right after the restore call.
		if (!billingSupported || mBillingManager instanceof PS_GoogleBillingManager) listener.onTransactionsRestored();
	}

	@Override
	public void onBillingReady(String userId) {
		billingSupported = true;
	}

	@Override
	public void onBillingNotSupported(int errorCaused) {
		TXLogger.recordActivity(mActivity, "Billing not supported: " + errorCaused);
		billingSupported = false;
	}

	/** Arguments in the order the billing managers pass them. */
	@Override
	public void onItemPurchased(ProductType type, String guid, String userId, String sku, String receiptId) {
		// A store-supplied guid wins. Otherwise the pending request's guid is used only if the sku
		// matches it, and an unrelated sku is recorded without a guid. Example: pending sku A for
		// pub1, store reports A with an empty guid, so pub1 is granted.
		purchased(sku, guid != null && !guid.isEmpty() ? guid : (sku.equals(mPendingSku) ? mPendingGuid : null));
	}

	@Override
	public void onItemRevoked(String userId, String sku, String receiptId) {
		purchasedSkus.remove(sku);
		String guid = skuGuids.remove(sku);
		// A guid stays granted while another sku still maps to it: with skus A and B both granting
		// pub1, revoking A keeps pub1 and revoking B then removes it.
		if (guid != null && !skuGuids.containsValue(guid)) purchasedGuids.remove(guid);
	}

	@Override
	public void onPurchaseFailed() {
		// The listener is cleared before it is called, so a second failure or a late success
		// cannot notify it again.
		PS_Misc.PurchaseListener l = mPurchaseListener;
		mPurchaseListener = null;
		mPendingSku = null;
		if (l != null) l.onPurchaseFail();
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
		// A Google purchase carries the guid as its developer payload, and it is accepted only
		// when both the sku and the payload match the pending request.
		if (result.isFailure() || purchase == null || !purchase.getSku().equals(mPendingSku) || !TextUtils.equals(purchase.getDeveloperPayload(), mPendingGuid)) {
			onPurchaseFailed();
		} else {
			purchased(purchase.getSku(), purchase.getDeveloperPayload());
		}
	}

	private void purchased(String sku, String guid) {
		TXLogger.recordActivity(mActivity, "Purchased " + sku + " for " + guid);
		purchasedSkus.add(sku);
		if (guid != null) {
			purchasedGuids.add(guid);
			skuGuids.put(sku, guid);
		}
		// Only the pending sku resolves the listener; purchases reported for other skus, such as
		// restored ones, just update the sets.
		if (mPurchaseListener != null && sku.equals(mPendingSku)) {
			PS_Misc.PurchaseListener l = mPurchaseListener;
			mPurchaseListener = null;
			mPendingSku = null;
			l.onPurchaseSuccess();
		}
	}
}
