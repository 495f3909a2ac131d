/*
 * Checks how billing connects. initBilling makes one connection attempt, and a failed setup is
 * retried on the main looper after a delay that starts at 1000 ms, doubles and stops growing at 15
 * minutes. A lost connection answers the next request with an error and connects again. An answer
 * with code 0 shows the client is connected.
 */
package com.qualedex.utils;

import static org.junit.Assert.assertEquals;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

public class StartAndConnectionTest extends GameEngine {
    @Test
    public void startingBillingConnects() throws Exception {
        startBilling();
        assertEquals(1, BillingStore.connectionAttempts);
        UtilActivity.requestProductData();
        assertEquals(0, next().get(1));
    }

    @Test
    public void failedSetupIsRetriedWithDoublingDelayCappedAt15Minutes() throws Exception {
        BillingStore.setupResponseCode = BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE;
        startBilling();
        long delay = 1000;
        for (int attempts = 1; attempts <= 12; attempts++) {
            assertEquals(attempts, BillingStore.connectionAttempts);
            // Idles one ms short of the delay to show no retry comes early; the next single ms
            // then triggers attempt attempts + 1.
            ShadowLooper.idleMainLooper(delay - 1, TimeUnit.MILLISECONDS);
            assertEquals("retried before " + delay + " ms", attempts, BillingStore.connectionAttempts);
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
            // Delays run 1000, 2000, 4000 … 512000 ms for the first ten attempts; the eleventh
            // doubles to 1,024,000 and is capped at 900,000, as is the twelfth.
            delay = Math.min(delay * 2, 15 * 60 * 1000);
        }
        BillingStore.setupResponseCode = BillingClient.BillingResponseCode.OK;
        ShadowLooper.idleMainLooper(delay, TimeUnit.MILLISECONDS);
        // The loop leaves 13 failed attempts; after the capped 900,000 ms wait, the 14th succeeds.
        assertEquals(14, BillingStore.connectionAttempts);
        UtilActivity.requestProductData();
        assertEquals(0, next().get(1));
    }

    @Test
    public void lostConnectionAnswersDisconnectedThenConnectsAgain() throws Exception {
        startBilling();
        BillingStore.disconnect();
        UtilActivity.requestProductData();
        assertEquals(Arrays.asList(2, 1, Collections.singletonList("BillingClient disconnected. Re-initialize")), next());
        // By the time that answer is read, a second connection attempt has been made, so the next
        // request succeeds.
        assertEquals(2, BillingStore.connectionAttempts);
        UtilActivity.requestProductData();
        assertEquals(0, next().get(1));
    }
}
