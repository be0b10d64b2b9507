/*
 * Binds DbManager to the version table of the given database file and adds nothing else.
 */
package com.beldario.cityguides1268.database;

import android.content.Context;

public class VersionTable extends DbManager {

    public VersionTable(Context context, String dbFileName) {
        super(context, dbFileName, "version");
    }
}
