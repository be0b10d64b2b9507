package com.beldario.cityguides1268.objects;

/**
 * One forecast entry of "weather_data": {"dt": epoch seconds, "main": {"temp": ...}} (Gson).
 */
public class WeatherExt {
    private long dt;
    private Main main;

    public long getDt() {
        return dt;
    }

    public Main getMain() {
        return main;
    }

    public static class Main {
        private float temp;

        public float getTemp() {
            return temp;
        }
    }
}
