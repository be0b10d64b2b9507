// Stand-in for the zim library's ZimMenu: one entry of a guide's menu.
package com.mobotex.zim.objects;

public class ZimMenu {

    private int id;
    private String title;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
