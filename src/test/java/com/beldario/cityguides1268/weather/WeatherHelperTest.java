package com.beldario.cityguides1268.weather;

import com.beldario.cityguides1268.helper.MyPreferencesManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import contentserver.ContentServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class WeatherHelperTest {
    @Rule
    public TemporaryFolder emptyFolder = new TemporaryFolder();

    private final MyPreferencesManager prefs = new MyPreferencesManager(RuntimeEnvironment.getApplication());

    @After
    public void tearDown() {
        ContentServer.stop();
    }

    @Test
    public void forecastFromTheContentServerIsStored() throws Exception {
        ContentServer.start();
        new WeatherHelper().updateWeather(prefs);
        String served = new String(Files.readAllBytes(new File(ContentServer.DEFAULT_FOLDER, "files/weather/1268.json").toPath()), "UTF-8");
        assertEquals(served, prefs.loadStringPreferences("weather_data"));
    }

    @Test
    public void failedFetchKeepsTheStoredForecast() throws Exception {
        prefs.saveStringPreferences("weather_data", "{\"list\":[]}");
        ContentServer.start(emptyFolder.getRoot());
        new WeatherHelper().updateWeather(prefs);
        assertEquals("{\"list\":[]}", prefs.loadStringPreferences("weather_data"));
    }
}
