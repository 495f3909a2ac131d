/*
 * Checks the product-data answer: type 2, code 0, and a flat list of id, title, description and
 * price for each product. In-app ids come first, in list order, then one subscription offer per
 * tag, named by its offer id or, when it has none, its base plan id, and priced at its last phase.
 * With an empty catalogue the answer is code 1 with a single message.
 */
package com.qualedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingStore;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

public class ProductDataTest extends GameEngine {
    @Test
    public void productDataListsInAppProductsThenOneOfferPerTag() throws Exception {
        startBilling();
        UtilActivity.requestProductData();
        assertEquals(Arrays.asList(2, 0, Arrays.asList(
                "coins", "Coins (Game)", "A bag of <b>coins</b>", "$0.99",
                "no_ads", "No ads (Game)", "Removes the ads", "$2.99",
                "level_pack", "Level pack (Game)", "Twenty more levels", "$4.99",
                "yearly", "VIP (Game)", "Every level, no ads", "$39.99",
                "intro", "VIP (Game)", "Every level, no ads", "$3.99")), next());
        for (String id : new String[]{"coins", "no_ads", "level_pack", "yearly", "intro"}) {
            assertTrue(id, UtilActivity._billing.checkProductInCache(id));
        }
        // monthly and weekly share the month tag with intro and are left out of the cache.
        assertFalse(UtilActivity._billing.checkProductInCache("monthly"));
        assertFalse(UtilActivity._billing.checkProductInCache("weekly"));
    }

    @Test
    public void nothingFoundAnswersCode1() throws Exception {
        BillingStore.catalogue.clear();
        startBilling();
        UtilActivity.requestProductData();
        assertEquals(Arrays.asList(2, 1, Collections.singletonList("getProductDetails: 0 DETAILS FOUND.")), next());
    }
}
