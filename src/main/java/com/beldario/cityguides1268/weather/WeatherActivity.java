/*
 * Reads the stored forecast JSON, groups its entries into days, and passes one formatted text row
 * per day to ScreenActivity's showRows. Everything happens in onCreate; nothing is fetched here.
 */
package com.beldario.cityguides1268.weather;

import android.os.Bundle;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.ScreenActivity;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.objects.MyWeather;
import com.beldario.cityguides1268.objects.WeatherExt;
import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * The stored forecast ("weather_data", in °C) a day a row: day of month, lowest and highest
 * temperature, in °F when "is_f" is set. Entries are grouped into days as in the main menu.
 */
public class WeatherActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.weather);
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(this);
        boolean isF = myPreferencesManager.loadBooleanPreferences("is_f");
        ArrayList<String> rows = new ArrayList<>();
        // A missing or unreadable forecast gives an empty list, so showRows receives no rows.
        for (MyWeather weather : getWeathers(myPreferencesManager.loadStringPreferences("weather_data"))) {
            float min = Collections.min(weather.getTemps());
            float max = Collections.max(weather.getTemps());
            if (isF) {
                min = min * 9 / 5 + 32;
                max = max * 9 / 5 + 32;
            }
            // For day 7 with 12.6 and 21.4 °C the row is "7: 13° / 21°C"; with isF set, 20 °C
            // shows as 68°F.
            rows.add(String.format(Locale.US, "%d: %.0f° / %.0f°%s", weather.getDay(), min, max, isF ? "F" : "C"));
        }
        showRows(rows);
    }

    private ArrayList<MyWeather> getWeathers(String weatherData) {
        ArrayList<MyWeather> weathers = new ArrayList<>();
        try {
            // A RuntimeException from parsing or from walking the data, for example text that is
            // not a JSON object, is caught below. Any days gathered before the failure are still
            // returned.
            WeatherExt[] weatherExts = new Gson().fromJson(new JsonParser().parse(weatherData)
                    .getAsJsonObject().getAsJsonArray("list"), WeatherExt[].class);
            // A single Calendar in the device's default time zone is reused, so day boundaries
            // follow the device's zone.
            Calendar calendar = Calendar.getInstance();
            for (WeatherExt weatherExt : weatherExts) {
                // dt is in seconds. The 1000L keeps the product in long: 3,000,000 s is
                // 3,000,000,000 ms, which is above the int range.
                calendar.setTimeInMillis(weatherExt.getDt() * 1000L);
                int day = calendar.get(Calendar.DATE);
                // A new group starts only when the date differs from the last group's date, so
                // entries must come in time order. Dates 7, 7, 8 give two days, while 7, 8, 7 give
                // three.
                if (weathers.isEmpty() || weathers.get(weathers.size() - 1).getDay() != day) {
                    MyWeather myWeather = new MyWeather();
                    myWeather.setDay(day);
                    weathers.add(myWeather);
                }
                // The temperature always goes to the newest group.
                weathers.get(weathers.size() - 1).getTemps().add(weatherExt.getMain().getTemp());
            }
        } catch (RuntimeException e) {
            // Nothing stored yet, or not a forecast.
        }
        return weathers;
    }
}
