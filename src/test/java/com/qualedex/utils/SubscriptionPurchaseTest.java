/*
 * Checks buying subscription offers by the ids the product-data answer listed, after
 * startBillingAndLoadProducts. The flow gets the chosen offer's token. A first subscription is
 * bought without an old token and acknowledged, and a second replaces the acknowledged first at
 * full price. An owned but unacknowledged subscription stops the purchase before the flow starts.
 * Answers always name the product, vip, not the offer id bought.
 */
package com.qualedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SubscriptionPurchaseTest extends GameEngine {
    /**
     * The replacement test expects this list to hold only the new purchase afterwards.
     */
    private final List<Purchase> owned = BillingStore.owned(BillingClient.ProductType.SUBS);

    @Before
    public void loadProducts() throws Exception {
        startBillingAndLoadProducts();
    }

    @Test
    public void newSubscriptionIsBoughtWithTheOffersTokenAndAcknowledged() throws Exception {
        Purchase vip = signed("vip", "t-vip", Purchase.PurchaseState.PURCHASED);
        BillingStore.nextPurchase = vip;
        UtilActivity.purchase("intro");
        assertEquals(Arrays.asList(0, 0, "vip", vip.getOriginalJson()), next());
        // The flow got intro's token and no old purchase, since nothing was owned yet.
        assertEquals("tok-intro", BillingStore.lastOfferToken);
        assertNull(BillingStore.lastOldPurchaseToken);
        assertTrue(vip.isAcknowledged());
    }

    @Test
    public void acknowledgedSubscriptionIsReplacedAtFullPrice() throws Exception {
        BillingStore.nextPurchase = signed("vip", "t-old", Purchase.PurchaseState.PURCHASED);
        UtilActivity.purchase("intro");
        // Makes t-old an owned, acknowledged subscription; its answer is read and discarded.
        next();
        Purchase yearly = signed("vip", "t-new", Purchase.PurchaseState.PURCHASED);
        BillingStore.nextPurchase = yearly;
        UtilActivity.purchase("yearly");
        assertEquals(Arrays.asList(0, 0, "vip", yearly.getOriginalJson()), next());
        assertEquals("tok-yearly", BillingStore.lastOfferToken);
        assertEquals("t-old", BillingStore.lastOldPurchaseToken);
        // The replacement passes the old token with CHARGE_FULL_PRICE (5); the store then swaps
        // t-old for t-new in the owned list.
        assertEquals(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.CHARGE_FULL_PRICE, BillingStore.lastReplacementMode);
        assertEquals(Collections.singletonList(yearly), owned);
    }

    @Test
    public void unacknowledgedSubscriptionStopsThePurchase() throws Exception {
        Purchase vip = signed("vip", "t-vip", Purchase.PurchaseState.PURCHASED);
        // Owned but never acknowledged, because it is added directly instead of through the flow.
        owned.add(vip);
        UtilActivity.purchase("yearly");
        assertEquals(Arrays.asList(0, 1, "Purchase not isAcknowledged in checkIfActiveSubscription for bundle: vip",
                vip.getOriginalJson()), next());
        // Null shows launchBillingFlow was never called in this test.
        assertNull(BillingStore.lastOfferToken);
    }
}
