package com.beldario.cityguides1268.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * The temperatures of one day (day of month) in forecast order.
 */
public class MyWeather {
    private int day;
    private List<Float> temps = new ArrayList<>();

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public List<Float> getTemps() {
        return temps;
    }
}
