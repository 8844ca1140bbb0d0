/*
 * Declares callback interfaces for the SDK's purchase, product-lookup, billing-setup and
 * subscription-update flows, with no state or logic of its own. Callers implement them, and most
 * pair a success method carrying results with a failure method that carries none.
 */
package com.sollario.subscriptionsdk;

import com.amazon.device.iap.model.ProductType;
import com.sollario.subscriptionsdk.models.PS_EditionPurchase;
import com.sollario.subscriptionsdk.models.PS_SubscriptionProduct;

import java.util.ArrayList;

/**
 * Every member is a nested interface, which Java makes implicitly static, so callers implement
 * them as PS_Misc.Name without an enclosing instance.
 */
public class PS_Misc {


    public interface GetSinglePurchasesListener {
        void onSuccess(ArrayList<PS_EditionPurchase> editionPurchase);
        void onFail();
    }

    public interface GetProductsListener {
        void onSuccess(ArrayList<PS_SubscriptionProduct> product);
        void onFail();
    }

    public interface GetProductListener {
        /**
         * Success passes a product id together with a second string named await.
         */
        void onSuccess(String productID, String await);
        void onFail();
    }

    public interface PurchaseListener {
        void onPurchaseSuccess();
        void onPurchaseFail();
    }

    public interface APIFinishedListener {
        void finished();
        void failed();
    }

    public interface SubscriptionsVerifiedListener {
        void onSubscriptionsVerified();
    }

    public interface SubsObserver {
        void onSubsUpdated();
    }
    public interface ReadyListener {
        void onReady();
    }

    public interface BillingReadyListener {
        public void onBillingReady(String userId);
        /**
         * The reason arrives only as an int code.
         */
        public void onBillingNotSupported(final int errorCaused);
    }

    public interface ItemPurchaseListener {
        /**
         * The purchase type is the Amazon IAP ProductType, followed by a guid and the user, SKU
         * and receipt identifiers.
         */
        public void onItemPurchased(ProductType purchaseType, String guid, final String userId, final String sku, final String receiptId);
        /**
         * A revoked item reports its user, SKU and receipt id.
         */
        public void onItemRevoked(final String userId, final String sku, final String receiptId);
        public void onPurchaseFailed();
    }

    public interface TransactionRestoreListener {
        public void onTransactionsRestored();
    }

    public interface GetAccessListener {
        public void onAccessGranted();
        public void onAccessDenied();
    }

}
