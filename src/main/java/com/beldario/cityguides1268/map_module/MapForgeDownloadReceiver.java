/*
 * Runs when DownloadManager broadcasts a finished download, and acts only for the id
 * DownloadHelper holds at index 0. It unregisters itself from the application context, reads the
 * download status, and hands unzipping and zip removal to an AsyncTask. Back on the main thread,
 * when unzipping worked, it copies the saved server map date into the device date preference and
 * refreshes SettingsActivity. The receiver keeps the activity and helper it was built with.
 */
package com.beldario.cityguides1268.map_module;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.beldario.cityguides1268.helper.DownloadHelper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.preferences.SettingsActivity;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Waits for the vector map download (index 0 of DownloadHelper). A successful one is unzipped
 * from mobotex/<name>.zip into mobotex/<name>-gh/ and the zip deleted; then the settings screen
 * updates its button.
 */
public class MapForgeDownloadReceiver extends BroadcastReceiver {
    private static final String TAG = "MapForgeDownloadRec";
    private SettingsActivity activity;
    private DownloadHelper downloadHelper;
    private String vectorMapFileName;

    public MapForgeDownloadReceiver(SettingsActivity activity, DownloadHelper downloadHelper, String vectorMapFileName) {
        this.activity = activity;
        this.downloadHelper = downloadHelper;
        this.vectorMapFileName = vectorMapFileName;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        // Every download finishes with the same broadcast, so the action and id checks keep other
        // downloads from being handled here.
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()) || id != downloadHelper.getEnqueue(0)) {
            return;
        }
        // One download, one receiver: the next download registers a new one.
        activity.getApplicationContext().unregisterReceiver(this);
        boolean isSuccess = false;
        // A cursor that is null or empty, or whose status is anything but successful (such as
        // failed, paused or pending), leaves isSuccess false.
        Cursor cursor = downloadHelper.getDownloadManager().query(new DownloadManager.Query().setFilterById(id));
        if (cursor != null) {
            isSuccess = cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL;
            cursor.close();
        }
        // The zip is looked for in the mobotex folder on external storage, so the download must
        // have been saved there as <vectorMapFileName>.zip.
        final File mobotex = new File(Environment.getExternalStorageDirectory() + "/mobotex/");
        final File zip = new File(mobotex, vectorMapFileName + ".zip");
        // This is a final copy of the flag, because the anonymous task can only read final locals.
        final boolean unzip = isSuccess;
        Log.d(TAG, "download " + id + " finished, success: " + isSuccess);
        // Unzipping a large map takes long, so it runs off the main thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                boolean isUnzipped = false;
                if (unzip) {
                    try {
                        // A failure partway through leaves the entries already written in the -gh
                        // folder.
                        unzip(zip, new File(mobotex, vectorMapFileName + "-gh"));
                        isUnzipped = true;
                    } catch (IOException e) {
                        Log.e(TAG, "unzip failed", e);
                    }
                }
                // The zip is deleted after a failed download or unzip too, so the map has to be
                // downloaded again.
                FileUtils.deleteQuietly(zip);
                return isUnzipped;
            }

            @Override
            protected void onPostExecute(Boolean isUnzipped) {
                // The new map is the server's build, so the settings no longer offer an update.
                String appId = new Settings().getAppId(activity);
                MyPreferencesManager prefs = new MyPreferencesManager(activity);
                String serverDate = prefs.loadStringPreferences(SettingsActivity.MAP_DATE_SERVER_PREFIX + appId);
                // With no saved server date there is nothing to copy, and the device date keeps
                // its old value.
                if (isUnzipped && !serverDate.isEmpty()) {
                    prefs.saveStringPreferences(SettingsActivity.MAP_DATE_DEVICE_PREFIX + appId, serverDate);
                }
                // This runs whether or not the unzip worked, so the button shows the current state
                // either way.
                activity.checkVectorButton();
            }
        }.execute();
    }

    private void unzip(File zip, File dir) throws IOException {
        // A missing zip makes opening throw an IOException, which the caller treats as a failed
        // unzip.
        try (ZipInputStream in = new ZipInputStream(FileUtils.openInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                // Each entry must resolve inside dir. An entry such as "../x" stops the whole
                // unzip with an IOException. The trailing separator keeps a sibling such as
                // name-gh2 from passing as inside name-gh.
                if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IOException("Zip entry outside of " + dir + ": " + entry.getName());
                }
                // Directory entries are only created here. FileUtils.openOutputStream creates
                // missing parent folders, so file entries work even without their directory
                // entries.
                if (entry.isDirectory()) out.mkdirs();
                else try (OutputStream os = FileUtils.openOutputStream(out)) {
                    // IOUtils.copy stops at the end of the current entry, because ZipInputStream
                    // ends each entry separately. Closing os does not close in.
                    IOUtils.copy(in, os);
                }
            }
        }
    }
}
