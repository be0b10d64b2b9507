/*
 * Exercises detail fragments on a host activity, with the test database copied and a locally
 * signed-in FirebaseAuth user. Tapping AttractionFragment's favorite writes the attraction under
 * user-points/<uid>/1268/attractions/<server id> and flags it in both UserTable and MarkersTable;
 * a second tap undoes both. ContactPageFragment shows additional info and stores markers under
 * poi. The MainActivity pop-up saves its don't-show preference and closes, and
 * SinglePopUpFragment's buy opens SaleActivity. The add, click and read helpers each idle the main
 * looper afterwards.
 */
package com.beldario.cityguides1268.fragments;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.database.MainMenu;
import com.beldario.cityguides1268.database.MarkersTable;
import com.beldario.cityguides1268.database.UserTable;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.MarkersHelper;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Marker;
import com.beldario.cityguides1268.sale.SaleActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.database.DatabaseError;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final String dbFileName = new Settings().getDbFileName(app, "1268", "test");
    private AppCompatActivity host;
    private String uid;

    @Before
    public void setUp() {
        new MainMenu(app, dbFileName).copyDatabaseFromAsset();
        // Signing in before each test supplies the uid that every user-points path contains;
        // tearDown signs out so the next test starts fresh.
        uid = FirebaseAuth.getInstance().signInLocally().getUid();
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private void add(Fragment fragment) {
        // Adding into android.R.id.content and idling afterwards commits the fragment, so its
        // views can be found at once.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment)
                .addToBackStack(null).commit();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        host.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The one-element array lets the anonymous listener hand back the snapshot. The result stays
     * null if the listener has not fired by the time the looper is idle, and onCancelled leaves it
     * null.
     */
    private DataSnapshot read(String path) {
        final DataSnapshot[] result = new DataSnapshot[1];
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot dataSnapshot) {
                result[0] = dataSnapshot;
            }

            public void onCancelled(DatabaseError databaseError) {
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        return result[0];
    }

    /**
     * Packs both tables into one number: UserTable's matching row count times 10, plus 1 if
     * MarkersTable has any favorite row for the id. Stored once in each table gives 11, removed
     * from both gives 0, and two user rows would give 20 or 21.
     */
    private int flags(String serverId) {
        UserTable userTable = new UserTable(app);
        int user = userTable.select(new String[]{"favorite"}, "server_id=? AND favorite=?", new String[]{serverId, "1"}).size();
        MarkersTable markersTable = new MarkersTable(app, dbFileName);
        int main = markersTable.select(new String[]{"favorite"}, "server_id=? AND favorite=?", new String[]{serverId, "1"}).size();
        return user * 10 + Math.min(main, 1);
    }

    @Test
    public void favoriteToggleWritesAndRemovesTheAttraction() {
        // Takes the first English attraction for guide 1268; the test expects it to be Belfry of
        // Bruges with server id 5001.
        Attraction belfry = new MarkersHelper(app).getAttractions("en", "1268", null).get(0);
        Bundle bundle = new Bundle();
        bundle.putSerializable("attraction", belfry);
        AttractionFragment fragment = AttractionFragment.newInstance(bundle);
        // Points the fragment at the test database, so flags() reads the same MarkersTable file
        // that the toggle writes.
        fragment.setDbFileName(dbFileName);
        add(fragment);
        assertEquals("Belfry of Bruges", ((TextView) host.findViewById(R.id.detail_title)).getText().toString());

        click(R.id.detail_favorite);
        String path = "user-points/" + uid + "/1268/attractions/5001";
        // The stored node deserializes back into an Attraction, and its address shows the whole
        // object was written, not just a flag.
        assertEquals("Markt 7, 8000 Brugge", read(path).getValue(Attraction.class).getAddress());
        assertEquals(11, flags("5001"));

        click(R.id.detail_favorite);
        assertNull(read(path).getValue());
        assertEquals(0, flags("5001"));
    }

    @Test
    public void markerPageShowsMoreInfoAndKeepsItsFavoriteUnderPoi() {
        Marker marker = new Marker();
        marker.setTitle("Brugge railway station");
        marker.setServerId("6001");
        Bundle bundle = new Bundle();
        bundle.putSerializable("marker", marker);
        ContactPageFragment fragment = new ContactPageFragment();
        fragment.setArguments(bundle);
        fragment.setDbFileName(dbFileName);
        add(fragment);
        // The info is set after the fragment is added, and loadMyView is called again to redraw
        // with it; the pair is shown as "key: value".
        fragment.setAdditionalInfo(new JsonParser().parse("{\"trains\":\"every 10 min\"}"));
        fragment.loadMyView();
        assertEquals("trains: every 10 min", ((TextView) host.findViewById(R.id.detail_more)).getText().toString());

        click(R.id.detail_favorite);
        assertEquals("Brugge railway station", read("user-points/" + uid + "/1268/poi/6001").getValue(Marker.class).getTitle());
        // Closing removes the fragment's views, so detail_more no longer exists in the host.
        click(R.id.detail_close);
        assertNull(host.findViewById(R.id.detail_more));
    }

    @Test
    public void popUpSavesDontShowClosesThroughTheMainScreenAndBuyOpensSale() {
        // With the flag false, MainActivity shows its pop-up during setup, so the pop-up buttons
        // below exist.
        MainActivity.isPopupShowed = false;
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.pop_up_dont_show);
        assertTrue(new MyPreferencesManager(app).loadBooleanPreferences(MainActivity.IS_POPUP_DONT_SHOW));
        click(R.id.pop_up_close);
        assertTrue(host.getSupportFragmentManager().getFragments().isEmpty());

        // A fresh plain host tests SinglePopUpFragment on its own; the int given to newInstance is
        // not checked.
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        add(SinglePopUpFragment.newInstance(0xFFFF0000));
        click(R.id.pop_up_buy);
        assertEquals(SaleActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        // Besides starting SaleActivity, buy removes the pop-up's views.
        assertNull(host.findViewById(R.id.pop_up_buy));
    }
}
