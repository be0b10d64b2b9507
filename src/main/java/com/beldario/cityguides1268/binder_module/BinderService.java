/*
 * On each start command, reads the app id from Settings and starts a worker thread, because
 * onStartCommand runs on the main thread and the fetch is a blocking OkHttp call. A successful
 * response is streamed into relations<appId>.json under the external mobotex folder. A failed HTTP
 * status leaves any earlier file as it was, and an IOException is only logged. Either way the
 * thread ends by stopping the service with its own start id.
 */
package com.beldario.cityguides1268.binder_module;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.beldario.cityguides1268.helper.Settings;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

/**
 * Downloads the app's map relations (which map holds which places) into
 * <ext>/mobotex/relations<appId>.json on a worker thread, then stops itself.
 */
public class BinderService extends Service {
    private static final String TAG = "BinderService";
    static final String RELATIONS_URL = "http://mt.cityguides.example/files/maps/";

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Read once on the calling thread and captured as final, so the URL and the file name use
        // the same id.
        final String appId = new Settings().getAppId(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/", "relations" + appId + ".json");
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder()
                            .url(RELATIONS_URL + appId + "/relations.json").build()).execute();
                    if (response.isSuccessful()) {
                        file.getParentFile().mkdirs();
                        // The body is streamed to the file rather than held in memory, and it
                        // replaces any earlier copy.
                        BufferedSink sink = Okio.buffer(Okio.sink(file));
                        sink.writeAll(response.body().source());
                        sink.close();
                    }
                    response.body().close();
                } catch (IOException e) {
                    Log.d(TAG, "Relations not loaded: " + e);
                }
                // stopSelf(startId) stops the service only if no later start command has arrived,
                // so a newer start keeps it running for its own thread.
                stopSelf(startId);
            }
        }).start();
        // Not sticky: if the process is killed mid-download, the system does not restart the
        // service for this request.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
