/*
 * Checks what the engine is told after buying one-time products, once startBillingAndLoadProducts
 * has cached the catalogue. A consumed consumable leaves nothing owned, while a non-consumable
 * stays owned and is acknowledged. Pending, cancelled, badly signed, already owned, unknown and
 * failed purchases each answer type 0 with a code of their own. Each test sets
 * BillingStore.nextPurchase or nextFlowResult before calling purchase, then reads one answer of
 * the form [type, code, product id or message, purchase JSON].
 */
package com.qualedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class InAppPurchaseTest extends GameEngine {
    /**
     * Adding to this list makes the store own the purchase, as the already-owned case relies on.
     */
    private final List<Purchase> owned = BillingStore.owned(BillingClient.ProductType.INAPP);

    @Before
    public void loadProducts() throws Exception {
        startBillingAndLoadProducts();
    }

    @Test
    public void consumableIsConsumedAndNonConsumableAcknowledged() throws Exception {
        Purchase coins = signed("coins", "t-coins", Purchase.PurchaseState.PURCHASED);
        BillingStore.nextPurchase = coins;
        UtilActivity.purchase("coins");
        // Code 0 with the JSON, and nothing owned afterwards: the consumable was consumed.
        assertEquals(Arrays.asList(0, 0, "coins", coins.getOriginalJson()), next());
        assertTrue(owned.isEmpty());

        Purchase noAds = signed("no_ads", "t-no-ads", Purchase.PurchaseState.PURCHASED);
        BillingStore.nextPurchase = noAds;
        UtilActivity.purchase("no_ads");
        assertEquals(Arrays.asList(0, 0, "no_ads", noAds.getOriginalJson()), next());
        assertTrue(noAds.isAcknowledged());
        assertEquals(Collections.singletonList(noAds), owned);
    }

    @Test
    public void pendingPurchaseAnswers103() throws Exception {
        Purchase pending = signed("no_ads", "t-no-ads", Purchase.PurchaseState.PENDING);
        BillingStore.nextPurchase = pending;
        UtilActivity.purchase("no_ads");
        // A pending purchase answers 103 with its JSON and is left unacknowledged.
        assertEquals(Arrays.asList(0, 103, "no_ads", pending.getOriginalJson()), next());
        assertFalse(pending.isAcknowledged());
    }

    @Test
    public void cancelledFlowAnswers2() throws Exception {
        UtilActivity.purchase("coins");
        // No nextPurchase is set, so the flow ends cancelled with the store's USER_CANCELED (1),
        // yet the engine gets code 2 with an empty id and empty JSON.
        assertEquals(Arrays.asList(0, 2, "", ""), next());
    }

    @Test
    public void badSignatureIsRefused() throws Exception {
        String json = json("coins", "t-coins", Purchase.PurchaseState.PURCHASED);
        // The signature covers json plus a space, so it fails to verify against json.
        BillingStore.nextPurchase = new Purchase(json, sign(json + " "));
        UtilActivity.purchase("coins");
        assertEquals(Arrays.asList(0, 1, "handlePurchase invalid signature for bundle: coins", json), next());
        // Still owned, so a refused purchase is not consumed.
        assertEquals(1, owned.size());
    }

    @Test
    public void ownedUnknownAndFailedPurchasesAnswerTheirCodes() throws Exception {
        owned.add(signed("no_ads", "t-no-ads", Purchase.PurchaseState.PURCHASED));
        UtilActivity.purchase("no_ads");
        // With no update, the store answers ITEM_ALREADY_OWNED (7) for an owned product; the
        // engine gets 102.
        assertEquals(Arrays.asList(0, 102, "", ""), next());

        UtilActivity.purchase("gems");
        // gems is in no list and not in the catalogue, so no cached details exist and the flow
        // never starts.
        assertEquals(Arrays.asList(0, 1, "productDetails null for id: gems", ""), next());

        BillingStore.nextFlowResult = new BillingResult(BillingClient.BillingResponseCode.ERROR, "Item unavailable");
        UtilActivity.purchase("level_pack");
        // The store's debug message from a failed flow becomes the answer's text, with code 1.
        assertEquals(Arrays.asList(0, 1, "Item unavailable", ""), next());
    }
}
