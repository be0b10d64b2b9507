/*
 * Drives the full-screen map activity under Robolectric through three areas: marker search, the
 * paid-access gate that closes the map on a later opening, and the route-day picker. Every test
 * opens the activity through open(), which runs its lifecycle and then drains the main looper, so
 * posted work has finished before views are read. setUp copies the bundled database in first, so
 * each activity built here has data to read. tearDown signs out of FirebaseAuth, so a sign-in made
 * for the route test does not reach later tests.
 */
package com.beldario.cityguides1268.map_module;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.database.MainMenu;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.helper.Settings;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SuperMapActivityTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        new MainMenu(ctx, new Settings().getDbFileNameIfDbNotExisting(ctx)).copyDatabaseFromAsset();
    }

    @After
    public void tearDown() {
        FirebaseAuth.getInstance().signOut();
    }

    private SuperMapActivity open() {
        SuperMapActivity map = Robolectric.buildActivity(SuperMapActivity.class).setup().get();
        // Without this idle, work the activity posts during setup could still be pending when a
        // test reads the list or looks for dialogs.
        shadowOf(getMainLooper()).idle();
        return map;
    }

    private List<String> results(SuperMapActivity map) {
        ListView lv = map.findViewById(R.id.super_map_search_results);
        List<String> rows = new ArrayList<>();
        // The adapter is checked for null on every round, so a cleared search (null adapter) gives
        // an empty list instead of failing. Each row keeps the marker name on its first line, so
        // split("\n")[0] reduces a row such as "Belfry of Bruges\n..." to "Belfry of Bruges".
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            rows.add(((String) lv.getAdapter().getItem(i)).split("\n")[0]);
        }
        return rows;
    }

    @Test
    public void searchFindsMarkersByNameCategoryAndAddressAndClears() {
        SuperMapActivity map = open();
        View circles = map.findViewById(R.id.super_map_circles);
        // Opening search shows the search panel, hides the circles view and hides the toolbar's
        // own search item.
        shadowOf(map).clickMenuItem(R.id.action_bar_search);
        assertEquals(View.VISIBLE, map.findViewById(R.id.super_map_search_container).getVisibility());
        assertEquals(View.GONE, circles.getVisibility());
        MenuItem searchItem = ((Toolbar) map.findViewById(R.id.super_map_toolbar)).getMenu().findItem(R.id.action_bar_search);
        assertFalse(searchItem.isVisible());

        EditText field = map.findViewById(R.id.super_map_search_text);
        // The lowercase query finds the capitalised name, so matching ignores case. The three
        // queries hit a name, a category and a street. Mariastraat returns two markers, and the
        // asserts fix the order the adapter gives them in.
        field.setText("belfry");
        assertEquals(List.of("Belfry of Bruges"), results(map));
        field.setText("Museums");
        assertEquals(List.of("Groeningemuseum", "Saint John's Hospital"), results(map));
        field.setText("Mariastraat");
        assertEquals(List.of("Saint John's Hospital", "Church of Our Lady"), results(map));

        // A query with no match gives an empty list and shows the no-results view.
        field.setText("zzz");
        assertEquals(List.of(), results(map));
        assertEquals(View.VISIBLE, map.findViewById(R.id.super_map_no_results).getVisibility());

        field.setText("markt");
        // Clearing removes the adapter entirely rather than leaving an empty one, and it hides the
        // no-results view again.
        map.findViewById(R.id.super_map_search_clear).performClick();
        assertNull(((ListView) map.findViewById(R.id.super_map_search_results)).getAdapter());
        assertEquals(View.GONE, map.findViewById(R.id.super_map_no_results).getVisibility());

        // Back with the search panel open only closes the panel: the circles and the search item
        // return and the activity keeps running.
        map.onBackPressed();
        assertEquals(View.GONE, map.findViewById(R.id.super_map_search_container).getVisibility());
        assertEquals(View.VISIBLE, circles.getVisibility());
        assertTrue(searchItem.isVisible());
        assertFalse(map.isFinishing());
    }

    @Test
    public void accessIsBlockedFromTheFifthOpening() {
        // The counter starts at 3, with language de and paid status 1. The first opening after
        // that shows no alert and the second opening does.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putString("start_default_language", "de").putInt("offline_map_show_calculate_counter", 3).apply();
        Prefs.setPaidAppStatus(1);
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        SuperMapActivity map = open();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("offline map"));
        // The negative button closes the map. The looper is idled so work queued by the click has
        // run before isFinishing is checked.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(map.isFinishing());
    }

    private void pick(int days) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // As a user's scroll does: the value change is reported to the listener.
        ReflectionHelpers.callInstanceMethod(dialog.findViewById(R.id.route_dialog_picker), "setValueInternal",
                ClassParameter.from(int.class, days), ClassParameter.from(boolean.class, true));
        // The OK click applies the chosen number. Idling lets the list update, or the confirm
        // dialog appear, before the caller checks.
        dialog.findViewById(R.id.route_dialog_ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void routeDaysAreAddedAndRemovedThroughThePicker() {
        // The test signs in before opening the map, and tearDown signs out again.
        FirebaseAuth.getInstance().signInLocally();
        SuperMapActivity map = open();
        ListView days = map.findViewById(R.id.super_map_days_list);

        map.findViewById(R.id.super_map_days).performClick();
        pick(3);
        assertEquals(3, days.getAdapter().getCount());
        assertEquals("Day 3", days.getAdapter().getItem(2));

        map.findViewById(R.id.super_map_days).performClick();
        // Going from 3 days down to 1 removes 3 - 1 = 2 days, which is the number the confirmation
        // names. The list shrinks to one row after the positive button.
        pick(1);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Remove 2 days?"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, days.getAdapter().getCount());

        // The days are kept: a reopened map lists the one left.
        SuperMapActivity reopened = open();
        assertEquals("Day 1", ((ListView) reopened.findViewById(R.id.super_map_days_list)).getAdapter().getItem(0));
    }
}
