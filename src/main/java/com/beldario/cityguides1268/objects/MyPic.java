package com.beldario.cityguides1268.objects;

import java.io.File;

/**
 * A picture to fetch from url into file.
 */
public class MyPic {
    public String url;
    public File file;

    public MyPic(String url, File file) {
        this.url = url;
        this.file = file;
    }
}
