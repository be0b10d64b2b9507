/*
 * Holds one map point that can be saved as a favorite, and it is serializable so it can be passed
 * whole. The subclasses Attraction and Marker fix type in their constructors. Text fields start
 * empty rather than null, so a point built with the no-argument constructor and only partly filled
 * still gives empty strings for the fields it never received.
 */
package com.beldario.cityguides1268.objects;

import java.io.Serializable;

/**
 * A point the user can keep as favorite: type 0 is an Attraction, type 1 a Marker. The fields
 * follow the markers table (title, description, address, rating, icon_url, server_id, lat, lng,
 * more_info_url).
 */
public class Favorite implements Serializable {
    public static final int TYPE_ATTRACTION = 0;
    public static final int TYPE_MARKER = 1;

    private String title = "";
    private int type;
    /**
     * Only the three-argument constructor sets iconUrl, and it may be passed null, which is why
     * callers check for null as well as empty.
     */
    private String iconUrl = "";
    private String serverId = "";
    private String description = "";
    private String address = "";
    /**
     * rating, lat and lng stay 0 until set.
     */
    private double rating;
    private double lat;
    private double lng;
    private String moreInfoUrl = "";

    public Favorite() {
    }

    /**
     * The other fields keep their defaults; subclasses set the rest through setters.
     */
    public Favorite(String title, int type, String iconUrl) {
        this.title = title;
        this.type = type;
        this.iconUrl = iconUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public String getMoreInfoUrl() {
        return moreInfoUrl;
    }

    public void setMoreInfoUrl(String moreInfoUrl) {
        this.moreInfoUrl = moreInfoUrl;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }
}
