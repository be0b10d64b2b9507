package com.beldario.cityguides1268.objects;

/**
 * A row of the markers table on the attractions map (map_list type_id 4).
 */
public class Attraction extends Favorite {

    public Attraction() {
        setType(TYPE_ATTRACTION);
    }

    public Attraction(String title, double lat, double lng, String iconUrl, String serverId) {
        super(title, TYPE_ATTRACTION, iconUrl);
        setLat(lat);
        setLng(lng);
        setServerId(serverId);
    }
}
