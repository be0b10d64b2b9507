package com.beldario.cityguides1268;

import android.app.Application;

import com.beldario.cityguides1268.helper.Prefs;

public class CityGuideApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The static Prefs has no other way to get a Context.
        Prefs.init(this);
    }
}
