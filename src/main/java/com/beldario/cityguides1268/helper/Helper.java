/*
 * Groups small context-bound utilities: a connectivity check, language lookup, dp-to-pixel
 * conversion and reading a DB's stored version. getLang asks LangHelper first and falls back to
 * getLangWithoutZZ when the saved value is empty. getDbVersion opens a VersionTable only to read
 * from it, and closes it whatever it found.
 */
package com.beldario.cityguides1268.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import com.beldario.cityguides1268.database.DbManager;
import com.beldario.cityguides1268.database.VersionTable;

import java.util.HashMap;
import java.util.Locale;

public class Helper {
    private static final String TAG = "Helper";
    private Context context;

    public Helper(Context context) {
        this.context = context;
    }

    public boolean isInternetAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null NetworkInfo means no active network and counts as offline. A network that exists
        // but is not yet connected also gives false.
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * The language code of the current locale without its region, e.g. "en" for en_US.
     */
    public String getLangWithoutZZ() {
        return Locale.getDefault().getLanguage();
    }

    public float dipToPixel(int dp) {
        // The value is scaled by the display density and not rounded. For example, 16 dp on a
        // density of 2.0 gives 32.0 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * The "sqlite" value of the version table, or 0 when the table or value is missing.
     */
    public int getDbVersion(String dbFileName) {
        int version = 0;
        DbManager versionTable = new VersionTable(context, dbFileName);
        // The existence check comes first, so a file without the table keeps the version at 0.
        if (versionTable.isTableExistsWithoutCreating()) {
            SparseArray<HashMap<String, String>> ret = versionTable.select(new String[]{"sqlite"});
            if (ret != null && ret.size() != 0) {
                try {
                    // Only the first row is read. A value that is not a number is logged and
                    // leaves 0.
                    version = Integer.parseInt(ret.get(0).get("sqlite"));
                } catch (NumberFormatException e) {
                    Log.d(TAG, "Wrong db version");
                }
            }
        }
        // The close runs on every path, including when the table was missing.
        versionTable.closeDatabase();
        return version;
    }

    /**
     * The language chosen in the settings, else the system one.
     */
    public String getLang(LangHelper langHelper) {
        String lang = langHelper.getUserLang();
        return lang.isEmpty() ? getLangWithoutZZ() : lang;
    }
}
