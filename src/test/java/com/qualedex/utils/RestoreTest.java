/*
 * Checks restore answers: type 1 with two codes, one answer per listed non-consumable and
 * subscription, then a closing answer. Owned purchases with a valid signature answer 200 with
 * their JSON, and products not owned answer 201; pending or badly signed purchases count as not
 * owned. The closing answer differs when nothing was restored and no subscription is listed.
 */
package com.qualedex.utils;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;

import org.junit.Test;

import java.util.Arrays;

public class RestoreTest extends GameEngine {
    @Test
    public void restoreSendsNonConsumablesThenSubscriptions() throws Exception {
        Purchase noAds = signed("no_ads", "t-no-ads", Purchase.PurchaseState.PURCHASED);
        Purchase vip = signed("vip", "t-vip", Purchase.PurchaseState.PURCHASED);
        BillingStore.owned(BillingClient.ProductType.INAPP).add(noAds);
        BillingStore.owned(BillingClient.ProductType.SUBS).add(vip);
        startBilling();
        UtilActivity.restorePurchases();
        // coins, a consumable, gets no answer; the non-consumables come in list order, all with
        // 203 as the second code.
        assertEquals(Arrays.asList(1, 200, 203, "no_ads", noAds.getOriginalJson()), next());
        assertEquals(Arrays.asList(1, 201, 203, "level_pack", ""), next());
        // The subscription side: in-app code 0, subscription code 200 and vip's JSON.
        assertEquals(Arrays.asList(1, 0, 200, "vip", vip.getOriginalJson()), next());
        // Closing answer: both codes 0 and empty strings.
        assertEquals(Arrays.asList(1, 0, 0, "", ""), next());
    }

    @Test
    public void pendingOrBadlySignedPurchasesAreNotRestored() throws Exception {
        String json = json("level_pack", "t-level-pack", Purchase.PurchaseState.PURCHASED);
        BillingStore.owned(BillingClient.ProductType.INAPP).add(new Purchase(json, sign(json + " ")));
        BillingStore.owned(BillingClient.ProductType.INAPP).add(signed("no_ads", "t-no-ads", Purchase.PurchaseState.PENDING));
        // Lists no consumables and no subscriptions, so only the two non-consumables are restored.
        UtilActivity.initBilling(publicKey(), new String[0], new String[]{"no_ads", "level_pack"}, new String[0]);
        UtilActivity.restorePurchases();
        // The pending no_ads and the badly signed level_pack both answer 201, as if not owned.
        assertEquals(Arrays.asList(1, 201, 203, "no_ads", ""), next());
        assertEquals(Arrays.asList(1, 201, 203, "level_pack", ""), next());
        // With nothing restored and no subscription listed, the closing answer is 202 with a
        // message instead of 0, 0.
        assertEquals(Arrays.asList(1, 202, 203, "Restore purchase item not found", ""), next());
    }
}
