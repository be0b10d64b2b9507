package com.beldario.cityguides1268.weather;

import android.util.Log;

import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

/**
 * Fetches the city's forecast ({"list":[{"dt":..,"main":{"temp":..}}]}, °C) into "weather_data".
 * Blocking: call it off the main thread.
 */
public class WeatherHelper {

    private static final String TAG = "WeatherHelper";
    private static final String WEATHER_URL = "http://mt.cityguides.example/files/weather/1268.json";

    /**
     * A failed fetch, or one that is not a forecast, keeps the stored forecast.
     */
    public void updateWeather(MyPreferencesManager myPreferencesManager) {
        try {
            Response response = new OkHttpClient().newCall(new Request.Builder().url(WEATHER_URL).build()).execute();
            String body = response.body().string();
            if (response.isSuccessful() && new JsonParser().parse(body).getAsJsonObject().getAsJsonArray("list") != null) {
                myPreferencesManager.saveStringPreferences("weather_data", body);
            } else {
                Log.e(TAG, "No forecast: " + response.code());
            }
        } catch (Exception e) {
            Log.e(TAG, "updateWeather: " + e.getMessage());
        }
    }
}
