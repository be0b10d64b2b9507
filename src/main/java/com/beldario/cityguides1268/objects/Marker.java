package com.beldario.cityguides1268.objects;

/**
 * A row of the markers table on any other map (a place such as a station or tourist office).
 */
public class Marker extends Favorite {

    public Marker() {
        setType(TYPE_MARKER);
    }
}
