/*
 * Tests the database layer on the guide's bundled SQLite file. StartHelper.isDbExist is false
 * until MainMenu copies the asset, and checking does not create the file. It turns false again
 * once external-storage write permission is revoked. select on MapList, MarkersTable and
 * VersionTable returns SparseArrays of column maps, keyed from 0, that stay readable after
 * closeDatabase.
 */
package com.beldario.cityguides1268.database;

import android.Manifest;
import android.app.Application;
import android.util.SparseArray;

import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.StartHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DbLayerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private String appId;
    private String dbFileName;
    private StartHelper startHelper;

    @Before
    public void setUp() {
        // isDbExist depends on this permission, as the first test shows by denying it.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        appId = new Settings().getAppId(app);
        dbFileName = new Settings().getDbFileName(app, appId, "test");
        // updateZipStatus is overridden to do nothing, so status reports from the helper have no
        // effect here.
        startHelper = new StartHelper(app, appId, new MyPreferencesManager(app)) {
            @Override
            public void updateZipStatus(String msg) {
            }
        };
    }

    @Test
    public void dbExistsOnlyOnceCopiedFromAssets() {
        assertFalse(startHelper.isDbExist(appId));
        assertFalse("a missing DB is not created by the check", app.getDatabasePath(dbFileName).exists());
        // Copies under the name getDbFileNameIfDbNotExisting returns, which isDbExist must then
        // find for appId.
        new MainMenu(app, new Settings().getDbFileNameIfDbNotExisting(app)).copyDatabaseFromAsset();
        assertTrue(startHelper.isDbExist(appId));

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(startHelper.isDbExist(appId));
    }

    @Test
    public void selectsAreKeyedFromZeroAndOutliveTheConnection() {
        new MainMenu(app, dbFileName).copyDatabaseFromAsset();

        MapList mapList = new MapList(app, dbFileName);
        // Exactly one map row has type_id 4, and its map_id is "101".
        SparseArray<HashMap<String, String>> maps = mapList.select(new String[]{"map_id"}, "type_id=?", new String[]{"4"});
        SparseArray<HashMap<String, String>> all = mapList.select(new String[]{"map_id"});
        // Results are read before closing and checked after it, so select must hand back rows that
        // do not need the open connection.
        mapList.closeDatabase();
        assertEquals(1, maps.size());
        assertEquals("101", maps.get(0).get("map_id"));
        assertTrue(all.size() > 1);

        DbManager markers = new MarkersTable(app, dbFileName);
        SparseArray<HashMap<String, String>> rows = markers.select(new String[]{"id", "lang"},
                "map_id=? AND (lang=? OR lang=?)", new String[]{"101", "de", "en"}, null, null, "id", null);
        markers.closeDatabase();
        assertTrue(rows.size() > 1);
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i, rows.keyAt(i));
            if (i > 0) {
                // ids come back as strings and are parsed to compare numerically; as text, "10"
                // would sort before "9".
                assertTrue(Integer.parseInt(rows.get(i - 1).get("id")) < Integer.parseInt(rows.get(i).get("id")));
            }
        }

        DbManager version = new VersionTable(app, dbFileName);
        // The copied file must already hold the version table; its sqlite column reads "12".
        assertTrue(version.isTableExistsWithoutCreating());
        assertEquals("12", version.select(new String[]{"sqlite"}).get(0).get("sqlite"));
        version.closeDatabase();
    }
}
