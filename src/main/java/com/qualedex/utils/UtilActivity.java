/*
 * Runs a native game inside an Android activity. The library loads once per process, and onCreate
 * builds an OpenGL ES 2.0 surface whose renderer hands surface creation, size changes and every
 * frame to native code; pause and resume are passed on to that surface. All state the engine
 * relies on is static: onCreate sets _instance and _glView, and initBilling sets _billing and the
 * three id lists. So onCreate must run before any entry point, and initBilling before
 * requestProductData, purchase or restorePurchases. The three lists answer isConsumable,
 * isNotConsumable and isSubscription by exact string match.
 */
package com.qualedex.utils;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Arrays;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Hosts the native engine: its OpenGL thread, the product ids it sells, and the bridge between
 * the engine and MyBillingImpl. The engine calls the static entry points from its GL thread; each
 * is handed on to MyBillingImpl on the UI thread, and MyBillingImpl answers through the
 * sendNativeResponse…OnOpenGLThread methods, which queue the native call on the GL thread.
 */
public class UtilActivity extends Activity {
    static {
        // Runs when the class is first loaded, before any native method below can be bound; if the
        // library is missing, the class cannot be initialized.
        System.loadLibrary("game");
    }

    /**
     * The last activity created; the static entry points use it to reach the UI thread and the id
     * lists, so calling them before onCreate throws a NullPointerException.
     */
    private static UtilActivity _instance;
    /**
     * Replaced on every onCreate; answers are always queued on the surface created last.
     */
    private static GLSurfaceView _glView;
    /**
     * Null until the UI-thread task in initBilling has run; ProductDataTest reads it directly.
     */
    static MyBillingImpl _billing;

    /**
     * Empty until initBilling runs; the three lists are only ever replaced, never changed in
     * place, so requestProductData always copies the lists from the last initBilling.
     */
    ArrayList<String> _consumableInAppList = new ArrayList<>();
    ArrayList<String> _notConsumableInAppList = new ArrayList<>();
    ArrayList<String> _subscriptionInAppList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        _instance = this;
        _glView = new GLSurfaceView(this);
        // Must come before setRenderer; GLSurfaceView refuses a client version set after the
        // renderer.
        _glView.setEGLContextClientVersion(2);
        _glView.setRenderer(new GLSurfaceView.Renderer() {
            @Override
            public void onSurfaceCreated(GL10 gl, EGLConfig config) {
                // Runs on the GL thread, and again whenever the EGL context is lost and recreated
                // (typically after the device sleeps), so nativeInit can be called more than once.
                nativeInit();
            }

            @Override
            public void onSurfaceChanged(GL10 gl, int width, int height) {
                nativeResize(width, height);
            }

            @Override
            public void onDrawFrame(GL10 gl) {
                // The default continuous render mode calls this once per frame on the GL thread.
                nativeRender();
            }
        });
        setContentView(_glView);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // GLSurfaceView requires this call so its GL thread pauses with the activity; the EGL
        // context may be lost here.
        _glView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        _glView.onResume();
    }

    /**
     * Uses equals, so the match is exact and case-sensitive; false for every id before initBilling
     * runs.
     */
    boolean isConsumable(String productId) {
        return _consumableInAppList.contains(productId);
    }

    boolean isNotConsumable(String productId) {
        return _notConsumableInAppList.contains(productId);
    }

    boolean isSubscription(String productId) {
        return _subscriptionInAppList.contains(productId);
    }

    //region Called by the native engine

    public static void initBilling(String base64Key, String[] consumables, String[] notConsumables, String[] subscriptions) {
        // Called on the UI thread, the task runs at once; otherwise it is posted, and entry points
        // called later are posted behind it, so they see the new lists and the new client.
        _instance.runOnUiThread(() -> {
            // Each array must be non-null, since Arrays.asList of a null array throws; an empty
            // array gives an empty list, as in RestoreTest.
            _instance._consumableInAppList = new ArrayList<>(Arrays.asList(consumables));
            _instance._notConsumableInAppList = new ArrayList<>(Arrays.asList(notConsumables));
            _instance._subscriptionInAppList = new ArrayList<>(Arrays.asList(subscriptions));
            _billing = new MyBillingImpl(_instance, base64Key);
        });
    }

    /** Asks for every listed id: consumables and non-consumables as in-app products, then subscriptions. */
    public static void requestProductData() {
        _instance.runOnUiThread(() -> {
            // Copies the consumable list so the non-consumable ids can be appended without
            // changing it; consumables come first, matching the order in ProductDataTest's
            // expected answer.
            ArrayList<String> inAppIds = new ArrayList<>(_instance._consumableInAppList);
            inAppIds.addAll(_instance._notConsumableInAppList);
            _billing.getProductDetails(inAppIds, _instance._subscriptionInAppList);
        });
    }

    public static void purchase(String productId) {
        // The id is not checked against the lists: "gems" in InAppPurchaseTest still reaches
        // MyBillingImpl and comes back with code 1.
        _instance.runOnUiThread(() -> _billing.launchPurchaseFlow(productId));
    }

    public static void restorePurchases() {
        _instance.runOnUiThread(() -> _billing.queryPurchaseAsync());
    }

    //endregion

    //region Answers to the native engine, on the GL thread

    static void sendNativeResponseRequestDataOnOpenGLThread(int type, int code, Object[] data) {
        // queueEvent runs calls on the GL thread in the order they were queued, so the engine gets
        // answers in the order they were sent. In the tests, purchase answers carry type 0,
        // restore answers 1 and product data 2.
        _glView.queueEvent(() -> nativeRequestDataResponse(type, code, data));
    }

    static void sendNativeResponseBillingPurchaseOnOpenGLThread(int type, int code, String productId, String json) {
        _glView.queueEvent(() -> nativeBillingPurchaseResponse(type, code, productId, json));
    }

    static void sendNativeResponseBillingRestoreOnOpenGLThread(int type, int inAppCode, int subscriptionCode, String productId, String json) {
        // In RestoreTest the two codes vary independently; for example, the in-app answers carry
        // 203 as subscriptionCode, and the closing answer has 0 for both.
        _glView.queueEvent(() -> nativeBillingRestoreResponse(type, inAppCode, subscriptionCode, productId, json));
    }

    //endregion

    private static native void nativeInit();

    private static native void nativeResize(int width, int height);

    private static native void nativeRender();

    /**
     * In ProductDataTest, data on success is flat, four entries per product (id, title,
     * description, price); on failure it is a single message.
     */
    private static native void nativeRequestDataResponse(int type, int code, Object[] data);

    private static native void nativeBillingPurchaseResponse(int type, int code, String productId, String json);

    private static native void nativeBillingRestoreResponse(int type, int inAppCode, int subscriptionCode, String productId, String json);
}
