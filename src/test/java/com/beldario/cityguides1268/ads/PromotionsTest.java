package com.beldario.cityguides1268.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.helper.MyPreferencesManager;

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

    private ArrayList<String> titles(ArrayList<PopUpItem> items) {
        ArrayList<String> titles = new ArrayList<>();
        for (PopUpItem item : items) {
            titles.add(item.title);
        }
        return titles;
    }

    @Test
    public void defaultItemsDependOnIdAndLanguage() {
        ArrayList<PopUpItem> items = new AdsHelper(false, true, app).loadDefaultPopUpItemsForGuide(app);
        assertEquals(2, items.size());

        // An English device whose city speaks German gets the German phrasebook too.
        new MyPreferencesManager(app).saveStringPreferences("start_default_language", "de");
        items = new AdsHelper(false, false, app).loadDefaultPopUpItemsForGuide(app);
        assertEquals(4, items.size());
        assertEquals(PopUpItem.OPEN_IN_STORE_ALL_IN_ONE, items.get(2).type);
        assertEquals(app.getString(R.string.german_phrasebook), items.get(3).title);
    }

    @Test
    public void inHouseAdFillsTheContainerAndItsButtonOpensTheStore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        // No ad unit id saved for the guide: an in-house promotion is shown.
        new NativeAdsHelper(activity, false, false).addNativeAd(container, NativeAdsHelper.NATIVE_AD_TYPE.MAIN_MENU);
        assertEquals(1, container.getChildCount());
        String title = ((TextView) container.findViewById(R.id.pop_up_item_title)).getText().toString();
        assertTrue(titles(new AdsHelper(false, false, app).loadDefaultPopUpItemsForGuide(app)).contains(title));

        ((Button) container.findViewById(R.id.pop_up_item_button)).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=com."));
    }
}
