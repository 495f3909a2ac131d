/*
 * Gives each test a fresh store and activity. launch resets the shared BillingStore and the
 * recorded answers, and fills the catalogue with three in-app products and a subscription with
 * four offers. It then creates, starts and resumes BaseMainActivity through Robolectric, so
 * onCreate has set UtilActivity's static state before any test body runs. Tests then call
 * startBilling (or startBillingAndLoadProducts), an entry point, and next once for each answer.
 * Purchases are JSON built by json and signed with the class's RSA key, whose public half
 * startBilling hands to initBilling. noMoreResponses then fails any test that leaves an answer
 * unread.
 */
package com.qualedex.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/**
 * Plays the native engine's part for the tests and the start: launches BaseMainActivity with a
 * store that sells a few products, calls UtilActivity's entry points as the engine does, reads
 * what the engine stand-in received, and signs purchases with a key pair of its own.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameEngine {
    /**
     * Created once when the class loads and shared by every test, so each signed purchase verifies
     * against the key startBilling passes.
     */
    private static final KeyPair KEYS = newKeyPair();

    @Before
    public void launch() {
        // Both resets must come first: BillingStore and the recorded answers are static and would
        // otherwise carry products, purchases and answers over from the previous test.
        BillingStore.reset();
        ShadowUtilActivity.clearResponses();
        BillingStore.add(new ProductDetails("coins", "Coins (Game)", "A bag of <b>coins</b>", "$0.99"));
        BillingStore.add(new ProductDetails("no_ads", "No ads (Game)", "Removes the ads", "$2.99"));
        BillingStore.add(new ProductDetails("level_pack", "Level pack (Game)", "Twenty more levels", "$4.99"));
        // Three offers are tagged month (monthly, intro, weekly) and one is tagged year;
        // ProductDataTest expects one entry per tag, yearly and intro, with intro priced at its
        // last phase, $3.99.
        BillingStore.add(new ProductDetails("vip", "VIP (Game)", "Every level, no ads",
                offer("monthly", null, "tok-monthly", "month", "$4.99"),
                offer("yearly", null, "tok-yearly", "year", "$39.99"),
                offer("monthly", "intro", "tok-intro", "month", "$0.99", "$3.99"),
                offer("weekly", null, "tok-weekly", "month", "$1.49")));
        // setup() drives create, start and resume, so UtilActivity._instance and the GL view exist
        // before the test body runs.
        Robolectric.buildActivity(BaseMainActivity.class).setup();
    }

    @After
    public void noMoreResponses() throws InterruptedException {
        // A short wait, since no answer is expected here; any answer that next did not take fails
        // the test.
        assertNull("unexpected response", ShadowUtilActivity.nextResponse(200));
    }

    static void startBilling() {
        // Lists coins as the only consumable, no_ads and level_pack as non-consumables and vip as
        // the subscription, with the public key that matches sign.
        UtilActivity.initBilling(publicKey(), new String[]{"coins"}, new String[]{"no_ads", "level_pack"}, new String[]{"vip"});
    }

    static void startBillingAndLoadProducts() throws InterruptedException {
        startBilling();
        UtilActivity.requestProductData();
        // Takes the product-data answer so the test body starts with nothing pending; otherwise
        // noMoreResponses would fail.
        next();
    }

    static String publicKey() {
        // The X.509-encoded RSA public key in standard Base64, the form handed to initBilling.
        return Base64.getEncoder().encodeToString(KEYS.getPublic().getEncoded());
    }

    static List<Object> next() throws InterruptedException {
        // Waits far longer than the 200 used in noMoreResponses, since an answer is expected here;
        // a null means none came, and the test fails.
        List<Object> response = ShadowUtilActivity.nextResponse(5000);
        assertNotNull("no response", response);
        return response;
    }

    static String json(String productId, String token, int state) {
        // Built by concatenation, so productId and token must contain no quotes or backslashes;
        // ("coins", "t-coins", 0) gives
        // {"orderId":"GPA.t-coins","productIds":["coins"],"purchaseToken":"t-coins","purchaseState":0}.
        return "{\"orderId\":\"GPA." + token + "\",\"productIds\":[\"" + productId + "\"],\"purchaseToken\":\""
                + token + "\",\"purchaseState\":" + state + "}";
    }

    /** A purchase of the product, signed with this engine's key. */
    static Purchase signed(String productId, String token, int state) throws Exception {
        String json = json(productId, token, state);
        return new Purchase(json, sign(json));
    }

    static String sign(String text) throws Exception {
        // SHA1withRSA over the UTF-8 bytes: any later change to the text, such as the space
        // appended in the bad-signature tests, makes verification fail.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(KEYS.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signer.sign());
    }

    private static SubscriptionOfferDetails offer(String basePlanId, String offerId, String token, String tag, String... prices) {
        PricingPhase[] phases = new PricingPhase[prices.length];
        for (int i = 0; i < prices.length; i++) {
            // Every phase gets the period P1M whatever the tag, and the prices keep the order
            // given.
            phases[i] = new PricingPhase(prices[i], "P1M");
        }
        return new SubscriptionOfferDetails(basePlanId, offerId, token, Collections.singletonList(tag), phases);
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            return generator.generateKeyPair();
        } catch (Exception e) {
            // Every Java platform must provide an RSA generator for 2048-bit keys; the wrap only
            // turns the checked exception into an unchecked one for the static field initializer.
            throw new IllegalStateException(e);
        }
    }
}
