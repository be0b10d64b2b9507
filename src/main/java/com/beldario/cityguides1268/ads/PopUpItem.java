/*
 * Holds one house-ad entry: title and subtitle text, a target (package name or URI), an action
 * code chosen from the constants, and icon, big icon and background color values. Because it is
 * Serializable, instances can be written with Java serialization.
 */
package com.beldario.cityguides1268.ads;

import android.support.annotation.DrawableRes;

import java.io.Serializable;

public class PopUpItem implements Serializable{
    /**
     * NativeAdsHelper clicks act on codes 0, 1, 2 and 5; SHOW_GAMES only relabels the button.
     */
    public   static  final  int OPEN_IN_STORE = 0;
    public   static  final  int OPEN_ACTIVITY = 1;
    public   static  final  int OPEN_LINK = 2;
    public   static  final  int SHOW_GAMES = 3;
    public   static  final  int PREMIUM = 4;
    public   static  final  int OPEN_IN_STORE_ALL_IN_ONE = 5;
    public String title = "";
    public String subtitle = "";
    public String uri = "";
    public int type = 0;
    /**
     * An icon of 0 means no image is loaded; bg holds a packed color int such as Color.BLUE.
     */
    public int icon = 0;
    public int bigIcon = 0;
    public int bg = 0;

    public PopUpItem(String title, String subtitle, String uri, int type, int icon, @DrawableRes int bigIcon, int bg) {
        this.title = title;
        this.subtitle = subtitle;
        this.uri = uri;
        this.type = type;
        this.icon = icon;
        this.bigIcon = bigIcon;
        this.bg = bg;
    }
}
