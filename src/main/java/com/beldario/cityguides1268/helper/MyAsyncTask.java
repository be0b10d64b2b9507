package com.beldario.cityguides1268.helper;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches JSON from the URL given to execute. onSuccess gets the parsed JSON; a network error, a
 * non-200 answer or a body that is not JSON gives onError. Both run on the main thread.
 */
public abstract class MyAsyncTask extends AsyncTask<String, Void, JsonElement> {
    private static final String TAG = "MyAsyncTask";

    @Override
    protected JsonElement doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8");
            try {
                return new JsonParser().parse(reader);
            } finally {
                reader.close();
            }
        } catch (IOException | JsonParseException e) {
            Log.d(TAG, "Loading error: " + e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(JsonElement result) {
        if (result == null || result.isJsonNull()) {
            onError();
        } else {
            onSuccess(result);
        }
    }

    public abstract void onSuccess(JsonElement result);

    public abstract void onError();
}
