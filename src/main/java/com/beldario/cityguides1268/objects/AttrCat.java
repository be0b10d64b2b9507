package com.beldario.cityguides1268.objects;

/**
 * A top-level category of attractions: its server id and its title in the chosen language.
 */
public class AttrCat {
    public String catId;
    public String catName;

    public AttrCat(String catId, String catName) {
        this.catId = catId;
        this.catName = catName;
    }
}
