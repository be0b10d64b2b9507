package com.beldario.cityguides1268.helpers;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

/**
 * The guide JSON (a JSON array) of a page: saved in the files folder as guide_<pageId>.json,
 * bundled as assets/<lang>/guide_<pageId>.json, served at files/guide/<lang>/<pageId>.json.
 */
public class GuideHelper {

    private static final String TAG = "GuideHelper";
    private static final String GUIDE_URL = "http://mt.cityguides.example/files/guide/";
    private static final String PAGE_ID_PREF = "guide_page_id_";

    private Context context;

    public GuideHelper(Context context) {
        this.context = context;
    }

    /**
     * The page id saved for the language, else "<appId>_<lang>".
     */
    public String getPageIdFromPref(String lang, MyPreferencesManager myPreferencesManager) {
        String pageId = myPreferencesManager.loadStringPreferences(PAGE_ID_PREF + lang);
        return pageId.isEmpty() ? new Settings().getAppId(context) + "_" + lang : pageId;
    }

    /**
     * The saved JSONArray, or null when none is saved or it can't be read.
     */
    public Object getJsonFromFile(String pageId) {
        File file = getFile(pageId);
        if (!file.exists()) return null;
        try {
            return parse(FileUtils.readFileToString(file, "UTF-8"));
        } catch (IOException e) {
            Log.e(TAG, "getJsonFromFile: " + e.getMessage());
            return null;
        }
    }

    /**
     * The bundled JSONArray, or null when there is none for this page and language.
     */
    public Object getJsonFromAsset(String pageId, String lang) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(lang + "/guide_" + pageId + ".json"), "UTF-8")) {
            return parse(reader);
        } catch (IOException e) {
            Log.d(TAG, "No guide asset for " + pageId + " " + lang);
            return null;
        }
    }

    /**
     * Downloads the page (from url, or the content server when url is null) in the background.
     * A JSON array is saved and then listener.updateGuideJsonArray() runs on the main thread;
     * anything else is dropped.
     */
    public void saveJsonFromWeb(String lang, final String pageId, String url, final OnMainListener listener) {
        if (url == null) url = GUIDE_URL + lang + "/" + pageId + ".json";
        Request request = new Request.Builder().url(url).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                Log.e(TAG, "Guide download failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Response response) throws IOException {
                String body = response.body().string();
                if (!response.isSuccessful() || parse(new StringReader(body)) == null) {
                    Log.e(TAG, "No guide at " + response.request().urlString());
                    return;
                }
                FileUtils.writeStringToFile(getFile(pageId), body, "UTF-8");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        listener.updateGuideJsonArray();
                    }
                });
            }
        });
    }

    private File getFile(String pageId) {
        return new File(context.getFilesDir(), "guide_" + pageId + ".json");
    }

    private JSONArray parse(String json) {
        return parse(new StringReader(json));
    }

    private JSONArray parse(Reader reader) {
        try {
            Object json = new JSONParser().parse(reader);
            return json instanceof JSONArray ? (JSONArray) json : null;
        } catch (Exception e) {
            return null;
        }
    }
}
