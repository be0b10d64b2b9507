package com.beldario.cityguides1268.objects;

/**
 * A route with the key it is stored under.
 */
public class RouteItem {
    private Route route;
    private String key;

    public RouteItem(Route route, String key) {
        this.route = route;
        this.key = key;
    }

    public Route getRoute() {
        return route;
    }

    public String getKey() {
        return key;
    }
}
