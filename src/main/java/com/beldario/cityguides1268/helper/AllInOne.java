package com.beldario.cityguides1268.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * Opens the store page of the all-in-one city guides app.
 */
public class AllInOne {
    private static final String ALL_IN_ONE_PACKAGE = "com.beldario.cityguides";

    /**
     * No Context is passed, so the application context held by Prefs starts the store.
     */
    public static void openInAppStore(String source) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("source", source);
        FlurryUtil.logEvent("all in one", params);
        Context context = Prefs.getContext();
        try {
            startView(context, "market://details?id=" + ALL_IN_ONE_PACKAGE);
        } catch (ActivityNotFoundException anfe) {
            startView(context, "http://play.google.com/store/apps/details?id=" + ALL_IN_ONE_PACKAGE);
        }
    }

    private static void startView(Context context, String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
