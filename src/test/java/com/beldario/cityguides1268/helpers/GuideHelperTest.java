/*
 * Checks GuideHelper's three sources for a guide's JSON page: a saved file, a bundled asset and a
 * download. ContentServer runs around each test to answer the download. A dynamic proxy implements
 * OnMainListener so the test can count updateGuideJsonArray calls. Those calls arrive
 * asynchronously and are awaited by polling the main looper.
 */
package com.beldario.cityguides1268.helpers;

import android.content.Context;

import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.interfaces.OnMainListener;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import contentserver.ContentServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideHelperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * An AtomicInteger, because the listener may be called on another thread than the polling
     * loop.
     */
    private final AtomicInteger updates = new AtomicInteger();
    /**
     * java.lang.reflect.Proxy implements every OnMainListener method at once; each call returns
     * null, and only updateGuideJsonArray is counted.
     */
    private final OnMainListener listener = (OnMainListener) Proxy.newProxyInstance(
            OnMainListener.class.getClassLoader(), new Class[]{OnMainListener.class}, (p, m, a) -> {
                if (m.getName().equals("updateGuideJsonArray")) updates.incrementAndGet();
                return null;
            });

    @Before
    public void setUp() throws Exception {
        ContentServer.start();
    }

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    private void waitForUpdates(int count) throws InterruptedException {
        // Polls at most 250 times every 20 ms, about 5 s, idling the main looper so callbacks
        // posted there run. It returns early once count is reached and never fails on timeout,
        // leaving that to the caller's assertion.
        for (int i = 0; i < 250 && updates.get() < count; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void guideJsonComesFromFileThenAssetThenWeb() throws Exception {
        GuideHelper guideHelper = new GuideHelper(ctx);
        MyPreferencesManager prefs = new MyPreferencesManager(ctx);

        // English is bundled: no saved file, the asset answers.
        String enPage = guideHelper.getPageIdFromPref("en", prefs);
        // The page id is "1268_" followed by the language code.
        assertEquals("1268_en", enPage);
        assertNull(guideHelper.getJsonFromFile(enPage));
        assertEquals(3, ((JSONArray) guideHelper.getJsonFromAsset(enPage, "en")).size());

        // German is neither saved nor bundled: the download saves it and calls back once.
        String dePage = guideHelper.getPageIdFromPref("de", prefs);
        assertNull(guideHelper.getJsonFromFile(dePage));
        assertNull(guideHelper.getJsonFromAsset(dePage, "de"));
        // After the callback, the file source answers for the same page, and its first entry is
        // titled "Altstadt".
        guideHelper.saveJsonFromWeb("de", dePage, null, listener);
        waitForUpdates(1);
        // Exactly one update is required; the wait loop alone would not catch extra calls, because
        // it stops as soon as the count is reached.
        assertEquals(1, updates.get());
        JSONArray saved = (JSONArray) guideHelper.getJsonFromFile(dePage);
        assertNotNull(saved);
        assertEquals("Altstadt", ((JSONObject) saved.get(0)).get("title"));
    }
}
