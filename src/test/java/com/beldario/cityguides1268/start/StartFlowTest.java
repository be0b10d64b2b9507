/*
 * Runs the start screen end to end against a local ContentServer, which some tests restart on
 * another folder. It covers config loading, bundled and downloaded databases, pictures, zim files,
 * the map obb, and the permission and download-manager checks. setUp makes the environment look
 * like a device: mounted storage, write permission and an installed system download provider. It
 * then starts the server, and tearDown stops it. Background work is awaited by polling with short
 * sleeps while idling the main looper. Started activities and services are taken from
 * Robolectric's queues one at a time, so tests discard the BinderService entry to reach the
 * service after it. The activity field is set by tests and by downloadNewDb, so answerPermission
 * and later asserts reach the same screen.
 */
package com.beldario.cityguides1268.start;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.binder_module.BinderService;
import com.beldario.cityguides1268.database.MarkersTable;
import com.beldario.cityguides1268.database.UserTable;
import com.beldario.cityguides1268.helper.DownloadHelper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.objects.MyPic;
import com.beldario.cityguides1268.services.DownloadPicsService;
import com.beldario.cityguides1268.services.DownloadZimService;
import com.mobotex.zim.ZimFileHelper;
import com.squareup.okhttp.ConnectionPool;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import contentserver.ContentServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * This is the value of sqlite_hash_1268 that newDbIsDownloadedAndInstalledKeepingFavorites
     * finds stored after an install. Tests that store it up front reach MainActivity without the
     * test playing a DB download.
     */
    private static final String CONFIG_HASH = "dd87f7fa0e5068d5fe058bbc5fd768e1";
    private Application app;
    private MyPreferencesManager prefs;
    private StartActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = new MyPreferencesManager(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The system download provider, present on a device.
        PackageInfo downloads = new PackageInfo();
        downloads.packageName = "com.android.providers.downloads";
        downloads.applicationInfo = new ApplicationInfo();
        downloads.applicationInfo.packageName = downloads.packageName;
        // The provider is installed here so the download-manager test can disable it while the
        // other tests find it enabled.
        shadowOf(app.getPackageManager()).installPackage(downloads);
        ContentServer.start();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    private StartActivity start() {
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertStarted(Class<?> expected, Intent intent) {
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Idles the main looper while the background steps run, until an activity is started. */
    private Intent waitForStartedActivity() throws InterruptedException {
        // Gives up after 300 rounds of 20 ms, roughly 6 seconds. The looper is idled before each
        // check so callbacks posted by finished background steps can start the activity.
        for (int i = 0; i < 300; i++) {
            idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) return intent;
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    @Test
    public void configIsSavedAndBundledDataReachesMain() throws Exception {
        // With CONFIG_HASH stored, this start reaches MainActivity without a DB download, and
        // BinderService is the first service started.
        prefs.saveStringPreferences("sqlite_hash_1268", CONFIG_HASH);
        start();
        assertStarted(BinderService.class, shadowOf(app).getNextStartedService());
        Intent main = waitForStartedActivity();
        assertStarted(MainActivity.class, main);
        assertTrue(main.getBooleanExtra("is_old_from_start", false));

        // Each value checked here was saved from the served config during the start; the test
        // stored none of them.
        assertEquals("en", prefs.loadStringPreferences("start_default_language"));
        assertEquals(Color.rgb(21, 101, 192), prefs.loadIntPreferences("titleColor"));
        assertEquals(13312f, prefs.loadFloatPreferences("db_size_server"), 0);
        assertEquals("1735689600", prefs.loadStringPreferences("db_build_date_server_1268"));
        assertEquals("179", prefs.loadStringPreferences("offline_map_file_size_v3"));
        assertEquals(1, Prefs.getPaidAppStatus());
        // The bundled zim passed its md5 check and the bundled DB was copied in.
        assertEquals("06147e53598ca8cb25b8bac5e4f7a2ed", new ZimFileHelper(app, "1268").getCheckedZimLangs("1268")[0].getMd5());
        assertTrue(new MarkersTable(app, "main_1268.sqlite").isTableExists());

        // BinderService is created and sent one start command on its own. Its relations file is
        // then polled up to 100 rounds of 20 ms until non-empty, and compared with the stub's
        // length.
        Robolectric.buildService(BinderService.class).create().startCommand(0, 1);
        File relations = new File(Environment.getExternalStorageDirectory(), "mobotex/relations1268.json");
        for (int i = 0; i < 100 && relations.length() == 0; i++) Thread.sleep(20);
        assertEquals(new File("stubs/content/files/maps/1268/relations.json").length(), relations.length());
    }

    @Test
    public void mapObbIsUnpackedOnlyIntoItsFolder() throws Exception {
        File ext = Environment.getExternalStorageDirectory();
        // Registers 100 total, free and available blocks for external storage before the obb is
        // unpacked.
        ShadowStatFs.registerStats(ext, 100, 100, 100);
        // The obb is named main.152.<package>.obb under Android/obb/<package>.
        File obb = new File(ext, "Android/obb/" + app.getPackageName() + "/main.152." + app.getPackageName() + ".obb");
        obb.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb))) {
            // There are two one-byte entries: the map inside its -gh folder, and one whose ../
            // prefix points outside the unpack folder. Only the first may be written.
            for (String name : new String[]{"offlineMap1268-gh/offlineMap1268.map", "../outside.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(1);
            }
        }
        prefs.saveStringPreferences("sqlite_hash_1268", CONFIG_HASH);
        start();
        assertStarted(MainActivity.class, waitForStartedActivity());
        assertTrue(new File(ext, "mobotex/offlineMap1268-gh/offlineMap1268.map").exists());
        assertFalse(new File(ext, "outside.txt").exists());
    }

    @Test
    public void offlineTheSavedValuesAreUsedAndNothingIsDownloaded() throws Exception {
        ContentServer.start(new File("src")); // no config there
        prefs.saveStringPreferences("start_default_language", "de");
        // A pending DB-update flag is set. Slot 2 of the download helper must still stay at -1
        // because nothing is enqueued, and the saved language must be kept.
        prefs.saveIntPreferences("is_db_need_update", 1);
        start();
        assertStarted(MainActivity.class, waitForStartedActivity());
        assertEquals("de", prefs.loadStringPreferences("start_default_language"));
        assertEquals(-1, new DownloadHelper(app).getEnqueue(2));
    }

    /** The user answers the system's permission dialog; the answer comes back as the framework delivers it. */
    private void answerPermission(int result) {
        // One intent serves as the request and, once the results extra is added, as the returned
        // data. RESULT_OK with a one-element result array answers the single permission.
        Intent request = app.getPackageManager().buildRequestPermissionsIntent(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                request.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result}));
    }

    @Test
    public void deniedPermissionAsksAgainOrLeadsToSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity = start();

        // With a rationale to show, a denial gives a try-again dialog. Its click asks again, which
        // shows up as a new last-requested entry.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        answerPermission(PackageManager.PERMISSION_DENIED);
        Button button = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.default_try_again), button.getText().toString());
        Object firstRequest = shadowOf(activity).getLastRequestedPermission();
        button.performClick();
        idle();
        assertNotSame(firstRequest, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedService()); // nothing starts while denied

        // Without a rationale, the dialog offers the app's system settings page instead. Clicking
        // it opens that page and closes the start screen.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);
        answerPermission(PackageManager.PERMISSION_DENIED);
        button = ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.settings), button.getText().toString());
        button.performClick();
        idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void disabledDownloadManagerStopsTheStart() {
        // Disabling the provider installed in setUp makes the start show the activate dialog. Its
        // positive button opens the provider's page through a package: URI.
        app.getPackageManager().setApplicationEnabledSetting("com.android.providers.downloads",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);
        activity = start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Manager not active. Activate?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("package:com.android.providers.downloads", intent.getDataString());
        assertTrue(activity.isFinishing());
    }

    /** Starts with an older DB installed and plays the DownloadManager until the DB file is fetched. */
    private DownloadManager.Request downloadNewDb() throws Exception {
        // A stored hash of "old" differs from the served one, so the start enqueues a new DB in
        // slot 2. The loop waits up to 300 rounds of 20 ms for that id.
        prefs.saveStringPreferences("sqlite_hash_1268", "old");
        activity = start();
        DownloadHelper helper = new DownloadHelper(app);
        for (int i = 0; i < 300 && helper.getEnqueue(2) == -1; i++) {
            idle();
            Thread.sleep(20);
        }
        // The stub at the request's URI path is copied to the destination, as a finished download
        // would leave it. The status is left for the caller to set.
        DownloadManager.Request request = shadowOf(helper.getDownloadManager()).getRequest(helper.getEnqueue(2));
        FileUtils.copyFile(new File("stubs/content" + shadowOf(request).getUri().getPath()),
                new File(shadowOf(request).getDestination().getPath()));
        return request;
    }

    @Test
    public void newDbIsDownloadedAndInstalledKeepingFavorites() throws Exception {
        // A favorite for server_id 5003 is written to the user table before the start, so the
        // install can be checked for keeping it.
        ContentValues favorite = new ContentValues();
        favorite.put("server_id", "5003");
        favorite.put("favorite", 1);
        UserTable userTable = new UserTable(app);
        userTable.replace(favorite);
        userTable.closeDatabase();
        DownloadManager.Request request = downloadNewDb();
        assertEquals(new File(Environment.getExternalStorageDirectory(), "mobotex/main.sqlite").getPath(),
                shadowOf(request).getDestination().getPath());
        shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Unlike the settings test, this broadcast carries no download id.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();

        shadowOf(app).getNextStartedService(); // BinderService
        // The second started service is the copy request. It holds the previous hash, "old", and
        // is run synchronously with handleIntent.
        Intent copy = shadowOf(app).getNextStartedService();
        assertEquals("old", copy.getStringExtra("oldHash"));
        Robolectric.buildIntentService(CopyDatabaseService.class, copy).handleIntent();

        assertStarted(MainActivity.class, shadowOf(app).getNextStartedActivity());
        MarkersTable markers = new MarkersTable(app, "main_1268.sqlite");
        // 5011 is the marker added by the new DB. 5003 is the favorite, which must still read "1".
        assertEquals(1, markers.select(new String[]{"id"}, "server_id=?", new String[]{"5011"}).size());
        assertEquals("1", markers.select(new String[]{"favorite"}, "server_id=?", new String[]{"5003"}).get(0).get("favorite"));
        markers.closeDatabase();
        assertEquals(CONFIG_HASH, prefs.loadStringPreferences("sqlite_hash_1268"));
        // The device build date now equals the server date that
        // configIsSavedAndBundledDataReachesMain reads.
        assertEquals("1735689600", prefs.loadStringPreferences("db_build_date_device_1268"));

        // The pictures of the new DB, the new marker's too, are fetched once.
        Intent pics = shadowOf(app).getNextStartedService();
        assertStarted(DownloadPicsService.class, pics);
        // Every file named below must be non-empty, and the all-loaded flag must be set.
        Robolectric.buildIntentService(DownloadPicsService.class, pics).handleIntent();
        File dir = new File(Environment.getExternalStorageDirectory(), "mobotex/pics/1268");
        for (String name : new String[]{"5011.jpg", "attr_big_5011.jpg", "rest_8004.jpg"}) {
            assertTrue(name, new File(dir, name).length() > 0);
        }
        assertTrue(prefs.loadBooleanPreferences("all_pics_loaded_pref_1268"));
    }

    /** Points the app's downloads at a server whose answers break off after their first bytes. */
    private static ServerSocket cutOffServer() throws IOException {
        // Port 0 takes any free port, and the socket listens on loopback only.
        final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            // Each connection gets one read of the request, then headers promising a 1000-byte
            // body followed by only the 4 bytes of "part". Closing leaves 996 bytes short. The
            // loop ends when accept throws, once the caller closes the server.
            while (true) {
                try (Socket socket = server.accept()) {
                    socket.getInputStream().read(new byte[8192]);
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\npart".getBytes());
                } catch (IOException e) {
                    return;
                }
            }
        }).start();
        // Only the proxy port is set here, and it points at this server for calls made inside the
        // caller's try block.
        System.setProperty("http.proxyPort", String.valueOf(server.getLocalPort()));
        ConnectionPool.getDefault().evictAll(); // no kept connection to the content server
        return server;
    }

    @Test
    public void aPictureThatFailsIsNotKeptAndThePassStaysOpen() throws Exception {
        DownloadPicsService service = Robolectric.buildIntentService(DownloadPicsService.class).get();
        File missing = new File(app.getCacheDir(), "missing.jpg");
        File served = new File(app.getCacheDir(), "served.jpg");
        String url = "http://mt.cityguides.example/files/imgfor/1268/";
        // 0.jpg is not served but 8004.jpg is. savePics returns false because one picture failed,
        // yet it keeps the good file and leaves no file for the failed one.
        assertFalse(service.savePics(new ArrayList<>(Arrays.asList(new MyPic(url + "0.jpg", missing), new MyPic(url + "8004.jpg", served)))));
        assertFalse(missing.exists());
        assertTrue(served.length() > 0);

        try (ServerSocket server = cutOffServer()) {
            // A body that stops after 4 of 1000 bytes is also a failure, and no partial file is
            // kept.
            assertFalse(service.savePics(new ArrayList<>(Arrays.asList(new MyPic(url + "8001.jpg", missing)))));
            assertFalse(missing.exists());
        }
    }

    @Test
    public void failedDownloadGoesOnWithTheDbOnBoard() throws Exception {
        // A failed DB download shows the DB error toast and still goes on to MainActivity.
        shadowOf(downloadNewDb()).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        idle();
        assertEquals(app.getString(R.string.start_db_error), ShadowToast.getTextOfLatestToast());
        assertStarted(MainActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    /** Runs the zim service on the intent and waits until its downloads have ended. */
    private void downloadZims(Intent intent) throws InterruptedException {
        // The flag is set to true before the service runs. The loop then waits up to 300 rounds of
        // 20 ms for it to be cleared, and the assert after the loop fails if it never is.
        prefs.saveBooleanPreferences(DownloadZimService.IS_ZIMS_DOWNLOADING_PREF, true);
        Robolectric.buildIntentService(DownloadZimService.class, intent).create().handleIntent();
        for (int i = 0; i < 300 && prefs.loadBooleanPreferences(DownloadZimService.IS_ZIMS_DOWNLOADING_PREF); i++) {
            Thread.sleep(20);
        }
        assertFalse(prefs.loadBooleanPreferences(DownloadZimService.IS_ZIMS_DOWNLOADING_PREF));
    }

    @Test
    public void zimFetchedBesideABundledOneIsInstalledOnce() throws Exception {
        File content = new File(app.getCacheDir(), "content/files");
        String config = FileUtils.readFileToString(new File("stubs/content/files/configs/1268.json"), "UTF-8");
        // Adds a de entry at the front of the zims list by replacing the list's opening text.
        FileUtils.writeStringToFile(new File(content, "configs/1268.json"), config.replace("\"zims\": [",
                "\"zims\": [{\"lang\": \"de\", \"md5\": \"e259c72e83ae50ede27c7994925de061\"}, "), "UTF-8");
        FileUtils.writeStringToFile(new File(content, "zimfiles/1268/de.zim"), "de guide", "UTF-8");
        // Restarting the server on cacheDir/content makes it serve the edited config and the
        // de.zim written above.
        ContentServer.start(content.getParentFile());
        prefs.saveStringPreferences("sqlite_hash_1268", CONFIG_HASH);
        start();
        assertStarted(MainActivity.class, waitForStartedActivity());
        shadowOf(app).getNextStartedService(); // BinderService
        Intent zims = shadowOf(app).getNextStartedService();
        // Only de is asked for, because the bundled zim already passes its check.
        assertArrayEquals(new String[]{"de"}, zims.getStringArrayExtra("langs"));
        downloadZims(zims);

        ZimFileHelper helper = new ZimFileHelper(app, "1268");
        assertTrue(new File(helper.getZimDirectory(), "de.zim").exists());
        // After the fetch, two zims pass the check: the bundled one and de. A second start then
        // finds nothing to fetch and starts only BinderService.
        assertEquals(2, helper.getCheckedZimLangs("1268").length);
        start();
        assertStarted(MainActivity.class, waitForStartedActivity());
        assertStarted(BinderService.class, shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedService()); // nothing to fetch
    }

    @Test
    public void downloadedZimWithAWrongMd5IsNotInstalled() throws Exception {
        // The md5 given for en here differs from the one the served en.zim has in
        // configIsSavedAndBundledDataReachesMain. The file is downloaded to the temp directory at
        // full length but not moved into the zim directory, and no zim counts as checked.
        Prefs.setZimsMd5ToCheck("[{\"lang\":\"en\",\"md5\":\"00000000000000000000000000000000\"}]", "1268");
        downloadZims(new Intent().putExtra("langs", new String[]{"en"}));
        ZimFileHelper zims = new ZimFileHelper(app, "1268");
        assertEquals(new File("stubs/content/files/zimfiles/1268/en.zim").length(), new File(zims.getTempZimDirectory(), "en.zim").length());
        assertFalse(new File(zims.getZimDirectory(), "en.zim").exists());
        assertEquals(0, zims.getCheckedZimLangs("1268").length);
    }

    @Test
    public void brokenOffZimDownloadEndsThePass() throws Exception {
        // This md5 matches the served en.zim, so only the broken-off body keeps the file out of
        // the zim directory. downloadZims still sees the pass end.
        Prefs.setZimsMd5ToCheck("[{\"lang\":\"en\",\"md5\":\"06147e53598ca8cb25b8bac5e4f7a2ed\"}]", "1268");
        try (ServerSocket server = cutOffServer()) {
            downloadZims(new Intent().putExtra("langs", new String[]{"en"}));
        }
        assertFalse(new File(new ZimFileHelper(app, "1268").getZimDirectory(), "en.zim").exists());
    }
}
