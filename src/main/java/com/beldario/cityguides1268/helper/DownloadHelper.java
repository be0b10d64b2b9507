package com.beldario.cityguides1268.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldario.cityguides1268.menu.DownloadButton;

import java.io.File;

/**
 * Downloads through the system DownloadManager into <external storage>/mobotex/. Each download
 * has an index (0 - vector map, 1 - raster map, 2 - database); the id of the last download of an
 * index is kept in the preferences, so it outlives this object.
 */
public class DownloadHelper {
    private static final String TAG = "DownloadHelper";
    private static final String ENQUEUE_PREF = "download_enqueue_";
    private Context context;
    private SharedPreferences preferences;

    public DownloadHelper(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public DownloadManager getDownloadManager() {
        return (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * The download id of the index, or -1 when none was started.
     */
    public long getEnqueue(int index) {
        return preferences.getLong(ENQUEUE_PREF + index, -1);
    }

    /**
     * An old file with the same name is deleted first, so the download keeps the exact name.
     * isNotifyCompleted keeps the system notification after the download ends.
     */
    public void beginDownload(float size, String url, String fileName, int index, boolean isNotifyCompleted) {
        File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/", fileName);
        file.getParentFile().mkdirs();
        if (file.exists()) file.delete();
        Log.d(TAG, "beginDownload " + url + " (" + size + " bytes) to " + file);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setTitle(fileName);
        request.setDestinationUri(Uri.fromFile(file));
        request.setNotificationVisibility(isNotifyCompleted
                ? DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                : DownloadManager.Request.VISIBILITY_VISIBLE);
        long id = getDownloadManager().enqueue(request);
        preferences.edit().putLong(ENQUEUE_PREF + index, id).apply();
    }

    /**
     * Polls the download of the index every second and shows its progress until it ends, while it is
     * the index's current one. Views may be null. A success fills the bar; a failure or removal
     * empties it and resets the button.
     */
    public Thread showProgress(final ProgressBar progressBar, final TextView textView,
                               final DownloadButton button, final int index) {
        final Handler handler = new Handler(Looper.getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                long id = getEnqueue(index);
                boolean wasRunning = false;
                while (id != -1) {
                    Cursor cursor = getDownloadManager().query(new DownloadManager.Query().setFilterById(id));
                    int status = DownloadManager.STATUS_FAILED;
                    int progress = 0;
                    if (cursor != null && cursor.moveToFirst()) {
                        status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        long done = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        if (total > 0) progress = (int) (done * 100 / total);
                    }
                    if (cursor != null) cursor.close();
                    boolean isRunning = status != DownloadManager.STATUS_SUCCESSFUL
                            && status != DownloadManager.STATUS_FAILED;
                    if (!isRunning && !wasRunning) return;
                    wasRunning = true;
                    final int finalStatus = status;
                    final int finalProgress = status == DownloadManager.STATUS_SUCCESSFUL ? 100 : progress;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getEnqueue(index) != id) return; // a newer download of the index shows its own
                            if (progressBar != null) progressBar.setProgress(finalProgress);
                            if (textView != null) textView.setText(finalProgress + "%");
                            if (button != null) {
                                if (finalStatus == DownloadManager.STATUS_FAILED) button.setType("startDownload", index);
                                else if (finalStatus != DownloadManager.STATUS_SUCCESSFUL) button.setType("cancel", index);
                            }
                        }
                    });
                    if (!isRunning) return;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
