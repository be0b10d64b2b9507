package com.beldario.cityguides1268.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Static access to the default shared preferences. CityGuideApp gives it the application context.
 */
public class Prefs {
    private static final String PAID_APP_STATUS = "paid_app_status";
    private static final String ZIMS_MD5_TO_CHECK = "zims_md5_to_check_";
    private static final String ZIMS_MD5_CHECKED = "zims_md5_checked_";
    private static final String TAILOR_ADS = "tailor_ads";
    private static final String ANALYTICS_CONSENT_STATUS = "analytics_consent_status";

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    static Context getContext() {
        return context;
    }

    private static SharedPreferences get() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * 0 - free, 1 - paid, as the app config gives it.
     */
    public static int getPaidAppStatus() {
        return get().getInt(PAID_APP_STATUS, 0);
    }

    public static void setPaidAppStatus(int status) {
        get().edit().putInt(PAID_APP_STATUS, status).apply();
    }

    /**
     * The zim list of the app config: a JSON array of {lang, md5, menu}. "" when none is saved.
     */
    public static String getZimsMd5ToCheck(String appId) {
        return get().getString(ZIMS_MD5_TO_CHECK + appId, "");
    }

    public static void setZimsMd5ToCheck(String json, String appId) {
        get().edit().putString(ZIMS_MD5_TO_CHECK + appId, json).apply();
    }

    public static void setZimsMd5Checked(String json, String appId) {
        get().edit().putString(ZIMS_MD5_CHECKED + appId, json).apply();
    }

    /**
     * Personalized ads only after the user agreed to them.
     */
    public static boolean isTailorAds() {
        return get().getBoolean(TAILOR_ADS, false);
    }

    public static void setTailorAds(boolean isTailorAds) {
        get().edit().putBoolean(TAILOR_ADS, isTailorAds).apply();
    }

    /**
     * Status 1 - agreed, 2 - refused, 0 - not asked yet. Only an agreement allows analytics.
     */
    public static boolean isCanSendAnalytics() {
        return get().getInt(ANALYTICS_CONSENT_STATUS, 0) == 1;
    }

    public static void setAnalyticsConsentStatus(int status) {
        get().edit().putInt(ANALYTICS_CONSENT_STATUS, status).apply();
    }
}
