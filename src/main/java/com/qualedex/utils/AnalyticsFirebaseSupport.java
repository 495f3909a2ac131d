/*
 * Static analytics hooks whose tracking methods have empty bodies, so calls have no effect and
 * setFirebaseAutoTracking returns false for any input; only logDebug acts.
 */
package com.qualedex.utils;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AnalyticsFirebaseSupport {
    /**
     * Gates logDebug; it starts true and nothing in this class changes it.
     */
    private static boolean DEBUG_FIREBASE = true;

    public static void initTrackingFirebase(Context context) {

    }

    public static boolean setFirebaseAutoTracking(boolean enabled) {
        return false;
    }

    public static void setFirebaseUserID(String tmpUser) {

    }

    public static void setFirebaseUserTestAB(int groupID){

    }

    public static void trackScreenFirebase(String screenName) {

    }

    public static void trackEventFirebase(String firebaseEventName, String paramString1, String paramString2, String paramString3, String paramString4, String paramString5, String AFKey, int appsFlayerPurchase, BaseMainActivity mActivity) {

    }

    protected static void logDebug(String title, String message) {
        // Writes to the Android debug log under the given title only while DEBUG_FIREBASE is set.
        if(DEBUG_FIREBASE) {
            Log.d(title, message);
        }
    }

    public static void sendBundle(Bundle bundle, String eventName) {

    }
}
