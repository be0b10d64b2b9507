package com.beldario.cityguides1268.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;

/**
 * One table of a database file in the app's databases folder. The file is opened on first use and
 * only created when the table class has a create statement (the user's own DB); a missing main DB
 * gives empty results and no file. Rows are copied out, keyed 0..n-1, so they stay valid after
 * closeDatabase().
 */
public class DbManager {
    private static final String TAG = "DbManager";
    protected Context context;
    protected String tableName;
    private String dbFileName;
    private SQLiteDatabase db;

    public DbManager(Context context, String dbFileName, String tableName) {
        this.context = context;
        this.dbFileName = dbFileName;
        this.tableName = tableName;
    }

    /**
     * The statement run on every open, or null for tables of a bundled DB that are never created.
     */
    protected String getCreateSql() {
        return null;
    }

    private SQLiteDatabase getDb() {
        if (db == null || !db.isOpen()) {
            File file = context.getDatabasePath(dbFileName);
            if (!file.exists() && getCreateSql() == null) {
                Log.d(TAG, "No database " + file);
                return null;
            }
            file.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            if (getCreateSql() != null) {
                db.execSQL(getCreateSql());
            }
        }
        return db;
    }

    /**
     * Closes the database again when the table is missing, so a file copied in afterwards is read
     * by the next call.
     */
    public boolean isTableExists() {
        SQLiteDatabase database = getDb();
        if (database == null) {
            return false;
        }
        Cursor cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?",
                new String[]{tableName});
        boolean exists = cursor.getCount() > 0;
        cursor.close();
        if (!exists) {
            closeDatabase();
        }
        return exists;
    }

    public boolean isTableExistsWithoutCreating() {
        return context.getDatabasePath(dbFileName).exists() && isTableExists();
    }

    public SparseArray<HashMap<String, String>> select(String[] columns) {
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] args) {
        return select(columns, selection, args, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String selection, String[] args,
                                                        String groupBy, String having, String orderBy, String limit) {
        SparseArray<HashMap<String, String>> result = new SparseArray<>();
        SQLiteDatabase database = getDb();
        if (database == null) {
            return result;
        }
        Cursor cursor = database.query(tableName, columns, selection, args, groupBy, having, orderBy, limit);
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<>();
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                row.put(cursor.getColumnName(i), cursor.getString(i));
            }
            result.put(result.size(), row);
        }
        cursor.close();
        return result;
    }

    public int update(ContentValues values, String where, String[] args) {
        SQLiteDatabase database = getDb();
        return database == null ? 0 : database.update(tableName, values, where, args);
    }

    /**
     * Inserts the row, or replaces the row holding the same unique value.
     */
    public long replace(ContentValues values) {
        SQLiteDatabase database = getDb();
        return database == null ? -1 : database.replace(tableName, null, values);
    }

    public void closeDatabase() {
        if (db != null) {
            db.close();
            db = null;
        }
    }
}
