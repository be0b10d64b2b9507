package com.beldario.cityguides1268.helper;

import android.util.Log;

public class GDPR {
    private static final String TAG = "GDPR";
    public static final String IS_USE_ANALYTICS_PREF = "is_use_analytics";

    /**
     * Stores whether analytics may be used, from the consent status kept in Prefs.
     */
    public static void saveIsUseAnalyticsStatus() {
        boolean isUse = Prefs.isCanSendAnalytics();
        new MyPreferencesManager(Prefs.getContext()).saveBooleanPreferences(IS_USE_ANALYTICS_PREF, isUse);
        Log.d(TAG, "isUseAnalytics = " + isUse);
    }
}
