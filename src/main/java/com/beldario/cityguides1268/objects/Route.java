package com.beldario.cityguides1268.objects;

/**
 * A route day kept under routes/<uid>/<appId>/<key>; type tells who made it ("user").
 */
public class Route {
    private String title;
    private String type;

    public Route() {
    }

    public Route(String title, String type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
