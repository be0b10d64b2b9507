// Stand-in for the zim library's ZimLang: a guide file's language, md5 and menu.
package com.mobotex.zim.objects;

public class ZimLang {

    private String lang;
    private String md5;
    private ZimMenu[] menu;

    public String getLang() {
        return lang;
    }

    public String getMd5() {
        return md5;
    }

    public ZimMenu[] getMenu() {
        return menu;
    }
}
