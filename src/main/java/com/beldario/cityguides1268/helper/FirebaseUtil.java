package com.beldario.cityguides1268.helper;

import android.os.Bundle;
import android.util.Log;

/**
 * Analytics events. No analytics service is linked, so events go to the log.
 */
public class FirebaseUtil {
    private static final String TAG = "FirebaseUtil";

    public void logEvent(String eventName, Bundle params) {
        Log.d(TAG, eventName + " " + params);
    }
}
