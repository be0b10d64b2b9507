package com.beldario.cityguides1268.objects;

/**
 * A tile of the things-to-do menu: a category with the icon and server id of its first
 * attraction. Header tiles have null catServerIds and empty imgUrl and serverId.
 */
public class AttrMenu {
    public String title;
    public String[] catServerIds;
    public String imgUrl;
    public String serverId;

    public AttrMenu(String title, String[] catServerIds, String imgUrl, String serverId) {
        this.title = title;
        this.catServerIds = catServerIds;
        this.imgUrl = imgUrl;
        this.serverId = serverId;
    }
}
