/*
 * Prints, rather than asserts, the answers from one startup: the product-data answer, then every
 * restore answer until none comes within 1000, which leaves nothing for noMoreResponses to find.
 */
package com.qualedex.utils;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.List;

/**
 * Starts the program once, as the native engine would: launches BaseMainActivity, starts billing,
 * asks for product data and restores purchases (the store owns "no_ads"), printing each response
 * the engine receives. Not part of the default test run: mvn -B test -Dtest=Start
 */
public class Start extends GameEngine {
    @Test
    public void start() throws Exception {
        // no_ads is owned before billing starts, so the restore has a purchase to send back.
        BillingStore.owned(BillingClient.ProductType.INAPP).add(signed("no_ads", "token-no-ads", Purchase.PurchaseState.PURCHASED));
        startBilling();
        UtilActivity.requestProductData();
        System.out.println("product data: " + next());
        UtilActivity.restorePurchases();
        for (List<Object> response; (response = ShadowUtilActivity.nextResponse(1000)) != null; ) {
            System.out.println("restore: " + response);
        }
    }
}
