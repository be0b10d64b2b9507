/*
 * Binds DbManager to the markers table of the given database file and adds nothing else.
 */
package com.beldario.cityguides1268.database;

import android.content.Context;

public class MarkersTable extends DbManager {

    public MarkersTable(Context context, String dbFileName) {
        super(context, dbFileName, "markers");
    }
}
