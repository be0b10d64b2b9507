/*
 * Checks how AccessHelper gates a paid guide. isAccessDenied turns true after five addCounter
 * calls, or once saveBlockingFile has written mobotex/alert_1268 on external storage. An
 * offline_map_access value of 1 lifts the block. isNeedShowBuyAlert is false for a free app and
 * for a start language of "en" or empty. setUp marks the app paid with a "ru" start language
 * before each test.
 */
package com.beldario.cityguides1268.billing;

import android.content.Context;
import android.os.Environment;

import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AccessHelperTest {
    private Context context;
    private MyPreferencesManager prefs;
    private final AccessHelper accessHelper = new AccessHelper();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = new MyPreferencesManager(context);
        // A paid app whose default language is not the device's (en) needs the buy alert.
        Prefs.setPaidAppStatus(AccessHelper.PAID);
        prefs.saveStringPreferences("start_default_language", "ru");
    }

    @Test
    public void blocksAfterFiveOpensOrThroughTheFile() {
        // The first four calls stay allowed and the fifth denies: counts 1 to 4 pass and 5 blocks.
        for (int i = 0; i < 4; i++) {
            accessHelper.addCounter(prefs);
            assertFalse(accessHelper.isAccessDenied(context, prefs));
        }
        accessHelper.addCounter(prefs);
        assertTrue(accessHelper.isAccessDenied(context, prefs));

        // Premium is checked while the counter already blocks, so it must override the count.
        prefs.saveIntPreferences("offline_map_access", 1);
        assertFalse("premium users are never blocked", accessHelper.isAccessDenied(context, prefs));
    }

    @Test
    public void blockingFileDeniesBeforeTheCounter() {
        // A single open is well below the limit of five, so the later denial can only come from
        // the file.
        accessHelper.addCounter(prefs);
        assertFalse(accessHelper.isAccessDenied(context, prefs));
        accessHelper.saveBlockingFile(context);
        // Robolectric maps external storage to a temporary directory, so this checks the same path
        // AccessHelper wrote to.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "mobotex/alert_1268").exists());
        assertTrue(accessHelper.isAccessDenied(context, prefs));
    }

    @Test
    public void noAlertForFreeAppsOrTheDefaultLanguage() {
        Prefs.setPaidAppStatus(AccessHelper.FREE);
        assertFalse(accessHelper.isNeedShowBuyAlert(prefs));
        Prefs.setPaidAppStatus(AccessHelper.PAID);
        prefs.saveStringPreferences("start_default_language", "en");
        assertFalse(accessHelper.isNeedShowBuyAlert(prefs));
        // An empty saved language is handled like the default one: no alert.
        prefs.saveStringPreferences("start_default_language", "");
        assertFalse(accessHelper.isNeedShowBuyAlert(prefs));
    }
}
