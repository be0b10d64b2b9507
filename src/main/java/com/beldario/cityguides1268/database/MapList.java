/*
 * Binds DbManager to the map_list table of the given database file and adds nothing else.
 */
package com.beldario.cityguides1268.database;

import android.content.Context;

public class MapList extends DbManager {

    public MapList(Context context, String dbFileName) {
        super(context, dbFileName, "map_list");
    }
}
