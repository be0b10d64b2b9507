package com.beldario.cityguides1268.objects;

import java.io.Serializable;

/**
 * The guide pages chosen for a guide screen: a title and the pages as a JSON array text.
 */
public class GuideSelectedArray implements Serializable {
    public String title;
    public String json;

    public GuideSelectedArray(String title, String json) {
        this.title = title;
        this.json = json;
    }
}
