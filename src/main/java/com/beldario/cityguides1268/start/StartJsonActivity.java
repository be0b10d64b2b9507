/*
 * Fetches the app config on a worker thread, then on the main thread saves the values the app
 * reads into preferences and sets the inherited fields newHash and dbUrl. When the fetch or the
 * parse fails, it sets isBadInternetConnection instead. Either way it then calls copyZimAsync, so
 * the start sequence goes on whether the config arrived or not.
 */
package com.beldario.cityguides1268.start;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.utils.ColorsManager;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;

/**
 * Loads the app config from the content server, saves what the app reads from it, then goes on
 * with the bundled data (copyZimAsync).
 */
public class StartJsonActivity extends StartAssetsActivity {
    private static final String TAG = "StartJsonActivity";
    /**
     * The config for an app lives at CONFIG_URL + appId + ".json". The field is package-private,
     * so other classes in this package can build the same address.
     */
    static final String CONFIG_URL = "http://mt.cityguides.example/files/configs/";

    // Config values saved as they are, under the same key.
    private static final String[] STRING_KEYS = {"start_default_language", "offline_map_name",
            "offline_map_url", "offline_map_file_size_v3", "admob_number_banner",
            "admob_number_banner_guide", "admob_number_native_offline", "banner_big_main_guide"};

    /**
     * The config is fetched off the main thread. When it can't be had, isBadInternetConnection is
     * set and the values saved by an earlier launch stay in use.
     */
    protected void loadMainMenu() {
        // The address is built on the calling thread and is final so that the anonymous task can
        // read it.
        final String url = CONFIG_URL + appId + ".json";
        // doInBackground runs on a pool thread and onPostExecute on the main thread, so
        // saveConfig, the field writes and copyZimAsync all happen on the main thread.
        // THREAD_POOL_EXECUTOR lets this task run beside other AsyncTasks instead of queuing
        // behind them.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                try {
                    // execute() blocks until the answer arrives; an answer that is not successful
                    // falls through and returns null.
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute();
                    if (response.isSuccessful()) {
                        return response.body().string();
                    }
                    Log.d(TAG, "Config answer: " + response.code());
                } catch (IOException e) {
                    Log.d(TAG, "Config not loaded: " + e);
                }
                // null stands for every failure, whether the network failed or the server sent an
                // error code.
                return null;
            }

            @Override
            protected void onPostExecute(String json) {
                // json-simple's JSONValue.parse yields null for text it cannot parse. Valid JSON
                // that is not an object, such as "[]", fails the instanceof test and counts as a
                // failed load too.
                Object config = json == null ? null : JSONValue.parse(json);
                if (config instanceof JSONObject) {
                    saveConfig((JSONObject) config);
                } else {
                    isBadInternetConnection = true;
                }
                // Both branches reach this call, so a missing config never stops the start.
                copyZimAsync();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A key missing from the config leaves the value saved by an earlier launch, because
     * saveString skips null. newHash and dbUrl are the exception: they are set every time and
     * become "" when absent.
     */
    private void saveConfig(JSONObject config) {
        for (String key : STRING_KEYS) {
            saveString(key, config.get(key));
        }
        // These three values are stored per app, under the config key plus "_" + appId, for
        // example "metro_" + appId.
        saveString("db_build_date_server_" + appId, config.get("db_build_date_server"));
        saveString("map_build_date_v3_server_" + appId, config.get("map_build_date_v3_server"));
        saveString("metro_" + appId, config.get("metro"));

        ColorsManager colorsManager = new ColorsManager(this);
        colorsManager.setTitleColor(colorsManager.getColorByArray(config.get("title_color"), 255));

        Object zims = config.get("zims");
        // Each instanceof check means a missing or wrongly typed entry leaves the stored value
        // untouched. The zims array is stored as its JSON text.
        if (zims instanceof JSONArray) {
            Prefs.setZimsMd5ToCheck(((JSONArray) zims).toJSONString(), appId);
        }
        Object paid = config.get("paid_status");
        // json-simple yields Long or Double for numbers; intValue truncates, so 1.0 becomes 1.
        if (paid instanceof Number) {
            Prefs.setPaidAppStatus(((Number) paid).intValue());
        }
        Object dbSize = config.get("db_size_server");
        if (dbSize instanceof Number) {
            // Written straight into the default SharedPreferences as a float. StartInitActivity
            // reads "db_size_server" back with loadFloatPreferences.
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putFloat("db_size_server", ((Number) dbSize).floatValue()).apply();
        }
        // The server may ask for a new DB; a request already saved (settings, main screen) stays.
        Object needUpdate = config.get("is_db_need_update");
        // Only the number 1 writes the flag. A 0, an absent entry or the string "1" leaves it as
        // it is.
        if (needUpdate instanceof Number && ((Number) needUpdate).intValue() == 1) {
            myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
        }
        Object hash = config.get("sqlite_hash");
        // Any type is turned into text through toString. An absent hash becomes "", which
        // checkIsDbUpdateNeed treats as no new hash.
        newHash = hash == null ? "" : hash.toString();
        Object url = config.get("sqlite_url");
        // An empty dbUrl makes checkIsDbUpdateNeed skip the download and open MainActivity.
        dbUrl = url == null ? "" : url.toString();
    }

    /**
     * A non-null value is stored as its toString text, so a Long 3 is stored as "3".
     */
    private void saveString(String key, Object value) {
        if (value != null) {
            myPreferencesManager.saveStringPreferences(key, value.toString());
        }
    }
}
