/*
 * Checks that the tracker's first-time setup switches the tracker on in a fresh preference store.
 * It also checks that a second run leaves alone a status the user has switched off since. Both
 * runs use new helper instances over one context, so only the saved preferences carry state from
 * one run to the next.
 */
package com.beldario.cityguides1268.helpers;

import android.content.Context;

import com.beldario.cityguides1268.activities.TLMainActivity;
import com.beldario.cityguides1268.helper.MyPreferencesManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TourmalineHelperTest {
    @Test
    public void enablesTheTrackerOnlyTheFirstTime() {
        Context context = RuntimeEnvironment.getApplication();
        MyPreferencesManager prefs = new MyPreferencesManager(context);
        new TourmalineHelper(context).setTLEnableAutoFirstTime();
        assertTrue(prefs.loadBooleanPreferences(TLMainActivity.TRACKER_IS_AB_CHECKED));
        assertTrue(prefs.loadBooleanPreferences(TLMainActivity.TRACKER_STATUS_PREF));

        // A tracker the user turned off stays off.
        prefs.saveBooleanPreferences(TLMainActivity.TRACKER_STATUS_PREF, false);
        // A second first-time call must not touch the stored status. It stays false instead of
        // being set back to true.
        new TourmalineHelper(context).setTLEnableAutoFirstTime();
        assertFalse(prefs.loadBooleanPreferences(TLMainActivity.TRACKER_STATUS_PREF));
    }
}
