package com.beldario.cityguides1268.ads;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.AttractionsActivity;
import com.beldario.cityguides1268.database.MainMenu;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Keeps only the titles, so a displayed title can be matched against a freshly built default
     * list.
     */
    private ArrayList<String> titles(ArrayList<PopUpItem> items) {
        ArrayList<String> titles = new ArrayList<>();
        for (PopUpItem item : items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void defaultItemsDependOnIdAndLanguage() {
        // With these flags and no saved start language, the list has two items.
        ArrayList<PopUpItem> items = new AdsHelper(false, true, app).loadDefaultPopUpItemsForGuide(app);
        assertEquals(2, items.size());

        // An English device whose city speaks German gets the German phrasebook too.
        new MyPreferencesManager(app).saveStringPreferences("start_default_language", "de");
        items = new AdsHelper(false, false, app).loadDefaultPopUpItemsForGuide(app);
        assertEquals(4, items.size());
        assertEquals(PopUpItem.OPEN_IN_STORE_ALL_IN_ONE, items.get(2).type);
        assertEquals(app.getString(R.string.german_phrasebook), items.get(3).title);
    }

    /** Opens the attractions list as the main screen does, then the first attraction's page. */
    private AttractionsActivity openListAndPage() {
        // The copy uses the name getDbFileNameIfDbNotExisting returns and must happen before
        // setup, because the activity reads the database when it is created.
        new MainMenu(app, new Settings().getDbFileNameIfDbNotExisting(app)).copyDatabaseFromAsset();
        AttractionsActivity activity = Robolectric.buildActivity(AttractionsActivity.class, new Intent(app, AttractionsActivity.class)
                .putExtra("title", "Things to do").putExtra("url", "101")).setup().get();
        ((ListView) activity.findViewById(R.id.screen_list)).performItemClick(null, 0, 0);
        // performItemClick at position 0 opens the first attraction's page. Idling lets that page
        // be built, so detail_ad has content before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void assertOpensTheStore(View button) {
        button.performClick();
        // The started intent is taken from the application's shadow, and the assertion message
        // prints the actual URI if the prefix check fails.
        String page = shadowOf(app).getNextStartedActivity().getDataString();
        assertTrue(page, page.startsWith("market://details?id=com."));
    }

    @Test
    public void listAndAttractionPageShowAnInHouseItemWithoutAGuideUnitId() {
        AttractionsActivity activity = openListAndPage();
        ListView list = activity.findViewById(R.id.screen_list);
        // The footer is the adapter's last view, because the adapter ListView wraps around its own
        // places footers after the data rows.
        View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
        assertOpensTheStore(footer.findViewById(R.id.ads_my_native_button));
        ViewGroup slot = activity.findViewById(R.id.detail_ad);
        String title = ((TextView) slot.findViewById(R.id.pop_up_item_title)).getText().toString();
        // The slot's title must be one of the default items, without fixing which one.
        assertTrue(titles(new AdsHelper(false, false, app).loadDefaultPopUpItemsForGuide(app)).contains(title));
        assertOpensTheStore(slot.findViewById(R.id.pop_up_item_button));
    }

    @Test
    public void premiumShowsNoSlot() {
        // An offline_map_access value of 1 marks premium, the same value AccessHelperTest and
        // BillingActivityTest treat as premium.
        new MyPreferencesManager(app).saveIntPreferences("offline_map_access", 1);
        AttractionsActivity activity = openListAndPage();
        assertEquals(0, ((ListView) activity.findViewById(R.id.screen_list)).getFooterViewsCount());
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.detail_ad)).getChildCount());
    }
}
