/*
 * Installs a downloaded main SQLite database and then opens MainActivity. It copies a file from
 * the "mobotex" folder on external storage to the path that StartHelper reports, lets StartHelper
 * continue from there, and deletes the downloaded .sqlite files. It then saves the new hash and
 * build date and carries the user's favorites over from the user table into the new markers table.
 * If the downloaded file is missing or unreadable, it checks the markers table instead and, when
 * the table is absent, copies a bundled asset database. The fields set at the start of
 * onHandleIntent are read later by checkFavorites, copyDatabaseFromAsset and startActivity, and
 * every branch ends by launching MainActivity.
 */
package com.beldario.cityguides1268.start;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.database.MarkersTable;
import com.beldario.cityguides1268.database.UserTable;
import com.beldario.cityguides1268.helper.FirebaseUtil;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.StartHelper;
import com.beldario.cityguides1268.services.DownloadPicsService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * As an IntentService, it handles each intent on a worker thread, and onHandleIntent refills the
 * fields below before any helper reads them.
 */
public class CopyDatabaseService extends IntentService {
    final String LOG_TAG = "CopyDatabaseService";
    /**
     * Hash of the downloaded database, saved to preferences only when it is neither null nor
     * empty.
     */
    String newHash = "";
    /**
     * An empty, non-null value marks a fresh install: it triggers the Firebase event and the
     * "is_new_from_start" extra. A null value counts as an existing install.
     */
    private String oldHash = "";
    /**
     * Target file name for copyDatabaseFromAsset, inside the app's databases directory.
     */
    String dbFileNameIfDbNotExist = "";
    /**
     * Database name used to open MarkersTable, both in the fallback branch and in checkFavorites.
     */
    String dbFileName = "";

    public CopyDatabaseService() {
        super("CopyDatabaseService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "onStartCommand");
        String appId;
        MyPreferencesManager myPreferencesManager;
        FirebaseUtil firebaseUtil;
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, so later uses of both hashes
            // check for null first.
            newHash = intent.getStringExtra("newHash");
            oldHash = intent.getStringExtra("oldHash");
        }

        myPreferencesManager = new MyPreferencesManager(this);
        firebaseUtil = new FirebaseUtil();
        appId = new Settings().getAppId(this);
        dbFileNameIfDbNotExist = new Settings().getDbFileNameIfDbNotExisting(this);
        dbFileName = new Settings().getDbFileName(this, appId, LOG_TAG);

        // это скаченный файл sqlite из сервера
        File from = new File(Environment.getExternalStorageDirectory().getPath() + "/mobotex/main.sqlite");
        UserTable userTable = new UserTable(this);
        String fileName;
        StartHelper startHelper;
        File to;

        // Closes the user database before the main database files are replaced below.
        userTable.closeDatabase();

        // Anonymous subclass whose updateZipStatus does nothing, so StartHelper's progress
        // messages are dropped in this service.
        startHelper = new StartHelper(this, appId, myPreferencesManager){
            @Override
            public void updateZipStatus(String message) {

            }
        };

        fileName = startHelper.getObbDBPath();

        // это файл из папки obb
        to = new File(fileName);
        Log.d(LOG_TAG, "to = " + to.getAbsolutePath());

        // если файл главной БД скачан, запишем ее и залогируем это
        if (from.exists() && from.canRead()) {
            // Only a successful byte copy hands over to StartHelper.copyDbFromExpansion and logs
            // the new-user event. A failed copy is only reported, and the cleanup below still
            // runs.
            if (copyDbFromMobotex(from, to)) {
                startHelper.copyDbFromExpansion();
                // залогируем новый скачанный файл на файрбейс
                // нужно залогировать только для тех случаев, когда установка нового приложения
                if (oldHash != null && oldHash.isEmpty()) {
                    Bundle bundle = new Bundle();
                    firebaseUtil.logEvent("new_user_db_copy_success", bundle);
                }

                Log.d(LOG_TAG, "Копирование выполнено");
            } else {
                Log.d(LOG_TAG, "Ошибка копирования");
                sendEvent("start", "db updater", "service copy file error");
            }
        }
        // если файл не скачался по какой-то причине
        else {
            Log.d(LOG_TAG, "Копирование скаченной БД невозможно");
            sendEvent("start", "db updater", "service copy impossible = " + Environment.getExternalStorageDirectory().getPath());
            // Reports the first reason found for not copying, in addition to the general event
            // above.
            if (!from.exists()) {
                sendEvent("start", "db updater", "service copy impossible - from isn't exist!");
            } else if (!from.canRead()) {
                sendEvent("start", "db updater", "service copy impossible - from can't read!");
            } else if (!to.canWrite()) {
                sendEvent("start", "db updater", "service copy impossible - dbPathFile can't write!");
            }

            // проверим, что таблица маркеров есть в базе
            MarkersTable markersTable = new MarkersTable(this, dbFileName);

            if (markersTable.isTableExists()) {
                sendEvent("start", "db updater", "service copy impossible, table exist");
                startActivity();
            } else {
                // скопируем базу из assets
                copyDatabaseFromAsset();
                if (markersTable.isTableExists()) {
                    sendEvent("start", "db updater", "service copy impossible, copied");
                    markersTable.closeDatabase();
                    startActivity();
                    return;
                } else {
                    sendEvent("start", "db updater", "service copy impossible, table isn't exist");
                    startActivity();
                }
            }
            markersTable.closeDatabase();
            return;

        }

        // удаляем файлы
        String mobotexPath = Environment.getExternalStorageDirectory().getPath() + "/mobotex";

        // listFiles returns null when the folder does not exist or cannot be read, hence the null
        // check.
        File[] files = new File(mobotexPath).listFiles();

        if (files != null && files.length > 0) {
            for (File file : files) {
                // Deletes every .sqlite file in the folder, including main.sqlite that was just
                // copied; other files stay.
                if (file.getName().endsWith(".sqlite")) {
                    file.delete();
                }
            }
        }
        Log.d(LOG_TAG, "Выполнили удаление старых файлов");
        Log.d(LOG_TAG, "newHash: " + newHash);


        // сохраним новый хэш, т.к. скопировали базу
        if (newHash != null && !newHash.equals("")) {
            // Storing the hash together with is_db_need_update = 0 records that this version is
            // now installed.
            myPreferencesManager.saveStringPreferences("sqlite_hash_" + appId, newHash);
            myPreferencesManager.saveIntPreferences("is_db_need_update", 0);
        }


        // переносим информацию о дате билда из базы на борту
        String serverDate = myPreferencesManager.loadStringPreferences("db_build_date_server_" + appId);
        if (!serverDate.isEmpty()) {
            myPreferencesManager.saveStringPreferences("db_build_date_device_" + appId, serverDate);
        }


        // проверяем избранное
        checkFavorites();


        // стартуем загрузку картинок
        startDownloadPics();


        myPreferencesManager.saveIntPreferences("map_setting_type_user", 2);

        Log.d(LOG_TAG, "Запустили MainActivity");
        startActivity();
    }

    /**
     * Reads server_id from every user row with favorite=1, closes the user table, then sets
     * favorite=1 on the markers rows with the same server_id. For example, with favorites 17 and
     * 42 where only 17 exists in the new database, only the row for 17 is updated.
     */
    private void checkFavorites() {
        // проверяем избранное
        HashMap<String, String> dataFavorites;
        UserTable userTable = new UserTable(this);
        SparseArray<HashMap<String, String>> result = userTable.select(new String[]{"server_id"}, "favorite=?", new String[]{String.valueOf(1)});
        userTable.closeDatabase();

        MarkersTable markersTable = new MarkersTable(this, dbFileName);
        // get(j) looks up by key, not by position, so this relies on select keying its rows from 0
        // to size-1.
        for (int j = 0; j < result.size(); j++) {
            dataFavorites = result.get(j);
            // ищем, если ли такой же server_id в новой базе
            String serverId = dataFavorites.get("server_id");
            SparseArray<HashMap<String, String>> places = markersTable.select(new String[]{"id"}, "server_id=?", new String[]{serverId});

            // проверяем, есть ли такая точка
            // если таки есть такая точка - то добавляем ее в избранное
            if (places.size() > 0) {
                Log.d(LOG_TAG, "Обновили точку " + serverId);
                ContentValues value = new ContentValues();
                value.put("favorite", "1");
                markersTable.update(value, "server_id=?", new String[]{serverId});
            }
        }
        markersTable.closeDatabase();
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context, and
     * CLEAR_TASK removes any existing task so MainActivity starts fresh. The extra tells
     * MainActivity whether this was a fresh install.
     */
    private void startActivity() {
        Intent reSetIntent = new Intent(this, MainActivity.class);
        if (oldHash != null && oldHash.isEmpty()) {
            reSetIntent.putExtra("is_new_from_start", true);
        } else {
            reSetIntent.putExtra("is_old_from_start", true);
        }
        reSetIntent.putExtra("map_trigger", "offline_map");
        startActivity(reSetIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }


    /**
     * Creates the missing parent folders, then streams the file in 1 KB chunks. Both streams close
     * through try-with-resources, and the method returns false on any IOException, leaving a
     * partial target possible.
     */
    private boolean copyDbFromMobotex(File from, File to) {
        to.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(from);
             OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[1024];
            int read;
            // read returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Copies assets/<lang>/main.sqlite into the databases directory under dbFileNameIfDbNotExist.
     * It returns nothing, so callers detect success by checking the table afterwards.
     */
    public void copyDatabaseFromAsset() {

        try {
            // getDatabasePath only supplies the databases directory here; user_db.sqlite itself is
            // not opened.
            String path = getDatabasePath("user_db.sqlite").getParent();

// Open your local db as the input stream
            InputStream myInput;
            String dir = "en/";
            String language = Locale.getDefault().getLanguage();
            // A supported language picks its own folder: "de" gives "de/main.sqlite", while "pl"
            // stays on "en/main.sqlite".
            if (language.equals("ru") || language.equals("de") || language.equals("fr") || language.equals("es") || language.equals("pt") ||
                    language.equals("it") || language.equals("ja") || language.equals("zh") || language.equals("ko")) {
                dir = Locale.getDefault().getLanguage() + "/";
            }
            myInput = getAssets().open(dir + "main.sqlite");

// Path to the target db file
            String outFileName = path + "/" + dbFileNameIfDbNotExist;

            sendEvent("start", "db updater", "copy database to " + outFileName);
            Log.d(LOG_TAG, "outputFileName= " + outFileName);
//Open the target db as the output stream; both streams are closed on success and on error
            try (myInput; OutputStream myOutput = new FileOutputStream(outFileName)) {

//transfer bytes from the inputfile to the outputfile
                byte[] buffer = new byte[1024];
                int length;
                while ((length = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
            }
        } catch (IOException e) {
            // A failed open or write is reported only as an event; the method still returns
            // normally.
            sendEvent("start", "db updater", "copy database IOException");
        }
    }

    private void startDownloadPics() {
        startService(new Intent(this, DownloadPicsService.class));
    }

    /**
     * A null or empty label becomes "load", and the event is sent to Flurry as a single
     * nameId-to-label parameter under categoryId.
     */
    public void sendEvent(String categoryId, String nameId, String label) {
        String labelInner;
        if (label == null || label.isEmpty()) {
            labelInner = "load";
        } else {
            labelInner = label;
        }

        Map<String, String> articleParams = new HashMap<>();
        articleParams.put(nameId, labelInner);
        FlurryUtil.logEvent(categoryId, articleParams);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind to the service; it runs only through
        // startService.
        return null;
    }
}
