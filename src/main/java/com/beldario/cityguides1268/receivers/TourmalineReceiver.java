/*
 * A broadcast receiver whose onReceive does nothing when a broadcast arrives. The class also keeps
 * a JSON array, which initJson builds from a string stored in preferences.
 */
package com.beldario.cityguides1268.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.beldario.cityguides1268.activities.TLMainActivity;
import com.beldario.cityguides1268.helper.MyPreferencesManager;

public class TourmalineReceiver extends BroadcastReceiver {

	/**
	 * Set only by initJson. After that call it holds an array, even when nothing was stored.
	 */
	private JsonArray jsonArray = null;
	private static String TAG = "TourmalineReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
	}

	/**
	 * Reads the preference saved under TLMainActivity.PATH_PREF and parses it as JSON into
	 * jsonArray.
	 */
	private void initJson(MyPreferencesManager myPreferencesManager) {
		String json = myPreferencesManager.loadStringPreferences(TLMainActivity.PATH_PREF);
		// A missing or empty preference gives an empty array, so the parser never receives a blank
		// string.
		if (json == null || json.isEmpty()) {
			jsonArray = new JsonArray();
			return;
		}
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse(json);
		if (element != null) {
			jsonArray = element.getAsJsonArray();
		} else {
			jsonArray = new JsonArray();
		}
	}
}
