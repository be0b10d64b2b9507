package com.beldario.cityguides1268.helper;

import android.content.Context;
import android.util.Log;

/**
 * App id and main DB file name. The file lives in the app's databases folder
 * (context.getDatabasePath(name)).
 */
public class Settings {
    private static final String TAG = "Settings";

    /**
     * The trailing digits of the package name, e.g. "1268".
     */
    public String getAppId(Context context) {
        return context.getPackageName().replaceAll("^.*?(\\d*)$", "$1");
    }

    public String getDbFileName(Context context, String appId, String callerTag) {
        Log.d(TAG, "getDbFileName for " + callerTag);
        return "main_" + appId + ".sqlite";
    }

    public String getDbFileNameIfDbNotExisting(Context context) {
        return getDbFileName(context, getAppId(context), TAG);
    }
}
