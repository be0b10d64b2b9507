/*
 * Exercises the settings screen across several areas. They are language choice, the
 * storage-permission flow, map and privacy options, the database update offer, and the offline
 * vector map's download, unpack and delete cycle. setUp grants external-storage write permission
 * before any activity is built. So every test except the one that denies it first opens the screen
 * with the permission held. The tests seed the values the screen reads through a
 * MyPreferencesManager over the application, and they read what it saved through the same manager.
 */
package com.beldario.cityguides1268.preferences;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.SplashActivity;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.menu.DownloadButton;
import com.beldario.cityguides1268.start.StartActivity;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    private Application app;
    private MyPreferencesManager prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        prefs = new MyPreferencesManager(app);
    }

    private SettingsActivity open() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    @Test
    public void languageChoiceRestartsThroughTheSplash() {
        SettingsActivity activity = open();
        ((Spinner) activity.findViewById(R.id.settings_langs_spinner)).setSelection(1);
        // Item 1 of the spinner is expected to save "de" and restart through SplashActivity with a
        // time_seconds extra of 3. Idling first lets the selection callback run before the started
        // intent is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(3, intent.getIntExtra("time_seconds", 0));
        assertEquals("de", prefs.loadStringPreferences(SettingsActivity.USER_LANG_PREF));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anInterruptedPermissionRequestClosesTheScreen() {
        // Denying the permission before opening means the screen starts without it. The cancelled
        // result below then answers a permission request.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SettingsActivity activity = open();
        // The system answers an interrupted request with no results.
        Intent request = app.getPackageManager().buildRequestPermissionsIntent(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mapTypeTrafficAndConsentAreSavedAndANewerDbIsOffered() {
        // The server date is larger than the device date (1600000000 against 1500000000), and in
        // that case the update button is expected to be shown.
        prefs.saveStringPreferences(SettingsActivity.DB_DATE_SERVER_PREFIX + "1268", "1600000000");
        prefs.saveStringPreferences(SettingsActivity.DB_DATE_DEVICE_PREFIX + "1268", "1500000000");
        SettingsActivity activity = open();
        activity.findViewById(R.id.settings_map_type).performClick();
        // Clicking item 2 of the map-type dialog saves 2 under map_type_online and sets the tip to
        // the satellite label, so index 2 is the satellite entry.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        assertEquals(2, prefs.loadIntPreferences("map_type_online"));
        assertEquals(activity.getString(R.string.map_type_satellite),
                ((TextView) activity.findViewById(R.id.settings_map_type_tip)).getText().toString());
        ((CheckBox) activity.findViewById(R.id.settings_online_traffic)).setChecked(true);
        // Checking traffic stores the int 1 rather than a boolean.
        assertEquals(1, prefs.loadIntPreferences("map_is_traffic_on"));

        ((CheckBox) activity.findViewById(R.id.settings_tailor_ads)).setChecked(true);
        // Tailored ads change two things: the app's own flag and the consent library's status.
        assertTrue(Prefs.isTailorAds());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(app).getConsentStatus());
        CheckBox analytics = activity.findViewById(R.id.settings_analytics);
        // Analytics is switched both ways to show the checkbox writes false as well as true.
        analytics.setChecked(true);
        assertTrue(Prefs.isCanSendAnalytics());
        analytics.setChecked(false);
        assertFalse(Prefs.isCanSendAnalytics());

        Button update = activity.findViewById(R.id.settings_update_db);
        assertTrue(update.isShown());
        // The update click sets is_db_need_update to 1, stores "123" as the DB hash and hands over
        // to StartActivity.
        update.performClick();
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals("123", prefs.loadStringPreferences("sqlite_hash_1268"));
        assertEquals(StartActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void vectorMapIsDownloadedUnzippedAndDeleted() throws Exception {
        // What the app config gives for the offline map.
        prefs.saveStringPreferences("offline_map_name", "offlineMap1268.zip");
        prefs.saveStringPreferences("offline_map_url", "http://mt.cityguides.example/files/maps/1268/offlineMap1268.zip");
        prefs.saveStringPreferences("offline_map_file_size_v3", "1024");
        prefs.saveStringPreferences(SettingsActivity.MAP_DATE_SERVER_PREFIX + "1268", "1600000000");
        SettingsActivity activity = open();
        DownloadButton button = activity.findViewById(R.id.settings_vector_button);
        assertEquals(activity.getString(R.string.default_download), button.getText().toString());

        // While a download runs, the same button reads Cancel.
        button.performClick();
        assertEquals(activity.getString(R.string.default_cancel), button.getText().toString());
        // The test plays the system's DownloadManager.
        long id = activity.downloadHelper.getEnqueue(0);
        // Slot 0 of the download helper holds the vector map's download id. The shadow manager
        // maps that id back to its request. The request's destination is where the zip must land,
        // and its URI path under stubs/content names the file copied there.
        ShadowDownloadManager manager = shadowOf((DownloadManager) app.getSystemService(DownloadManager.class));
        DownloadManager.Request request = manager.getRequest(id);
        File zip = new File(shadowOf(request).getDestination().getPath());
        FileUtils.copyFile(new File("stubs/content" + shadowOf(request).getUri().getPath()), zip);
        // The status is set first, so the request is already successful when the completion
        // broadcast for this id arrives.
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));

        File map = new File(Environment.getExternalStorageDirectory(), "mobotex/offlineMap1268-gh/offlineMap1268.map");
        String delete = activity.getString(R.string.main_map_delete);
        // Polls up to 100 rounds of 20 ms (about 2 seconds), idling the main looper each time,
        // until the button shows the delete label. If it never does, the asserts below fail.
        for (int i = 0; i < 100 && !button.getText().toString().equals(delete); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // The .map file must sit under mobotex/offlineMap1268-gh, and the downloaded zip must be
        // gone once unpacked.
        assertTrue(map.exists() && !zip.exists());
        assertEquals(delete, button.getText().toString());

        // The button now deletes: the whole -gh folder is removed and the label returns to
        // download.
        button.performClick();
        assertFalse(map.getParentFile().exists());
        assertEquals(activity.getString(R.string.default_download), button.getText().toString());
    }
}
