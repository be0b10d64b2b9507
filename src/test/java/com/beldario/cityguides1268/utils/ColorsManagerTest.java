/*
 * Pins ColorsManager's title color default and getColorByArray's handling of short, null and
 * non-numeric arrays under Robolectric.
 */
package com.beldario.cityguides1268.utils;

import android.content.Context;
import android.graphics.Color;

import com.beldario.cityguides1268.helper.MyPreferencesManager;

import org.json.simple.JSONValue;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ColorsManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void titleColorFallsBackToBlueUntilSet() {
        MyPreferencesManager prefs = new MyPreferencesManager(context);
        assertEquals(Color.BLUE, new ColorsManager(context).getTitleColor(prefs));
        new ColorsManager(context).setTitleColor(Color.RED);
        // A fresh ColorsManager reads the red, so the set color outlives the instance that stored
        // it.
        assertEquals(Color.RED, new ColorsManager(context).getTitleColor(prefs));
    }

    @Test
    public void colorByArrayReadsRgbAndToleratesBadInput() {
        ColorsManager colorsManager = new ColorsManager(context);
        // Only the first three entries count; 40 is ignored and alpha comes from the argument.
        assertEquals(Color.argb(255, 10, 20, 30), colorsManager.getColorByArray(JSONValue.parse("[10,20,30,40]"), 255));
        // Two entries give black at the passed alpha, every channel 0.
        assertEquals(Color.argb(128, 0, 0, 0), colorsManager.getColorByArray(JSONValue.parse("[10,20]"), 128));
        assertEquals(Color.argb(255, 0, 0, 0), colorsManager.getColorByArray(null, 255));
        // The bad entry zeroes green and blue, though blue is 10.
        assertEquals(Color.argb(255, 255, 0, 0), colorsManager.getColorByArray(JSONValue.parse("[255,\"x\",10]"), 255));
    }
}
