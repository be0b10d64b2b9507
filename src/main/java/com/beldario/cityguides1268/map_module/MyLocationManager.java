/*
 * Finds one device location per instance and reports it through onLocationAvailable, which
 * subclasses implement. The whole lookup runs in the constructor. Without a location permission or
 * an enabled provider it reports null at once, and a cached fix is also reported at once.
 * Otherwise a single update is requested and delivered later on the main thread, so the callback
 * may run before or after the constructor returns.
 */
package com.beldario.cityguides1268.map_module;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Looks up the device location as soon as it is made: the last known one, else a single update.
 * onLocationAvailable gets null without the location permission or an enabled provider.
 */
public abstract class MyLocationManager {

    public MyLocationManager(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean isGranted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // getBestProvider with true returns only an enabled provider, or null when there is none,
        // which ends in the same null report as a missing permission.
        String provider = isGranted ? locationManager.getBestProvider(new Criteria(), true) : null;
        if (provider == null) {
            onLocationAvailable(null);
            return;
        }
        Location location = locationManager.getLastKnownLocation(provider);
        if (location != null) {
            onLocationAvailable(location);
            return;
        }
        // The main looper makes onLocationChanged run on the UI thread, whichever thread built
        // this object.
        locationManager.requestSingleUpdate(provider, new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onLocationAvailable(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        }, Looper.getMainLooper());
    }

    public abstract void onLocationAvailable(Location location);
}
