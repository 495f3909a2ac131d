// Stand-in for the game's native engine, which is not part of this project: a Robolectric shadow
// of UtilActivity's native methods. It records each response that the Java side sends to the
// engine, as a list (type, code, values…; product data as one list), and logs it.
package com.qualedex.utils;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UtilActivity.class)
public class ShadowUtilActivity extends ShadowActivity {
    private static final LinkedBlockingQueue<List<Object>> responses = new LinkedBlockingQueue<>();

    /** The next response the engine received, waiting up to the given time for it; null if none came. */
    public static List<Object> nextResponse(long millis) throws InterruptedException {
        return responses.poll(millis, TimeUnit.MILLISECONDS);
    }

    public static void clearResponses() {
        responses.clear();
    }

    private static void receive(Object... response) {
        List<Object> list = Arrays.asList(response);
        Log.i("NativeEngine", "response " + list);
        responses.add(list);
    }

    @Implementation
    protected static void nativeRequestDataResponse(int type, int code, Object[] data) {
        receive(type, code, Arrays.asList(data));
    }

    @Implementation
    protected static void nativeBillingPurchaseResponse(int type, int code, String productId, String json) {
        receive(type, code, productId, json);
    }

    @Implementation
    protected static void nativeBillingRestoreResponse(int type, int inAppCode, int subscriptionCode, String productId, String json) {
        receive(type, inAppCode, subscriptionCode, productId, json);
    }
}
