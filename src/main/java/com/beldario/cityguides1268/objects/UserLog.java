/*
 * Holds one saved location with its time; the no-argument constructor lets it be built empty and
 * filled through setters.
 */
package com.beldario.cityguides1268.objects;

/**
 * A saved user location; date is in epoch seconds.
 */
public class UserLog {
    /**
     * date has no getter or setter: the three-argument constructor sets it, and only toString
     * reads it.
     */
    private long date;
    private double latitude;
    private double longitude;

    public UserLog() {
    }

    public UserLog(long date, double latitude, double longitude) {
        this.date = date;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "UserLog{date=" + date + ", latitude=" + latitude + ", longitude=" + longitude + "}";
    }
}
