/*
 * Checks that updateWeather keeps the stored "weather_data" when its fetch fails, with the content
 * server started on an empty folder.
 */
package com.beldario.cityguides1268.weather;

import com.beldario.cityguides1268.helper.MyPreferencesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherHelperTest {
    @Rule
    public TemporaryFolder emptyFolder = new TemporaryFolder();

    private final MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        // Runs after each test, so the server started by a test is stopped even when its assertion
        // fails.
        ContentServer.stop();
    }

    @Test
    public void failedFetchKeepsTheStoredForecast() throws Exception {
        // A forecast-shaped seed with a list array, which the assertion expects back unchanged.
        prefs.saveStringPreferences("weather_data", "{\"list\":[]}");
        ContentServer.start(emptyFolder.getRoot());
        new WeatherHelper().updateWeather(prefs);
        assertEquals("{\"list\":[]}", prefs.loadStringPreferences("weather_data"));
    }
}
