package com.beldario.cityguides1268.database;

import android.content.Context;

/**
 * The user's own DB, user_db.sqlite, made on first use. It keeps the favorite flags by server_id,
 * so they survive a new main DB.
 */
public class UserTable extends DbManager {

    public UserTable(Context context) {
        super(context, "user_db.sqlite", "user_markers");
    }

    @Override
    protected String getCreateSql() {
        return "CREATE TABLE IF NOT EXISTS user_markers (id INTEGER PRIMARY KEY, server_id TEXT UNIQUE, favorite INTEGER DEFAULT 0)";
    }
}
