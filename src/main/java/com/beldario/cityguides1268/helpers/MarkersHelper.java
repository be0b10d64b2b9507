package com.beldario.cityguides1268.helpers;

import android.content.Context;
import android.util.SparseArray;

import com.beldario.cityguides1268.database.DbManager;
import com.beldario.cityguides1268.database.MapList;
import com.beldario.cityguides1268.database.MarkersTable;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.objects.AttrCat;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Restaurant;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Reads categories, attractions and restaurants from the main DB of an app. Texts come in the
 * given language, with "en" rows for whatever that language lacks.
 */
public class MarkersHelper {
    private static final String TAG = "MarkersHelper";
    private static final String EN = "en";
    private Context context;

    public MarkersHelper(Context context) {
        this.context = context;
    }

    private String getDbFileName(String appId) {
        return new Settings().getDbFileName(context, appId, TAG);
    }

    /**
     * Top-level categories (no parent), in id order.
     */
    public ArrayList<AttrCat> getAttrCats(String appId, String lang) {
        DbManager categories = new DbManager(context, getDbFileName(appId), "categories");
        SparseArray<HashMap<String, String>> rows = categories.select(new String[]{"server_id", "title", "lang"},
                "parent_id IS NULL AND (lang=? OR lang=?)", new String[]{lang, EN}, null, null, "id", null);
        // The handle is closed before the rows are used, because select has already copied them
        // into the SparseArray of HashMaps.
        categories.closeDatabase();
        ArrayList<AttrCat> attrCats = new ArrayList<>();
        for (HashMap<String, String> row : inLang(rows, lang)) {
            attrCats.add(new AttrCat(row.get("server_id"), row.get("title")));
        }
        return attrCats;
    }

    /**
     * The category's own server id and those of its sub-categories.
     */
    public String[] getCatServerIds(String catId, String lang, String appId) {
        DbManager categories = new DbManager(context, getDbFileName(appId), "categories");
        // server_id is passed in the grouping position, so a category with both a lang row and an
        // "en" row yields its id once. Only direct children match, not children of children. For
        // example, category 3 with sub-categories 8 and 9 gives 3, 8 and 9.
        SparseArray<HashMap<String, String>> rows = categories.select(new String[]{"server_id"},
                "(server_id=? OR parent_id=?) AND (lang=? OR lang=?)", new String[]{catId, catId, lang, EN},
                "server_id", null, "id", null);
        categories.closeDatabase();
        String[] ids = new String[rows.size()];
        for (int i = 0; i < rows.size(); i++) {
            ids[i] = rows.get(i).get("server_id");
        }
        return ids;
    }

    /**
     * Attractions of the map with type_id 4 in any of the given categories (all when null), in id
     * order; empty when there is no such map.
     */
    public ArrayList<Attraction> getAttractions(String lang, String appId, String[] catServerIds) {
        ArrayList<Attraction> attractions = new ArrayList<>();
        String dbFileName = getDbFileName(appId);
        MapList mapList = new MapList(context, dbFileName);
        SparseArray<HashMap<String, String>> maps = mapList.select(new String[]{"map_id"}, "type_id=?", new String[]{"4"});
        mapList.closeDatabase();
        // Without a matching map there is no map_id to filter on, so the empty list is returned
        // before the markers table is opened.
        if (maps.size() == 0) {
            return attractions;
        }

        StringBuilder selection = new StringBuilder("map_id=? AND (lang=? OR lang=?)");
        ArrayList<String> args = new ArrayList<>();
        // If several maps have this type, only the first returned one is used.
        args.add(maps.get(0).get("map_id"));
        args.add(lang);
        args.add(EN);
        if (catServerIds != null) {
            // The leading 0 keeps the OR chain valid SQL. An empty catServerIds array yields
            // "(0)", which matches no row, while null skips the filter and matches all rows.
            selection.append(" AND (0");
            for (String id : catServerIds) {
                selection.append(" OR categories LIKE ?");
                // The id must have a comma on each side in the categories column. For example,
                // ",3,12," matches id 12 but not 2 or 112.
                args.add("%," + id + ",%");
            }
            selection.append(")");
        }
        MarkersTable markersTable = new MarkersTable(context, dbFileName);
        SparseArray<HashMap<String, String>> rows = markersTable.select(null, selection.toString(),
                args.toArray(new String[0]), null, null, "id", null);
        markersTable.closeDatabase();

        for (HashMap<String, String> row : inLang(rows, lang)) {
            Attraction attraction = new Attraction(row.get("title"), toDouble(row.get("lat")),
                    toDouble(row.get("lng")), row.get("icon_url"), row.get("server_id"));
            attraction.setDescription(row.get("description"));
            attraction.setAddress(row.get("address"));
            attraction.setRating(toDouble(row.get("rating")));
            attraction.setMoreInfoUrl(row.get("more_info_url"));
            attractions.add(attraction);
        }
        return attractions;
    }

    public List<Restaurant> getRestaurants(String appId) {
        DbManager restaurantsTable = new DbManager(context, getDbFileName(appId), "restaurants");
        // There is no selection and no language column in play here, so every row comes back in id
        // order.
        SparseArray<HashMap<String, String>> rows = restaurantsTable.select(null, null, null, null, null, "id", null);
        restaurantsTable.closeDatabase();
        ArrayList<Restaurant> restaurants = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> row = rows.get(i);
            Restaurant restaurant = new Restaurant();
            restaurant.setServerId(row.get("server_id"));
            restaurant.setTitle(toText(row.get("title")));
            restaurant.setAddress(toText(row.get("address")));
            restaurant.setCategory(toText(row.get("category")));
            restaurant.setRating(toDouble(row.get("rating")));
            // The price is parsed as a double and truncated. For example, "2.7" gives 2.
            restaurant.setPrice((int) toDouble(row.get("price")));
            restaurants.add(restaurant);
        }
        return restaurants;
    }

    /**
     * One row per server_id, at the place of its first row: the row in lang when there is one,
     * else the other ("en") row. E.g. lang "de" and rows en#5, en#7, de#5 give de#5, en#7.
     */
    private Collection<HashMap<String, String>> inLang(SparseArray<HashMap<String, String>> rows, String lang) {
        // A LinkedHashMap keeps each key at its first insertion position even when put later
        // replaces its row. That is what places each id where its first row was.
        LinkedHashMap<String, HashMap<String, String>> byId = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> row = rows.get(i);
            // A later "en" row never replaces a lang row. Of two lang rows with the same
            // server_id, the last one wins.
            if (!byId.containsKey(row.get("server_id")) || lang.equals(row.get("lang"))) {
                byId.put(row.get("server_id"), row);
            }
        }
        return byId.values();
    }

    private double toDouble(String value) {
        // Empty or NULL values give 0, and "4.5" gives 4.5.
        return value == null || value.isEmpty() ? 0 : Double.parseDouble(value);
    }

    /** A NULL column keeps the "" default. */
    private String toText(String value) {
        return value == null ? "" : value;
    }
}
