/*
 * Connects the shared billing manager to Amazon's in-app purchasing service. The constructor
 * registers one listener for every service callback, then asks for user data and purchase updates.
 * A purchase request only asks for product data, and the product-data reply starts the purchase of
 * each SKU returned. Replies become calls on the billing-ready, item-purchase and restore
 * listeners. Entitled and consumable items are reported from the purchase reply, while
 * subscriptions are reported from the pages of purchase updates. Callbacks share mCurrentUser,
 * which the user-data reply sets, and PURCHASE_GUID, which an edition request sets and the
 * purchase reply reads.
 */
package com.sollario.subscriptionsdk.amazon;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.sollario.subscriptionsdk.PS_BillingManager;
import com.sollario.subscriptionsdk.PS_Misc;
import com.sollario.subscriptionsdk.PS_SubscriptionManager;
import com.sollario.subscriptionsdk.TXLogger;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

	public class PS_AmazonBillingManager extends PS_BillingManager{
		
		/**
		 * Set by restoreTransactions and cleared by destroy; while non-null it is told when the
		 * last purchase-update page arrives or when user data fails.
		 */
		private PS_Misc.TransactionRestoreListener mTransactionRestoreListener;
		
		private static final String TAG = "amazon";
		/**
		 * Preference key that clearOffset removes from the current user's file when a restore
		 * starts.
		 */
		private static final String OFFSET = "offset";
		/**
		 * Edition GUID from the latest requestEditionPurchase, handed on with entitled or
		 * consumable receipts; each new edition request replaces it.
		 */
		private String PURCHASE_GUID;
		
		public PS_AmazonBillingManager(Activity context, PS_Misc.BillingReadyListener billingReadyListener, PS_Misc.ItemPurchaseListener itemPurchaseListener)
		{
			super(context, billingReadyListener, itemPurchaseListener);
			
			
			/* This is our observer for all the Amazon callbacks */
			PurchasingService.registerListener(context, new PurchasingListener() {
					    
					    public void onUserDataResponse(UserDataResponse userDataResponse) {
					        // Copies the service's sandbox flag into the subscription manager each
					        // time user data arrives.
					        PS_SubscriptionManager.SANDBOX = PurchasingService.IS_SANDBOX_MODE;
					        switch (userDataResponse.getRequestStatus()) {
					        case SUCCESSFUL:
					            final String userId = userDataResponse.getUserData().getUserId();
					            // Stored so clearOffset can name this user's preferences file.
					            mCurrentUser = userId;
					            if (mBillingReadyListener != null) {
					            	mBillingReadyListener.onBillingReady(userId);
					            }
					            // Once billing is ready, purchase updates are fetched so existing
					            // subscriptions get reported.
					            PurchasingService.getPurchaseUpdates(false);
					            break;
					
					        case FAILED:
							case NOT_SUPPORTED:
							default:
					        	// Failure reports code 1 but still calls onProductsReady and the
					        	// restore listener, so callers waiting on either are not left
					        	// hanging.
					        	if (mBillingReadyListener != null) {
					        		mBillingReadyListener.onBillingNotSupported(1);
						        }
								onProductsReady();
								if(mTransactionRestoreListener != null)
								{
									mTransactionRestoreListener.onTransactionsRestored();
								}
					        	break;
						}
					    }
					    
					    public void onProductDataResponse(ProductDataResponse productDataResponse) {
					    	switch(productDataResponse.getRequestStatus()) {
							case SUCCESSFUL:
								final Map<String, Product> items = productDataResponse.getProductData();
								// Each product returned gets its own purchase call; both request
								// methods send a single SKU, so normally one purchase flow starts.
								for(final String key : items.keySet()) {
									final Product i = items.get(key);
									PurchasingService.purchase(i.getSku());
								}
								break;
							case FAILED:
							case NOT_SUPPORTED:
								if (mItemPurchaseListener != null) {
									mItemPurchaseListener.onPurchaseFailed();
								}
							default:
								break;
						} 
					    }
					    
					    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
					    	Log.i(TAG, "onPurchaseResponse");
					    	TXLogger.recordActivity(mContext, "onPurchaseResponse: " + purchaseResponse.toString());
					    	final String userId = purchaseResponse.getUserData().getUserId();
					    	if(!userId.equals(mCurrentUser)) {
					    	}
					        switch (purchaseResponse.getRequestStatus()) {
					        case SUCCESSFUL:
					            // Entitled and consumable receipts are reported at once and then
					            // marked fulfilled; a subscription instead triggers a
					            // purchase-updates fetch and is reported there.
					            final Receipt receipt = purchaseResponse.getReceipt();					                    	
					            switch(receipt.getProductType()) {
						            case ENTITLED:
						            case CONSUMABLE:
						            	if(mItemPurchaseListener != null)
						            	{
						                	mItemPurchaseListener.onItemPurchased(receipt.getProductType(), PURCHASE_GUID, purchaseResponse.getUserData().getUserId(), receipt.getSku(), receipt.getReceiptId());
						            	}
						                PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
						                break;
						            case SUBSCRIPTION:        
						            	PurchasingService.getPurchaseUpdates(false);
						                break;                			                	
						        }
					            break;
						    // Already-purchased gives the same failure callback as an invalid SKU
						    // or a failed request.
						    case ALREADY_PURCHASED:
								if(mItemPurchaseListener != null)
								{
					            	mItemPurchaseListener.onPurchaseFailed();
								}
								break;
							case INVALID_SKU:
							case FAILED:
								if(mItemPurchaseListener != null)
								{
					            	mItemPurchaseListener.onPurchaseFailed();
								}
								break;	
							default:
								break;
						}
					        
					    }
					
					    
					    @Override
					    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse purchaseUpdatesResponse) {
							// Stays true unless another page is requested, so the completion
							// callbacks below fire only on the last page.
							boolean doneFetching = true;
					    	String thisPurchaseUser = purchaseUpdatesResponse.getUserData().getUserId();
					
					    	TXLogger.recordActivity(mContext, "UserID: " + thisPurchaseUser);
					    	getSharedPreferences(thisPurchaseUser).edit();
					
							List<Receipt> list = purchaseUpdatesResponse.getReceipts();
					    	// Cancelled receipts are reported as revoked with a null token before
					    	// the request status is checked.
					    	for (Receipt receipt : list)
					    	{
					    		if (receipt.isCanceled())
					    		{
					    			String sku = receipt.getSku();
					    			TXLogger.recordActivity(mContext, "Item Revoked: " + sku);
					    	        mItemPurchaseListener.onItemRevoked(thisPurchaseUser, sku, null);
					    		}
					    	}
							
							switch (purchaseUpdatesResponse.getRequestStatus()) {
							case SUCCESSFUL:
								for (final Receipt receipt : purchaseUpdatesResponse.getReceipts()) {
									String sku = receipt.getSku();
								   	TXLogger.recordActivity(mContext, "Receipt: " + receipt.toString());
									TXLogger.recordActivity(mContext, "Type: " + receipt.getProductType());
									TXLogger.recordActivity(mContext, "SKU: " + sku);	   
									switch (receipt.getProductType()) 
									{
										case SUBSCRIPTION:
										{
											
											receipt.getCancelDate();
											Date endDate = receipt.getCancelDate();
											// Newlines are removed for the token passed to the
											// listener, so "ab\ncd" becomes "abcd";
											// notifyFulfillment still gets the unaltered id.
											String token =  receipt.getReceiptId().replace("\n", "");  //Strip line breaks from the receipt id
											
											TXLogger.recordActivity(mContext, "endDate: " + endDate);
											TXLogger.recordActivity(mContext, "token: " + token);
																						
											// No cancel date means the subscription counts as
											// active and is fulfilled; a cancel date reports it
											// revoked along with the token.
											if(endDate == null)
											{
												mItemPurchaseListener.onItemPurchased(receipt.getProductType(), "", thisPurchaseUser, sku, token);
												PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
											}
											else
											{
												mItemPurchaseListener.onItemRevoked(thisPurchaseUser, sku, token);
											}
										}break;                                        
	
										
										default:
											break;
									}   
								}
								// More pages remain, so the next one is requested and completion
								// waits for that response.
								if (purchaseUpdatesResponse.hasMore()) {
									PurchasingService.getPurchaseUpdates(false);
									doneFetching = false;
								}
							// Statuses other than SUCCESSFUL skip the receipt loop but still
							// finish, because doneFetching is still true.
							default:
								break;
							}
					 
							if(doneFetching)
							{
								onProductsReady();
								
								if(mTransactionRestoreListener != null)
								{
									mTransactionRestoreListener.onTransactionsRestored();
								}
							}
							
					      
					    }
					});
			
			PurchasingService.getUserData();
			PurchasingService.getPurchaseUpdates(false);
		}
		
		/**
		 * This should trigger the onItemPurchased callback in the PS_ItemPurchaseListener
		 */
		@Override
		public void restoreTransactions(PS_Misc.TransactionRestoreListener transactionRestoreListener) {
			TXLogger.recordActivity(mContext, "Start Restore");
			// The restore runs by chain: user data succeeds, purchase updates are requested, and
			// their last page calls this listener.
			mTransactionRestoreListener = transactionRestoreListener;
			// Runs before getUserData, so it uses the mCurrentUser from the previous user-data
			// reply.
			clearOffset();
			PurchasingService.getUserData();
		}
		
		public void onTransactionsRestored() 
		{
			TXLogger.recordActivity(mContext, "Finish Restore");
		}
		
		/**
		 * Dropping the listener keeps later service callbacks from reaching a restore caller that
		 * has gone away.
		 */
		public void destroy()
		{
			mTransactionRestoreListener = null;
		}
		
		@Override
		public void requestSubscriptionPurchase(Activity context, String itemId, String pubGuid) {
			TXLogger.recordActivity(mContext, "Request subscription purchase: " + itemId);
	        // Only product data is requested here; the purchase itself starts in
	        // onProductDataResponse.
	        final Set<String> productSkus = new HashSet<String>();
	        productSkus.add(itemId);
	        PurchasingService.getProductData(productSkus);
		}
		
		@Override
		public void requestEditionPurchase(Activity context, String itemId, String editionGuid) {
			// Saved before the asynchronous request because onPurchaseResponse reads it when the
			// receipt comes back.
			PURCHASE_GUID = editionGuid;
			TXLogger.recordActivity(mContext, "Request single purchase: " + itemId);
			final Set<String> productSkus = new HashSet<String>();
	        productSkus.add(itemId);
	        PurchasingService.getProductData(productSkus);
		}
		
		private void clearOffset() {
			// The preferences file is named after the current user and opened in mode 0 through
			// the application context.
			final SharedPreferences prefs = mContext.getApplicationContext().getSharedPreferences(mCurrentUser, 0);
			final SharedPreferences.Editor editor = prefs.edit();
			editor.remove(OFFSET);
			editor.commit();
		}
	
		/**
		 * Same per-user file name as clearOffset, opened through the activity context.
		 */
		private SharedPreferences getSharedPreferences(final String user) {
			return mContext.getSharedPreferences(user, 0);
		}
		
		@Override
		public IabHelper getGooglePurchaseHelper() {
			// The Amazon path has no Google helper, so callers get null.
			return null;
		}
	}
