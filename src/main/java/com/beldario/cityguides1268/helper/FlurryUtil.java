package com.beldario.cityguides1268.helper;

import android.util.Log;

import java.util.Map;

/**
 * Analytics events. No analytics service is linked, so events go to the log.
 */
public class FlurryUtil {
    private static final String TAG = "FlurryUtil";

    public static void logEvent(String eventName, Map<String, String> params) {
        Log.d(TAG, eventName + " " + params);
    }
}
