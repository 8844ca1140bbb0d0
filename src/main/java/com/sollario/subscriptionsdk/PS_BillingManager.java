/*
 * Holds what the store billing managers share: the activity, the current store user, and the
 * listeners that report billing readiness and finished purchases. Subclasses implement restore and
 * the two purchase requests. They call onProductsReady once the store's user and purchases are
 * known, which here only logs the event.
 */
package com.sollario.subscriptionsdk;

import android.app.Activity;

import com.example.android.trivialdrivesample.util.IabHelper;

/** Base of the store billing managers (Google Play, Amazon). */
public abstract class PS_BillingManager {

	protected Activity mContext;
	protected String mCurrentUser;
	protected PS_Misc.BillingReadyListener mBillingReadyListener;
	protected PS_Misc.ItemPurchaseListener mItemPurchaseListener;

	public PS_BillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener) {
		mContext = context;
		mBillingReadyListener = billingReadyListener;
		mItemPurchaseListener = itemPurchaseListener;
	}

	/** The store's user and purchases are known. */
	protected void onProductsReady() {
		TXLogger.recordActivity(mContext, "Products ready for " + mCurrentUser);
	}

	public abstract void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener);

	public abstract void requestSubscriptionPurchase(Activity context, String itemId, String pubGuid);

	public abstract void requestEditionPurchase(Activity context, String itemId, String editionGuid);

	public abstract IabHelper getGooglePurchaseHelper();
}
