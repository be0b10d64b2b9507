/*
 * Decides whether the offline-map purchase prompt applies and whether access is denied, from
 * preferences read through MyPreferencesManager. isAccessDenied combines isNeedShowBuyAlert with
 * either the show counter that addCounter increments or a marker file on external storage that
 * saveBlockingFile creates; the counter key and marker path are shared between methods, so each
 * pair must change together.
 */
package com.beldario.cityguides1268.billing;

import android.content.Context;
import android.os.Environment;

import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.helper.Settings;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

public class AccessHelper {

    /**
     * Compared against Prefs.getPaidAppStatus(); only FREE is checked in this class.
     */
    public static int PAID = 1;
    public static int FREE = 0;


    public boolean isNeedShowBuyAlert(MyPreferencesManager myPreferencesManager) {
        int isOfflineMapAvailable = myPreferencesManager.loadIntPreferences("offline_map_access");
        int paidAppStatus = Prefs.getPaidAppStatus(); // 1 - PAID

        String defaultCountry = myPreferencesManager.loadStringPreferences("start_default_language");
        String currentCountry = Locale.getDefault().getLanguage();

        // Checks run in order and the first match wins: stored ownership, then same language, then
        // free status, then an empty default. Example: access 0, default "en", device "de", status
        // 1 gives true.
        if(isOfflineMapAvailable == 1) {
            return false;
        }

        if (currentCountry.equals(defaultCountry)) {
            return false;
        }

        if (paidAppStatus == FREE) {
            return false;
        } else {
            if (defaultCountry.equals("")) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Each call adds one and saves it under the key isAccessDenied reads.
     */
    public int addCounter(MyPreferencesManager myPreferencesManager) {
        int counter = myPreferencesManager.loadIntPreferences("offline_map_show_calculate_counter");
        counter += 1;
        myPreferencesManager.saveIntPreferences("offline_map_show_calculate_counter", counter);
        return counter;
    }

    public boolean isAccessDenied(Context context, MyPreferencesManager myPreferencesManager) {
        boolean isNeedShow = isNeedShowBuyAlert(myPreferencesManager);
        boolean isBlocked = isAccessBlockThroughFile(context);
        if (isNeedShow) {
            int k = myPreferencesManager.loadIntPreferences("offline_map_show_calculate_counter");
            // Denial needs the prompt to apply and then either five or more counted shows or the
            // marker file; e.g. counter 4 with no file still allows access.
            if (k >= 5 || isBlocked) {
                return true;
            }
        }
        return false;
    }

    public void saveBlockingFile(Context context) {
        String appId = new Settings().getAppId(context);
        String pathToMobotexFolder = Environment.getExternalStorageDirectory() + "/mobotex";
        // Same path as isAccessBlockThroughFile builds; the two must stay identical.
        String fullPath = pathToMobotexFolder + "/alert_" + appId;
        File file = new File(fullPath);
        try {
            FileUtils.writeStringToFile(file, "");
        } catch (IOException e) {
        }
    }

    public boolean isAccessBlockThroughFile(Context context) {
        String appId = new Settings().getAppId(context);
        // With no app id there is no marker name, so access is never blocked this way.
        if (appId.isEmpty()) {
            return false;
        }
        String pathToMobotexFolder = Environment.getExternalStorageDirectory() + "/mobotex";
        String fullPath = pathToMobotexFolder + "/alert_" + appId;
        File file = new File(fullPath);
        return file.exists();
    }
}
