/*
 * Carries one restaurant row as a serializable bean with plain getters and setters. Strings start
 * empty, and rating and price start at 0, so a restaurant whose price was never set reads as 0,
 * below the 1 to 4 range.
 */
package com.beldario.cityguides1268.objects;

import java.io.Serializable;

/**
 * A row of the restaurants table. Price is a level from 1 to 4.
 */
public class Restaurant implements Serializable {
    private String serverId = "";
    private String title = "";
    private String address = "";
    private String category = "";
    /**
     * Kept as a double, so fractional ratings such as 4.5 survive.
     */
    private double rating;
    private int price;

    public String getServerId() {
        return serverId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public double getRating() {
        return rating;
    }

    public void setRating(double rating) {
        this.rating = rating;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

}
