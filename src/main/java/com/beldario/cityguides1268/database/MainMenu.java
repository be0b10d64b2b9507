/*
 * Copies the bundled main.sqlite into the app's database path under dbFileName, overwriting any
 * file of that name. The bytes move through a 1 KB buffer. An IOException is logged and returned
 * as false instead of thrown.
 */
package com.beldario.cityguides1268.database;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Locale;

/**
 * Copies the bundled main DB into the databases folder under the given file name.
 */
public class MainMenu {
    private static final String TAG = "MainMenu";
    private Context context;
    private String dbFileName;

    public MainMenu(Context context, String dbFileName) {
        this.context = context;
        this.dbFileName = dbFileName;
    }

    /**
     * Uses assets/<device language>/main.sqlite when bundled, else assets/en/main.sqlite.
     */
    public boolean copyDatabaseFromAsset() {
        try {
            String lang = Locale.getDefault().getLanguage();
            // For example, a German device with assets/de/main.sqlite copies from de, and without
            // that file it copies from en.
            String dir = Arrays.asList(context.getAssets().list(lang)).contains("main.sqlite") ? lang : "en";
            File to = context.getDatabasePath(dbFileName);
            // The databases folder may not exist before any database has been opened.
            to.getParentFile().mkdirs();
            Log.d(TAG, "copy " + dir + "/main.sqlite to " + to);
            InputStream in = context.getAssets().open(dir + "/main.sqlite");
            OutputStream out = new FileOutputStream(to);
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at the end of the asset, which ends the loop.
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }
            out.flush();
            out.close();
            in.close();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "copyDatabaseFromAsset: " + e);
            return false;
        }
    }
}
