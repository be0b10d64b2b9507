/*
 * Brings the app's bundled content from its assets onto the device in a fixed chain of background
 * steps, each started from the previous step's onPostExecute. copyZimAsync copies the zim files
 * and checks their hashes, then either starts DownloadZimService for the languages that failed or
 * records the zim md5 as checked. It then calls copyMapFromAssets, which unzips the map if it is
 * missing and space allows. After that copyDb copies the database from assets when it is absent,
 * and every path ends in the inherited checkIsDbUpdateNeed. onCreate must run first, because the
 * StartHelper it builds is used by the map and database steps.
 */
package com.beldario.cityguides1268.start;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.database.MainMenu;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.StartHelper;
import com.beldario.cityguides1268.services.DownloadZimService;
import com.mobotex.zim.ZimFileHelper;
import com.mobotex.zim.objects.ZimLang;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class StartAssetsActivity extends StartInitActivity {
    private static final String TAG = "StartAssetsActivity";
    private StartHelper startHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The anonymous StartHelper forwards unzip progress to the status line; the update is
        // posted with runOnUiThread so it is safe to call from a worker thread, and it is skipped
        // while launchStatus is null.
        startHelper = new StartHelper(this, appId, myPreferencesManager) {
            @Override
            public void updateZipStatus(String path) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (launchStatus != null)
                            launchStatus.setText(String.format("Unzip: %s", path));
                    }
                });
            }
        };
    }

    protected void copyZimAsync() {
        Log.d("StartZim", "copyZimAsync");

        // These values are read on the calling thread before the task starts and are captured as
        // finals for doInBackground.
        final ZimFileHelper zimFileHelper = new ZimFileHelper(this, appId);
        final File rootDirectory = zimFileHelper.getZimDirectory();
        Log.d("StartZim", "exists: " + rootDirectory.exists());
        final ZimLang[] zimsToCheck = zimFileHelper.getZimLangsToCheck(appId);
        final ZimLang[] checkedZims = zimFileHelper.getCheckedZimLangs(appId);

        new AsyncTask<Void, Integer, String[]>() {
            @Override
            protected String[] doInBackground(Void... voids) {
                //сначала копируем все zim'ы, потом проверяем хэш у всех
                List<String> activeLangArray = new ArrayList<>();

                //если zims ещё не проверены, нужно проверить все zims
                if ((checkedZims == null || checkedZims.length == 0) && zimsToCheck != null) {
                    //1.копируем все zim из ассетов
                    Log.d("StartZim", "zimLangs.length: " + zimsToCheck.length);
                    // This loop runs only when no zim has been checked yet and there is a list to
                    // check; otherwise the result is an empty array.
                    for (ZimLang zim : zimsToCheck) {
                        if (zimFileHelper.isZimInAssets(zim.getLang())) {
                            //копируем из ассестов
                            Log.d("StartZim", "copyZimFromAssets");
                            zimFileHelper.copyZimFromAssets(zim.getLang());
                        }

                        //проверяем хэш md5
                        boolean isCorrectZim = zimFileHelper.isZimValid(zim, rootDirectory, "MyAsset");
                        // A zim that fails the md5 check is kept for download; with three
                        // languages where one asset copy is bad, the result holds just that
                        // language.
                        if (!isCorrectZim) {
                            activeLangArray.add(zim.getLang());
                        }
                    }
                } else {
                    Log.d("StartZim", "App have checked zims or no zims to check");
                }
                // An empty array means either that every zim passed or that checking was skipped,
                // and both cases lead to the md5 check in onPostExecute.
                return activeLangArray.toArray(new String[activeLangArray.size()]);
            }

            @Override
            protected void onPostExecute(String[] zimLang) {
                if (zimLang.length != 0) {
                    // With a bad connection nothing is downloaded, and the chain still goes on to
                    // the map step below.
                    if (!isBadInternetConnection) {
                        // The downloading flag is saved before the service is started.
                        myPreferencesManager.saveBooleanPreferences("is_zim_downloading", true);
                        Log.d("MyZim", "Start download");
                        Intent intent = new Intent(StartAssetsActivity.this, DownloadZimService.class);
                        intent.putExtra("langs", zimLang);
                        intent.putExtra("appId", appId);
                        startService(intent);
                    }
                } else {
                    Log.d("MyZim", "Zims copies from asset success");

                    //подсещитываем md5 у всех zims
                    ZimLang[] zims = zimFileHelper.getZimLangsToCheck(appId);
                    File directory = zimFileHelper.getZimDirectory();
                    // The zim md5 is marked as checked only when every zim on disk passes, so one
                    // bad file makes the next start check all of them again.
                    if (zimFileHelper.isAllZimsCorrect(zims, directory)) {
                        //если все zims корректны, значит, можно записать в preferences, что zims проверены
                        String zimsMd5 = Prefs.getZimsMd5ToCheck(appId);
                        Prefs.setZimsMd5Checked(zimsMd5, appId);
                    }
                }
                //если карта ещё не существует, а место есть, копируем её из ассетов
                //если карта существует, проверяем, нужно ли обновление
                copyMapFromAssets();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Copies in 1024-byte chunks until read returns -1; neither stream is closed here, so the
     * caller keeps ownership of both.
     */
    private void copyFile(InputStream in, FileOutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }


    //копируем карту из ассетов, если она ещё не существует
    private void copyMapFromAssets() {
        Log.d("StartAssetsActivity", "copyMapFromAssets");
        // Same naming as in StartActivity: an empty oldHash logs the plain event, and any other
        // value logs the "start_old_" variant.
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_copyMapFromAssets", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_copyMapFromAssets", new Bundle());
        }
        //если карты не существует (например переустановка приложения), и при этом на устройстве есть свободное место, то распаковываем карту из assets
        if (!startHelper.checkIsMapExists() && startHelper.isHaveFreeSpace()){
            copyMapAsync();
        } else { //если карта существует, то копируем БД
            copyDb();
        }
    }

    private void copyDb() {
        //если БД уже есть, проверяем, нужно ли обновление, иначе копируем её из ассетов
        if (startHelper.isDbExist(appId)){
            checkIsDbUpdateNeed();
        } else {
            copyDbAsync();
        }
    }

    // async methods
    private void copyMapAsync() {
        Log.d("StartAssetsActivity", "copyMapAsync");
        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {           // распаковка карты
                // The unzip runs on the thread pool, and its progress reaches the screen through
                // updateZipStatus.
                startHelper.copyMap();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (launchStatus != null)
                    launchStatus.setText(R.string.start_begin_receive_data);
                // copyDb is called only after the unzip has finished, so the database step never
                // overlaps with the map copy.
                copyDb();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void copyDbAsync() {
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_copyDbFromAssets", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_copyDbFromAssets", new Bundle());
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The database file name is derived from appId, and the copy from assets runs off
                // the main thread.
                new MainMenu(StartAssetsActivity.this, new Settings().getDbFileName(StartAssetsActivity.this, appId, TAG)).copyDatabaseFromAsset();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Both a fresh copy and an existing database end in checkIsDbUpdateNeed, so the
                // update check always runs last.
                checkIsDbUpdateNeed();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
