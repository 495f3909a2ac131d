// Not part of the Play Billing library: the store behind this project's stand-in BillingClient.
// Tests and the start fill it. Unset, it answers unpaid: setup OK, nothing in the catalogue,
// nothing owned, and every purchase flow cancelled by the user. It signs nothing: a caller hands
// in purchases already signed with its own key.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingStore {
    /** The answer to each startConnection. */
    public static int setupResponseCode = BillingClient.BillingResponseCode.OK;
    public static int connectionAttempts;
    /** Products by product id. */
    public static final Map<String, ProductDetails> catalogue = new HashMap<>();
    private static final List<Purchase> ownedInApp = new ArrayList<>();
    private static final List<Purchase> ownedSubscriptions = new ArrayList<>();
    /** What the next purchase flow buys, or how it fails; read once. */
    public static Purchase nextPurchase;
    public static BillingResult nextFlowResult;
    /** What the last purchase flow asked for. */
    public static String lastOfferToken;
    public static String lastOldPurchaseToken;
    public static int lastReplacementMode;
    static BillingClientStateListener connection;

    public static void reset() {
        setupResponseCode = BillingClient.BillingResponseCode.OK;
        connectionAttempts = 0;
        catalogue.clear();
        ownedInApp.clear();
        ownedSubscriptions.clear();
        nextPurchase = null;
        nextFlowResult = null;
        lastOfferToken = null;
        lastOldPurchaseToken = null;
        lastReplacementMode = 0;
        connection = null;
    }

    public static void add(ProductDetails details) {
        catalogue.put(details.getProductId(), details);
    }

    /** The purchases owned of a product type, which a caller may add to. */
    public static List<Purchase> owned(String productType) {
        return BillingClient.ProductType.SUBS.equals(productType) ? ownedSubscriptions : ownedInApp;
    }

    /** The store drops the connection it has. */
    public static void disconnect() {
        BillingClientStateListener dropped = connection;
        connection = null;
        if (dropped != null) {
            dropped.onBillingServiceDisconnected();
        }
    }

    static boolean owns(List<Purchase> owned, String productId) {
        for (Purchase purchase : owned) {
            if (purchase.getProducts().contains(productId)) {
                return true;
            }
        }
        return false;
    }

    static Purchase find(String purchaseToken) {
        List<Purchase> all = new ArrayList<>(ownedInApp);
        all.addAll(ownedSubscriptions);
        for (Purchase purchase : all) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }
}
