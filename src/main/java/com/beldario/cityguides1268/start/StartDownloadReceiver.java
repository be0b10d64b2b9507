/*
 * Waits for the system download manager to finish a database download and decides what happens
 * next. onReceive reacts to ACTION_DOWNLOAD_COMPLETE by querying the download with the id that
 * downloadHelper holds. On success it starts CopyDatabaseService with the old and new hashes and
 * unregisters itself from the activity. On any other status it logs the error and, when the
 * activity is a StartActivity, reports the install error there. The three-argument constructor and
 * both hash setters need to be used before the broadcast arrives, because onReceive and the
 * service read those fields.
 */
package com.beldario.cityguides1268.start;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.util.Log;

import com.beldario.cityguides1268.helper.DownloadHelper;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.MyPreferencesManager;

import java.util.HashMap;
import java.util.Map;

public class StartDownloadReceiver extends BroadcastReceiver {
    final String LOG_TAG = "StartDownloadReceiver";

    Activity activity;

    DownloadHelper downloadHelper;
    MyPreferencesManager myPreferencesManager;

    private String newHash = "";
    private String oldHash = "";

    /**
     * With this constructor, activity, downloadHelper and myPreferencesManager stay null, so the
     * success and error paths need the three-argument one.
     */
    public StartDownloadReceiver() {}

    public StartDownloadReceiver(Activity activity, DownloadHelper downloadHelper, MyPreferencesManager myPreferencesManager) {
        this.downloadHelper = downloadHelper;
        this.myPreferencesManager = myPreferencesManager;
        this.activity = activity;
    }

    public void setNewHash(String newHash) {
        this.newHash = newHash;
    }

    public void setOldHash(String oldHash) {
        this.oldHash = oldHash;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction(); //extract the action from intent

        //проверяем, закончилась ли загрузка
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            sendEvent("start", "db updater", "finish download action is COMPLETE");

            // The query is filtered to a single download id, so moveToFirst is false only when the
            // manager no longer has a row for it.
            Cursor cursor = getCursor();
            if (cursor.moveToFirst()) {
                //проверяем на ошибку
                int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                // Any status other than STATUS_SUCCESSFUL, including pending or paused, goes down
                // the error path.
                if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
                    //если скачалось, запускаем сервис для записи БД
                    Log.d(LOG_TAG, "Все успешно скачали");
                    sendEvent("start", "db updater", "finish download success");
                    // The copy service receives whatever hashes the setters stored; if they were
                    // never called, it gets empty strings.
                    startCopyService();
                    //отключаем BroadcastReceiver после успешной загрузки БД
                    activity.unregisterReceiver(this);
                } else {
                    errorFound(cursor, columnIndex);
                }
            } else {
                sendEvent("start", "db updater", "cursor is null");
            }
            // The cursor is closed on both branches, after the row has been read.
            cursor.close();
        }

        if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
            Log.d(LOG_TAG, "ACTION_NOTIFICATION_CLICKED");
        }
    }

    private Cursor getCursor() {
        DownloadManager.Query query = new DownloadManager.Query();
        // Only the download whose id downloadHelper.getEnqueue(2) returns is queried, so
        // completions of other downloads read that same row.
        long downloadReference = downloadHelper.getEnqueue(2);
        query.setFilterById(downloadReference);

        DownloadManager downloadManager = downloadHelper.getDownloadManager();
        return downloadManager.query(query);
    }

    private void startCopyService() {
        Intent intent = new Intent(activity, CopyDatabaseService.class);
        intent.putExtra("newHash", newHash);
        intent.putExtra("oldHash", oldHash);
        activity.startService(intent);
    }

    //если во время закачки возникли проблемы, сообщаем об ошибке установки БД
    private void errorFound(Cursor cursor, int columnIndex) {
        sendEvent("start", "db updater", "finish download with error");
        sendEventWithDetails(cursor, columnIndex);
        installationDbErrorFound();
    }

    private void installationDbErrorFound() {
        try {
            // The error is forwarded, and the receiver unregistered, only when the activity is a
            // StartActivity; for any other activity the receiver stays registered.
            if (activity instanceof StartActivity) {
                ((StartActivity) activity).installationDbErrorFound("Receiver");
                activity.unregisterReceiver(this);
            }
        } catch (Exception e) {
            // Any exception from forwarding or unregistering is turned into an analytics event
            // instead of being thrown out of onReceive.
            sendEvent("errors", "start download receiver", "installationDbErrorFound");
        }
    }

    private void sendEventWithDetails(Cursor cursor, int columnIndex){
        try {
            // Puts the raw status code next to the device model, and the manufacturer and product
            // run together, inside a single event value.
            String message = "finish download with error=" + cursor.getInt(columnIndex) + ", device name= " + Build.MODEL + "(" + Build.MANUFACTURER + Build.PRODUCT + ")";
            sendEvent("start", "db updater", message);
        } catch (Exception e) {
            sendEvent("errors", "start download receiver", "sendEventWithDetails");
        }
    }

    public void sendEvent(String eventName, String key, String val) {
        // Like StartActivity.sendEvent, a null or empty value is logged as "load".
        val = (val == null || val.isEmpty()) ? "load" : val;
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, val);
        FlurryUtil.logEvent(eventName, params);
    }
}
