/*
 * Wraps the app's default SharedPreferences in typed load and save calls keyed by plain strings.
 * Callers such as LangHelper pass their own key names.
 */
package com.beldario.cityguides1268.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the default shared preferences. A missing key gives "", 0, 0f or false.
 */
public class MyPreferencesManager {
    private SharedPreferences preferences;

    public MyPreferencesManager(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String loadStringPreferences(String key) {
        return preferences.getString(key, "");
    }

    public boolean loadBooleanPreferences(String key) {
        return preferences.getBoolean(key, false);
    }

    public int loadIntPreferences(String key) {
        return preferences.getInt(key, 0);
    }

    public float loadFloatPreferences(String key) {
        return preferences.getFloat(key, 0f);
    }

    public void saveStringPreferences(String key, String value) {
        // apply writes to memory at once and to disk in the background. A load right after a save
        // therefore already sees the new value, and a failed disk write is not reported.
        preferences.edit().putString(key, value).apply();
    }

    public void saveIntPreferences(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public void saveBooleanPreferences(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
