/*
 * Robolectric tests of the secondary screens: attraction lists, restaurants, hotels, favorites,
 * weather, the picture gallery and a guide entry. Each test launches one activity with the extras
 * the screen reads, then checks its screen_list ListView and the detail views a row click shows.
 * setUp puts the bundled database in place and starts the content server. tearDown stops the
 * server and signs out, so every test starts with the server running and no one signed in.
 * Asynchronous results are awaited with waitFor, which idles the main looper between tries.
 */
package com.beldario.cityguides1268.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.database.MainMenu;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.map_module.MapGalleryActivity;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Marker;
import com.beldario.cityguides1268.weather.WeatherActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.inicall.hotels.fragments.HotelDetailFragment;
import com.mobotex.zim.ZimFileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Calendar;
import java.util.concurrent.Callable;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The app id used in the Firebase paths and for the zim files.
     */
    private final String appId = "1268";

    @Before
    public void setUp() throws Exception {
        new MainMenu(app, new Settings().getDbFileNameIfDbNotExisting(app)).copyDatabaseFromAsset();
        ContentServer.start();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
        FirebaseAuth.getInstance().signOut();
    }

    private <T extends AppCompatActivity> T open(Class<T> type, Intent intent) {
        // setClass fills in the target, so callers pass only the extras; setup() runs the activity
        // up to visible.
        return Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get();
    }

    private static ListView list(AppCompatActivity activity) {
        return (ListView) activity.findViewById(R.id.screen_list);
    }

    /** The list's rows, its ad footer left out. */
    private static int rows(AppCompatActivity activity) {
        // getCount includes the ad footer: for two attractions and one footer it gives 3, and this
        // returns 2.
        return list(activity).getCount() - list(activity).getFooterViewsCount();
    }

    private static String row(AppCompatActivity activity, int position) {
        // A row's text is the adapter item's toString, so expected strings follow the item
        // classes' formats.
        return String.valueOf(list(activity).getAdapter().getItem(position));
    }

    private static void click(AppCompatActivity activity, int position) {
        // No row view is needed: the list's item click listener gets the position, with the same
        // value as id. Idling then lays out the detail it opens.
        list(activity).performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(AppCompatActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Up to 500 tries, 10 ms apart, about 5 s; on timeout it returns quietly and the next
        // assertion reports the failure.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void attractionsOfCategoriesOpenWithTheirMoreInfo() throws Exception {
        final AttractionsActivity activity = open(AttractionsActivity.class, new Intent()
                .putExtra("title", "Museums").putExtra("url", "101").putExtra("catIds", new String[]{"2"}));
        // The title extra becomes the action bar title; catIds limits map 101 to category 2, here
        // two rows.
        assertEquals("Museums", activity.getSupportActionBar().getTitle());
        assertEquals(2, rows(activity));
        assertEquals("Groeningemuseum", row(activity, 0));

        click(activity, 0);
        assertEquals("Groeningemuseum", text(activity, R.id.detail_title));
        // More info is fetched after the click, so the test waits for the text before comparing
        // it.
        waitFor(() -> !text(activity, R.id.detail_more).isEmpty());
        assertEquals("hours: 9:30-17:00, closed Monday\ntickets: 15 EUR", text(activity, R.id.detail_more));

        // No attractions map: MainActivity passes an empty "url".
        assertEquals(0, rows(open(AttractionsActivity.class, new Intent().putExtra("url", ""))));
    }

    @Test
    public void failedMoreInfoFetchShowsNetworkError() throws Exception {
        // Restarting the server on an empty directory makes the more-info fetch fail.
        ContentServer.start(Files.createTempDirectory("empty").toFile());
        final AttractionsActivity activity = open(AttractionsActivity.class,
                new Intent().putExtra("title", "Things to do").putExtra("url", "101"));
        // Without catIds the whole list shows, and row 0 is the Belfry.
        click(activity, 0);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Network error", ShadowToast.getTextOfLatestToast());
        // The failed fetch leaves the title shown and the more-info text empty.
        assertEquals("Belfry of Bruges", text(activity, R.id.detail_title));
        assertEquals("", text(activity, R.id.detail_more));
    }

    @Test
    public void restaurantPageOpensAndCloses() {
        RestActivity activity = open(RestActivity.class, new Intent().putExtra("title", "Restaurants"));
        assertEquals("Restaurants", activity.getSupportActionBar().getTitle());
        assertEquals(4, rows(activity));
        click(activity, 0);
        assertEquals("De Vlaamsche Pot", text(activity, R.id.detail_title));
        assertTrue(text(activity, R.id.detail_text).startsWith("Flemish\nHelmstraat 3"));
        activity.findViewById(R.id.detail_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null lookup shows the detail views were removed.
        assertNull(activity.findViewById(R.id.detail_title));
    }

    @Test
    public void hotelsBestRatedFirstAndTheirPage() {
        HotelActivity activity = open(HotelActivity.class, new Intent()
                .putExtra("db_name", "main_1268.sqlite").putExtra("table_name", "hotels").putExtra("main_color", 0xFF00AA00));
        // Rows are sorted best rated first and read as the name, two spaces, then the rating.
        assertEquals(6, rows(activity));
        assertEquals("The Pand Hotel  9.3", row(activity, 0));
        click(activity, 0);
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.screen_container);
        assertTrue(page instanceof HotelDetailFragment);
        // Closing removes the HotelDetailFragment from the container.
        activity.closeHotelDetailFragment();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(activity.getSupportFragmentManager().findFragmentById(R.id.screen_container));
    }

    @Test
    public void favoritesOfTheSignedInUserOpenTheirPages() {
        String uid = FirebaseAuth.getInstance().signInLocally().getUid();
        DatabaseReference points = FirebaseDatabase.getInstance().getReference().child("user-points").child(uid).child(appId);
        // Attractions and markers go under separate children of the user's points; the string
        // value stored below is not a marker and is left out.
        points.child("attractions").child("5003").setValue(new Attraction("Rozenhoedkaai", 51.2, 3.2, "", "5003"));
        Marker marker = new Marker();
        marker.setTitle("Tourist office");
        marker.setServerId("6002");
        points.child("poi").child("6002").setValue(marker);
        points.child("poi").child("6003").setValue("no marker"); // skipped, as on the main screen

        FavoritesActivity activity = open(FavoritesActivity.class, new Intent().putExtra("title", "Favorites"));
        shadowOf(Looper.getMainLooper()).idle();
        // The two valid points make two rows, the attraction first.
        assertEquals(2, list(activity).getCount());
        assertEquals("Rozenhoedkaai", row(activity, 0));
        click(activity, 1);
        assertEquals("Tourist office", text(activity, R.id.detail_title));
    }

    @Test
    public void weatherDaysInCelsiusOrFahrenheit() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(2024, Calendar.MAY, 5, 9, 0);
        // day5 is 9:00 on day 5, in seconds; +86400 is day 6 at 9:00 and +90000 day 6 at 10:00, so
        // the list groups into two days.
        long day5 = calendar.getTimeInMillis() / 1000;
        MyPreferencesManager prefs = new MyPreferencesManager(app);
        prefs.saveStringPreferences("weather_data", "{\"list\":[{\"dt\":" + day5 + ",\"main\":{\"temp\":10}},{\"dt\":"
                + (day5 + 86400) + ",\"main\":{\"temp\":20}},{\"dt\":" + (day5 + 90000) + ",\"main\":{\"temp\":15}}]}");
        WeatherActivity activity = open(WeatherActivity.class, new Intent());
        assertEquals(2, list(activity).getCount());
        // Day 6 has readings 20 and 15, shown as min / max with the unit.
        assertEquals("6: 15° / 20°C", row(activity, 1));

        // With is_f set, 10 °C becomes 50 °F; day 5 has one reading, so its min and max are both
        // 50.
        prefs.saveBooleanPreferences("is_f", true);
        assertEquals("5: 50° / 50°F", row(open(WeatherActivity.class, new Intent()), 0));
    }

    @Test
    public void galleryShowsTheAttractionsBigPictures() {
        MapGalleryActivity activity = open(MapGalleryActivity.class, new Intent());
        // One row per attraction picture; row 0 is the 600x390 picture of the first attraction.
        assertEquals(10, list(activity).getCount());
        assertEquals("http://mt.cityguides.example/files/pics/1268/600x390_5001.jpg", row(activity, 0));
    }

    @Test
    public void guideEntryOfZimId() {
        // The checked-zim entry gives menu ids 1 and 2 their titles, so zim_id 2 should show
        // "Food".
        Prefs.setZimsMd5Checked("[{\"lang\":\"en\",\"md5\":\"06147e53598ca8cb25b8bac5e4f7a2ed\","
                + "\"menu\":[{\"id\":1,\"title\":\"History\"},{\"id\":2,\"title\":\"Food\"}]}]", appId);
        new ZimFileHelper(app, appId).copyZimFromAssets("en");
        ZimActivity activity = open(ZimActivity.class, new Intent().putExtra("titleColor", 0xFF0000FF)
                .putExtra("zim_id", 2).putExtra("appId", appId).putExtra("unitId", "").putExtra("isShowAd", false));
        // The title is the first child of the root view placed in the content frame.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Food", ((TextView) layout.getChildAt(0)).getText().toString());
    }
}
