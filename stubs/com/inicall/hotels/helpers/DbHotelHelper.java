// Stand-in for the hotels library's DbHotelHelper (com.inicall.hotels, not served): reads the hotels table of a DB in the app's databases folder.
package com.inicall.hotels.helpers;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.inicall.hotels.Hotel;

import java.io.File;
import java.util.ArrayList;

public class DbHotelHelper {
    private Context context;
    private String dbFileName;
    private String tableName;

    public DbHotelHelper(Context context, String dbFileName, String tableName) {
        this.context = context;
        this.dbFileName = dbFileName;
        this.tableName = tableName;
    }

    /**
     * Up to limit hotels (all when null), best rated first when sortByRating, else in table
     * order. A missing DB file gives an empty list.
     */
    public ArrayList getAllMarkers(String limit, boolean sortByRating) {
        ArrayList<Hotel> hotels = new ArrayList<>();
        File file = context.getDatabasePath(dbFileName);
        if (!file.exists()) {
            return hotels;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.query(tableName, null, null, null, null, null, sortByRating ? "rating DESC" : "id", limit);
        while (cursor.moveToNext()) {
            Hotel hotel = new Hotel();
            hotel.setName(cursor.getString(cursor.getColumnIndex("name")));
            hotel.setAddress(cursor.getString(cursor.getColumnIndex("address")));
            hotel.setStars(cursor.getInt(cursor.getColumnIndex("stars")));
            hotel.setPrice(cursor.getDouble(cursor.getColumnIndex("price")));
            hotel.setRating(cursor.getDouble(cursor.getColumnIndex("rating")));
            hotel.setPhotoUrl(cursor.getString(cursor.getColumnIndex("photo_url")));
            hotels.add(hotel);
        }
        cursor.close();
        db.close();
        return hotels;
    }
}
