/*
 * Robolectric tests of the main screen, each building a fresh MainActivity over the bundled guide
 * database and checking its center menu, drawer, snackbars, fragments and the activities it
 * starts. The helpers flatten a view tree into one string of TextView texts, each followed by "|".
 * They find menu sections by title and take started intents one at a time, so each started() call
 * sees the next launch in order. setUp resets the shared state before each test: the database, the
 * Firebase sign-in and the static popup flag. The content server runs for the length of each test,
 * and work posted by the activity runs when the tests idle the main looper.
 */
package com.beldario.cityguides1268.activities;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.beldario.cityguides1268.AboutActivity;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.billing.BillingActivity;
import com.beldario.cityguides1268.database.MainMenu;
import com.beldario.cityguides1268.fragments.AttractionFragment;
import com.beldario.cityguides1268.fragments.ContactPageFragment;
import com.beldario.cityguides1268.fragments.SinglePopUpFragment;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.MarkersHelper;
import com.beldario.cityguides1268.map_module.MapGalleryActivity;
import com.beldario.cityguides1268.map_module.SuperMapActivity;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Marker;
import com.beldario.cityguides1268.objects.UserLog;
import com.beldario.cityguides1268.preferences.SettingsActivity;
import com.beldario.cityguides1268.start.StartActivity;
import com.beldario.cityguides1268.weather.WeatherActivity;
import com.google.android.gms.ads.AdView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.mobotex.zim.ZimFileHelper;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private MyPreferencesManager prefs;
    /**
     * Set by open(); section, clickTitle, started and snackText all read whichever activity was
     * opened last.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Writes and reads the same shared preferences the activity uses, as the is_db_need_update
        // check after the snackbar action shows.
        prefs = new MyPreferencesManager(app);
        // Puts the bundled menu database in place before any activity is built; the popup test
        // later deletes rows from it.
        new MainMenu(app, new Settings().getDbFileNameIfDbNotExisting(app)).copyDatabaseFromAsset();
        // Each test starts signed out; the favorites and location tests sign in locally
        // themselves.
        FirebaseAuth.getInstance().signOut();
        // The flag is static and so outlives any one activity; true keeps the first-launch popup
        // from showing, and only the two popup tests clear it.
        MainActivity.isPopupShowed = true;
        // Started for every test so network fetches made by the activity get an answer; tearDown
        // stops it.
        ContentServer.start();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    private MainActivity open() {
        // setup() takes the activity through create, start, resume and visible; idling afterwards
        // runs the work those steps posted to the main looper.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Depth-first walk: a TextView yields its text plus "|", a ViewGroup the texts of its children
     * in order, any other view nothing. A section titled Map with items A and B yields "Map|A|B|".
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        String s = "";
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }

    /** The menu section whose title reads the string. */
    private View section(int title) {
        ViewGroup menu = activity.findViewById(R.id.main_center_menu);
        for (int i = 0; i < menu.getChildCount(); i++) {
            // Matching the title plus "|" requires the first text to equal the title exactly, so a
            // title that is only a prefix of another section's title does not match; the first
            // matching child wins.
            if (texts(menu.getChildAt(i)).startsWith(activity.getString(title) + "|")) return menu.getChildAt(i);
        }
        // Fails the test with the missing title as its message.
        throw new AssertionError(activity.getString(title));
    }

    private void clickTitle(int title) {
        // Plain sections carry a menu_section_title view; when it is absent the click goes to
        // menu_recycler_title, the title of sections built around a RecyclerView.
        View button = section(title).findViewById(R.id.menu_section_title);
        (button != null ? button : section(title).findViewById(R.id.menu_recycler_title)).performClick();
    }

    private String started() {
        // Takes the next started intent off the shadow's queue, so each call sees a later launch;
        // null means nothing more was started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    private String snackText() {
        // Idles first so a snackbar posted by the last action is attached under the coordinator
        // layout before its text is read.
        ShadowLooper.idleMainLooper();
        return texts(activity.findViewById(R.id.coordinatorLayout));
    }

    private int childCount(DatabaseReference ref) {
        // A one-element array lets the anonymous listener change the count.
        final int[] count = {0};
        // Counts the children once; onCancelled leaves the count at 0.
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot ignored : dataSnapshot.getChildren()) count[0]++;
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // The value is read after idling the main looper; if the listener has not fired by then, 0
        // is returned.
        ShadowLooper.idleMainLooper();
        return count[0];
    }

    @Test
    public void sectionsComeFromTheBundledDbAndPrefs() throws Exception {
        // A checked, valid zim with three menus gives the guide section.
        new ZimFileHelper(app, "1268").copyZimFromAssets("en");
        // Marks the copied en zim as checked, with the three-entry menu the guide section needs,
        // before the activity reads these preferences on open.
        Prefs.setZimsMd5Checked("[{\"lang\":\"en\",\"md5\":\"06147e53598ca8cb25b8bac5e4f7a2ed\",\"menu\":"
                + "[{\"id\":1,\"title\":\"a\"},{\"id\":2,\"title\":\"b\"},{\"id\":3,\"title\":\"c\"}]}]", "1268");
        open();
        // section() throws for any missing title, so this loop asserts that all four sections
        // exist.
        for (int title : new int[]{R.string.travel_guide, R.string.default_map, R.string.default_hotels, R.string.default_favorite}) {
            section(title);
        }
        // Category tiles (three or more categories), the empty "Useful places" left out.
        String tiles = texts(section(R.string.things_to_do));
        // The tile text is the assertion message, so a failure prints what the section held.
        assertTrue(tiles, tiles.contains("Sights|") && tiles.contains("Parks and nature|") && !tiles.contains("Useful"));
        // The forecast fetched by the refresh is grouped into its three days.
        for (int i = 0; i < 200 && texts(section(R.string.weather)).split("° /").length != 4; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(4, texts(section(R.string.weather)).split("° /").length);
    }

    @Test
    public void menuClicksOpenTheirScreens() {
        open();
        // The title click opens the attractions list of map "101"; the intent is read directly for
        // its extra, which also takes it off the queue.
        clickTitle(R.string.things_to_do);
        assertEquals("101", shadowOf(activity).getNextStartedActivity().getStringExtra("url"));
        ViewGroup tiles = section(R.string.things_to_do).findViewById(R.id.menu_section_items);
        // Tile positions follow the menu layout: position 1 opens the gallery, position 3 a
        // category list whose first id is "2".
        tiles.getChildAt(1).performClick();
        assertEquals(MapGalleryActivity.class.getName(), started());
        tiles.getChildAt(3).performClick();
        assertEquals("2", shadowOf(activity).getNextStartedActivity().getStringArrayExtra("catIds")[0]);
        clickTitle(R.string.default_map);
        assertEquals(SuperMapActivity.class.getName(), started());
        clickTitle(R.string.default_hotels);
        assertEquals(HotelActivity.class.getName(), started());
        clickTitle(R.string.weather);
        assertEquals(WeatherActivity.class.getName(), started());
    }

    @Test
    public void favoritesNeedSignInAndComeFromTheUsersPoints() {
        open();
        // While signed out, the favorites title starts nothing and only shows the sign-in
        // snackbar.
        clickTitle(R.string.default_favorite);
        assertEquals(null, started());
        assertTrue(snackText().contains(activity.getString(R.string.sections_sign_in_text)));

        // Local sign-in gives a uid; the first bundled attraction is saved under that user's
        // points for app 1268.
        String uid = FirebaseAuth.getInstance().signInLocally().getUid();
        FirebaseDatabase.getInstance().getReference().child("user-points/" + uid + "/1268/attractions/a1")
                .setValue(new MarkersHelper(app).getAttractions("en", "1268", null).get(0));
        // A new activity is opened so the favorites section is built with the user signed in and
        // the saved point present.
        open();
        assertEquals(2, ((RecyclerView) section(R.string.default_favorite).findViewById(R.id.menu_recycler_view)).getAdapter().getItemCount());
        clickTitle(R.string.default_favorite);
        assertEquals(FavoritesActivity.class.getName(), started());
    }

    @Test
    public void popUpOpensOnceThenTheNoDatabaseSnackOffersTheDownload() {
        // Removing every map_list row with type_id 2 makes the activity treat addresses and points
        // of interest as not downloaded.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("main_1268.sqlite").getPath(), null, 0);
        db.delete("map_list", "type_id=?", new String[]{"2"});
        db.close();
        // Cleared so this first activity shows the popup.
        MainActivity.isPopupShowed = false;
        open();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof SinglePopUpFragment);
        String snack = activity.getString(R.string.addresses_and_poi_not_downloaded);
        // Back closes the popup first; only then is the no-database snackbar expected.
        activity.onBackPressed();
        assertTrue(snackText().contains(snack));

        // A second activity shows no popup, only the snackbar.
        open();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty() && snackText().contains(snack));
        // The snackbar action stores 1 in is_db_need_update and starts StartActivity.
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        assertEquals(1, prefs.loadIntPreferences("is_db_need_update"));
        assertEquals(StartActivity.class.getName(), started());
    }

    @Test
    public void premiumHidesTheBuyItemAndAdAndTheDrawerStartsItsScreens() {
        // With a banner unit id saved, the activity appends an AdView as the last child of the
        // center menu.
        prefs.saveStringPreferences("admob_number_banner_guide", "ca-app-pub-0000000000000000/1");
        // The billing bind intent is routed to the object below. Its getPurchases adds
        // offline_map_access to the base purchase lists, so the activity finds that product owned.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingStandIn"), new BillingStandIn() {
                    @Override
                    public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                        Bundle bundle = super.getPurchases(apiVersion, packageName, type, token);
                        bundle.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("offline_map_access");
                        bundle.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add("{}");
                        return bundle;
                    }
                });
        open();
        ViewGroup menu = activity.findViewById(R.id.main_center_menu);
        View ad = menu.getChildAt(menu.getChildCount() - 1);
        // Before billing answers, the ad is present and the buy item is shown.
        assertTrue(ad instanceof AdView && activity.navigationView.getMenu().findItem(R.id.nav_premium).isVisible());
        // A second of idling lets the binding and purchase query finish; then the buy item hides,
        // nav_premium_have shows and the ad is gone.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_premium).isVisible());
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_premium_have).isVisible());
        assertEquals(View.GONE, ad.getVisibility());

        int[] items = {R.id.nav_settings, R.id.nav_about, R.id.nav_map, R.id.nav_premium, R.id.nav_restaurants, R.id.nav_weather};
        Class<?>[] screens = {SettingsActivity.class, AboutActivity.class, SuperMapActivity.class, BillingActivity.class,
                RestActivity.class, WeatherActivity.class};
        // items and screens are parallel arrays: item i must start screens[i], and started() takes
        // the intents in the same order.
        for (int i = 0; i < items.length; i++) {
            activity.navigationView.getMenu().performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), started());
        }
    }

    @Test
    public void locationIsLoggedOnlyOver100KmFromTheSavedOnes() {
        String uid = FirebaseAuth.getInstance().signInLocally().getUid();
        // Entries are pushed under the user's uid and app id; childCount counts them after each
        // open.
        DatabaseReference log = FirebaseDatabase.getInstance().getReference().child("user_log/" + uid + "/1268");
        log.push().setValue(new UserLog(1, 51.2085, 3.2247)); // Bruges
        // The permission, an enabled GPS provider and a last known fix let the activity read a
        // location on open.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(51.0543); // Ghent, about 45 km away
        location.setLongitude(3.7174);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        open();
        // Ghent is under 100 km from the saved point, so nothing is pushed and the count stays 1.
        assertEquals(1, childCount(log));
        location.setLatitude(48.8566); // Paris
        location.setLongitude(2.3522);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
        // Paris is well over 100 km from the saved point, so this new activity pushes a second
        // entry.
        open();
        assertEquals(2, childCount(log));
    }

    @Test
    public void backAndHomeCloseDetailsInOrderAndRecreateRestoresTheDetail() {
        // The controller is kept so recreate() can be called on this same activity later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Attraction attraction = new MarkersHelper(app).getAttractions("en", "1268", null).get(2);
        // Two details are stacked: the marker detail, shown as ContactPageFragment, with the
        // attraction detail over it.
        activity.openDetailMarker(new Marker());
        activity.openDetailAttraction(attraction);
        ShadowLooper.idleMainLooper();
        // Back removes only the top detail and leaves the marker page.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        assertTrue(fragments.size() == 1 && fragments.get(0) instanceof ContactPageFragment);
        // The first Home press closes the last detail; the next, with no detail left, opens the
        // drawer.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        shadowOf(activity).clickMenuItem(android.R.id.home);
        // Nothing draws here, so the test ends the drawer's slide.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // computeScroll advances the slide the looper started, after which the drawer is visible
        // at the start edge.
        activity.mDrawer.computeScroll();
        assertTrue(activity.mDrawer.isDrawerVisible(Gravity.START));

        activity.openDetailAttraction(attraction);
        ShadowLooper.idleMainLooper();
        // recreate() rebuilds the activity from saved state; the attraction detail must come back
        // holding the same attraction in its arguments, compared by server id.
        MainActivity recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        AttractionFragment restored = (AttractionFragment) recreated.getSupportFragmentManager().getFragments().get(0);
        assertEquals(attraction.getServerId(), ((Attraction) restored.getArguments().getSerializable("attraction")).getServerId());
    }

    @Test
    public void theDetailIsBackWhenMainReturnsWithoutRecreation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().openDetailAttraction(new MarkersHelper(app).getAttractions("en", "1268", null).get(2));
        ShadowLooper.idleMainLooper();
        // The activity is stopped and its state saved but not destroyed, as when another screen
        // covers it.
        controller.pause().stop().saveInstanceState(new Bundle());
        ShadowLooper.idleMainLooper();
        // Coming back through restart keeps the same instance, and the detail must still be its
        // only fragment.
        controller.restart().start().resume();
        ShadowLooper.idleMainLooper();
        List<Fragment> fragments = controller.get().getSupportFragmentManager().getFragments();
        assertTrue(fragments.size() == 1 && fragments.get(0) instanceof AttractionFragment);
    }

    @Test
    public void aClosedDetailIsNotReopenedAfterARotation() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().openDetailAttraction(new MarkersHelper(app).getAttractions("en", "1268", null).get(2));
        ShadowLooper.idleMainLooper();
        // Back closes the detail before recreation, so the saved state must not bring it back.
        controller.get().onBackPressed();
        MainActivity recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(recreated.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void popUpRestoredAfterARotationClosesOnBack() {
        // Cleared so the popup shows on the first create.
        MainActivity.isPopupShowed = false;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        // The popup must survive recreation.
        MainActivity recreated = controller.recreate().get();
        ShadowLooper.idleMainLooper();
        assertTrue(recreated.getSupportFragmentManager().getFragments().get(0) instanceof SinglePopUpFragment);
        // Back closes the restored popup without finishing the activity.
        recreated.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(recreated.getSupportFragmentManager().getFragments().isEmpty());
        assertFalse(recreated.isFinishing());
    }
}
