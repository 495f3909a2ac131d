// Stand-in for the Google Play Billing library (library 8 API), which no registry here serves.
// It talks to no store: it serves what BillingStore holds and answers each call at once, on the
// caller's thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {
    public @interface ProductType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public @interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int ERROR = 6;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        /**
         * This and enablePendingPurchases do nothing here; in the library, this call makes the
         * client reconnect by itself when a call finds the service disconnected.
         */
        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * Builds even with no listener or no enablePendingPurchases call, where the library's
         * build throws IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(BillingClientStateListener listener) {
        BillingStore.connectionAttempts++;
        if (BillingStore.setupResponseCode == BillingResponseCode.OK) {
            BillingStore.connection = listener;
        }
        listener.onBillingSetupFinished(new BillingResult(BillingStore.setupResponseCode, ""));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.productList) {
            ProductDetails details = BillingStore.catalogue.get(product.productId);
            if (details != null && details.getProductType().equals(product.productType)) {
                found.add(details);
            }
        }
        listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), new QueryProductDetailsResult(found));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""),
                new ArrayList<>(BillingStore.owned(params.productType)));
    }

    /**
     * Ends the flow at once with the outcome BillingStore holds for it: the product already owned,
     * else the failure set, else the purchase set (owned from then on, replacing the old
     * subscription it names), else cancelled by the user.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The library returns as soon as the purchase screen is launched and reports the outcome
        // later through the PurchasesUpdatedListener; here the listener has already run when this
        // returns.
        BillingFlowParams.ProductDetailsParams product = params.productDetailsParamsList.get(0);
        BillingFlowParams.SubscriptionUpdateParams update = params.subscriptionUpdateParams;
        BillingStore.lastOfferToken = product.offerToken;
        BillingStore.lastOldPurchaseToken = update == null ? null : update.oldPurchaseToken;
        BillingStore.lastReplacementMode = update == null ? 0 : update.replacementMode;
        List<Purchase> owned = BillingStore.owned(product.productDetails.getProductType());
        Purchase bought = BillingStore.nextPurchase;
        BillingResult result = BillingStore.nextFlowResult;
        BillingStore.nextPurchase = null;
        BillingStore.nextFlowResult = null;
        if (update == null && BillingStore.owns(owned, product.productDetails.getProductId())) {
            result = new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED, "Item already owned");
        } else if (result == null) {
            result = bought == null
                    ? new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled")
                    : new BillingResult(BillingResponseCode.OK, "");
        }
        List<Purchase> purchases = null;
        if (result.getResponseCode() == BillingResponseCode.OK && bought != null) {
            if (update != null) {
                owned.remove(BillingStore.find(update.oldPurchaseToken));
            }
            owned.add(bought);
            purchases = Collections.singletonList(bought);
        }
        purchasesUpdatedListener.onPurchasesUpdated(result, purchases);
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        Purchase purchase = BillingStore.find(params.purchaseToken);
        if (purchase != null) {
            purchase.acknowledged = true;
        }
        listener.onAcknowledgePurchaseResponse(ownedResult(purchase));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        Purchase purchase = BillingStore.find(params.purchaseToken);
        BillingStore.owned(ProductType.INAPP).remove(purchase);
        listener.onConsumeResponse(ownedResult(purchase), params.purchaseToken);
    }

    private static BillingResult ownedResult(Purchase purchase) {
        return new BillingResult(purchase == null ? BillingResponseCode.ITEM_NOT_OWNED : BillingResponseCode.OK, "");
    }
}
