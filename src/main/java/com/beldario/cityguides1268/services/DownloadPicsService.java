/*
 * An intent service that downloads guide pictures for the current app id to external storage and
 * records success in a per-app preference flag. Each intent checks the flag, then creates the
 * picture directory and a .nomedia file and reads attraction rows from the markers database. It
 * then fetches three batches in order through savePics: 204x204 previews, large attraction images
 * and restaurant images. Each batch lists only pictures whose target file is missing, so a run
 * after a failure fetches just what is left. The preview list stays in smallPics, where
 * getRandomSmallPic can pick from it.
 */
package com.beldario.cityguides1268.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides1268.database.DbManager;
import com.beldario.cityguides1268.database.MapList;
import com.beldario.cityguides1268.database.MarkersTable;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helper.LangHelper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.MarkersHelper;
import com.beldario.cityguides1268.objects.MyPic;
import com.beldario.cityguides1268.objects.Restaurant;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.okhttp.ResponseBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;

import okio.BufferedSink;
import okio.Okio;

public class DownloadPicsService extends IntentService {
    private static final String TAG = "DownloadPicsService";
    /**
     * The app id is appended to this prefix, so each app id keeps its own "all loaded" flag.
     */
    private static final String ALL_PICS_LOADED_PREF = "all_pics_loaded_pref_";

    /**
     * Shared between populateSmallPics, which clears and refills it, and getRandomSmallPic, which
     * reads it.
     */
    private ArrayList<MyPic> smallPics = new ArrayList<>();

    public DownloadPicsService() {
        super("DownloadPicsService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "onHandleIntent");

        if (intent == null) {
            return;
        }

        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        String appId = getAppId();

        if (isPicsLoaded(appId, myPreferencesManager)) {
            Log.d(TAG, "All pics already loaded");
            return;
        }

        File picDir = getPicDirectory(appId);

        // The directory must exist before addNoMediaFile runs, because that method writes its file
        // inside this directory.
        if (!picDir.exists()) {
            picDir.mkdirs();
        }

        addNoMediaFile(appId);

        // This is null when no map of type 4 exists. Both list builders below treat null as no
        // attractions.
        SparseArray<HashMap<String, String>> attractionsData = getAttractionsData(appId, this);

        boolean isSmallPicsDownloaded;
        boolean isRestPicsDownloaded;
        boolean isAttractionPicsDownloaded;

        Log.d(TAG, "Start small download");
        populateSmallPics(attractionsData, appId, picDir);
        isSmallPicsDownloaded = savePics(smallPics);
        Log.d(TAG, "End small download");

        Log.d(TAG, "Start big download");
        ArrayList<MyPic> attractionsPics = getAttractionsPics(picDir, attractionsData);
        isAttractionPicsDownloaded = savePics(attractionsPics);
        Log.d(TAG, "End big download");

        Log.d(TAG, "Start rest download");
        ArrayList<MyPic> restPics = getRestPics(appId, picDir);
        isRestPicsDownloaded = savePics(restPics);
        Log.d(TAG, "End rest download");

        // The flag is set only when all three batches finish without an IOException or an error
        // answer. After any failure the next intent runs the whole pass again.
        if (isSmallPicsDownloaded && isRestPicsDownloaded && isAttractionPicsDownloaded) {
            Log.d(TAG, "All pics downloaded");
            myPreferencesManager.saveBooleanPreferences(ALL_PICS_LOADED_PREF + appId, true);
        }
    }

    public String getAppId() {
        Settings settings = new Settings();
        return settings.getAppId(this);
    }

    /**
     * For app id "42" this gives <external storage>/mobotex/pics/42/, the same directory
     * addNoMediaFile writes into.
     */
    private File getPicDirectory(String appId) {
        File path = Environment.getExternalStorageDirectory();
        return new File(path + "/mobotex" + "/pics" + "/" + appId + "/");
    }

    public boolean isPicsLoaded(String appId, MyPreferencesManager myPreferencesManager) {
        return myPreferencesManager.loadBooleanPreferences(ALL_PICS_LOADED_PREF + appId);
    }

    /**
     * Each large image URL is the icon URL with "icon_" replaced by "600x390_". For example, a URL
     * ending "icon_7.jpg" becomes one ending "600x390_7.jpg". The file is saved as
     * attr_big_<server_id>.jpg.
     */
    private ArrayList<MyPic> getAttractionsPics(File picDir, SparseArray<HashMap<String, String>> attractions) {
        ArrayList<MyPic> attractionPics = new ArrayList<>();

        if (attractions == null) {
            return attractionPics;
        }
        // Lookup by i works because getAttractionsData stores its rows under keys 0 to size-1.
        for (int i = 0; i < attractions.size(); i++) {
            HashMap<String, String> attraction = attractions.get(i);
            String url = attraction.get("icon_url");
            url = url.replace("icon_", "600x390_");
            String serverId = attraction.get("server_id");
            File file = new File(picDir, "attr_big_" + serverId + ".jpg");
            if (!file.exists()) {
                attractionPics.add(new MyPic(url, file));
            }
        }

        return attractionPics;
    }

    /**
     * Rebuilds the preview list. Each missing <server_id>.jpg gets a URL built from the app id and
     * server id.
     */
    public void populateSmallPics(SparseArray<HashMap<String, String>> attractions,
                                  String appId, File picDir) {
        smallPics.clear();
        if (attractions == null) {
            return;
        }

        Log.d(TAG, "Data size: " + attractions.size());

        for (int i = 0; i < attractions.size(); i++) {
            HashMap<String, String> attraction = attractions.get(i);
            String serverId = attraction.get("server_id");
            File file = new File(picDir, serverId + ".jpg");
            if (!file.exists()) {
                String url = "http://mt.cityguides.example/files/jsonsGuidePreview/" + appId + "/pics/" + serverId + "/204x204.jpg";
                smallPics.add(new MyPic(url, file));
            }
        }
    }

    /**
     * Returns a uniformly chosen preview from the current list, or null when the list is empty.
     */
    public MyPic getRandomSmallPic() {
        if (smallPics != null && smallPics.size() > 0) {
            Random rand = new Random();
            int randNum = rand.nextInt(smallPics.size());

            return smallPics.get(randNum);

        } else {
            return null;
        }
    }

    /**
     * Restaurant images are fetched only when the guide database version is 10 or higher. A lower
     * version gives an empty list, which savePics counts as a success. Files are saved as
     * rest_<server_id>.jpg.
     */
    private ArrayList<MyPic> getRestPics(String appId, File picDir) {
        ArrayList<MyPic> restPics = new ArrayList<>();
        MarkersHelper markersHelper = new MarkersHelper(this);
        String dbName = new Settings().getDbFileName(this, appId, TAG);
        int dbVersion = new Helper(this).getDbVersion(dbName);
        if (dbVersion < 10) {
            return restPics;
        }
        List<Restaurant> restaurants = markersHelper.getRestaurants(appId);

        for (Restaurant rest : restaurants) {
            String url = "http://mt.cityguides.example/files/imgfor/" + appId + "/" + rest.getServerId() + ".jpg";
            File file = new File(picDir, "rest_" + rest.getServerId() + ".jpg");
            if (file.exists()) {
                continue;
            }
            restPics.add(new MyPic(url, file));
        }
        return restPics;
    }

    /**
     * Entries with an empty URL or an existing file are skipped, and an empty list returns true.
     * An error answer writes no file and makes the result false. The first IOException stops the
     * rest of the batch and returns false; the picture it cut off is deleted, and files already
     * written stay on disk.
     */
    public boolean savePics(ArrayList<MyPic> pics) {
        OkHttpClient client = new OkHttpClient();
        boolean isAllSaved = true;
        try {
            for (MyPic p : pics) {
                if (!p.url.isEmpty() && !p.file.exists()) {
                    Request request = new Request.Builder()
                            .url(p.url)
                            .build();
                    Response response = client.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        // Closing the body of an error response releases the connection before the
                        // loop moves to the next picture.
                        response.body().close();
                        isAllSaved = false;
                        continue;
                    }
                    // Try-with-resources closes both the response body and the file sink, even
                    // when writeAll fails.
                    try (ResponseBody body = response.body(); BufferedSink sink = Okio.buffer(Okio.sink(p.file))) {
                        sink.writeAll(body.source());
                    } catch (IOException e) {
                        // Removing the partly written file stops the exists() checks on the next
                        // run from treating a truncated picture as done.
                        p.file.delete();
                        throw e;
                    }
                }
            }
        } catch (IOException e) {
            return false;
        }
        return isAllSaved;
    }

    /**
     * Selects the marker rows of the guide map in the current language or English, ordered by id.
     * It returns them with one row per server id, preferring the current language, under keys 0 to
     * n-1. It returns null when no map is found.
     */
    public SparseArray<HashMap<String, String>> getAttractionsData(String appId, Context context) {
        Settings settings = new Settings();
        String dbName = settings.getDbFileName(context, appId, TAG);
        DbManager markersTable = new MarkersTable(context, dbName);
        Helper helper = new Helper(context);
        LangHelper langHelper = new LangHelper(new MyPreferencesManager(this));
        String lang = helper.getLang(langHelper);
        String englishLang = "en";
        String[] columns = new String[]{"icon_url", "server_id", "lang"};

        String mapId = getMapId(dbName);
        if (mapId.isEmpty()) {
            return null;
        }
        SparseArray<HashMap<String, String>> attractions = markersTable.select(columns,
                "map_id=? AND (lang=? OR lang=?)",
                new String[]{mapId, lang, englishLang}, null, null, "id", null);
        // The rows are already held in memory, so the database can be closed before they are
        // merged.
        markersTable.closeDatabase();
        SparseArray<HashMap<String, String>> result = new SparseArray<>();
        HashSet<String> ids = new HashSet<>();

        // Entries in the current language first, then English ones not yet covered
        for (int i = 0; i < attractions.size(); i++) {
            HashMap<String, String> a = attractions.get(i);
            if (a.get("lang").equals(lang)) {
                ids.add(a.get("server_id"));
                result.put(result.size(), a);
            }
        }

        // For example, with lang "de", server 5 present in "de" and "en", and server 6 only in
        // "en": key 0 holds 5/de and key 1 holds 6/en. When lang is "en", every row is already
        // covered in the first loop, so nothing is added twice.
        for (int i = 0; i < attractions.size(); i++) {
            HashMap<String, String> a = attractions.get(i);
            if (!ids.contains(a.get("server_id"))) {
                result.put(result.size(), a);
            }
        }

        return result;
    }

    /**
     * Returns the map_id of the first map row with type_id 4, or an empty string when there is
     * none.
     */
    private String getMapId(String dbName) {
        MapList mapList = new MapList(this, dbName);
        SparseArray<HashMap<String, String>> maps = mapList.select(
                new String[]{"map_id"}, "type_id=?", new String[]{"4"}
        );
        mapList.closeDatabase();
        return maps.size() > 0 ? maps.get(0).get("map_id") : "";
    }

    /**
     * Writes a zero-byte .nomedia file so the Android media scanner skips these pictures. A write
     * failure is only logged and does not stop the downloads.
     */
    private void addNoMediaFile(String appId) {
        Log.d(TAG, "addNoMediaFile");
        File nomedia = new File(Environment.getExternalStorageDirectory() + "/mobotex" + "/pics" + "/" + appId + "/.nomedia");

        if (!nomedia.exists()) {
            Log.d(TAG, "Nomedia file NOT exist");
            try {
                FileOutputStream os = new FileOutputStream(nomedia);
                byte[] data = new byte[0];
                os.write(data);
                os.flush();
                os.close();
            } catch (IOException e) {
                Log.e(TAG, "File write failed: " + e.toString());
            }
        }
    }
}
