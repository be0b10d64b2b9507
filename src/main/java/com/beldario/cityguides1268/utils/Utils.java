/*
 * Wraps a Context to report the screen width in pixels and whether a Wi-Fi or mobile connection is
 * up.
 */
package com.beldario.cityguides1268.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.view.Display;

public class Utils {

    Context context;

    public Utils(Context context) {
        this.context = context;
    }

    /**
     * The Context must be an Activity, because the display comes from its window manager. Older
     * releases read the width straight from Display.
     */
    public int getScreenWidth() {
        int width = 0;
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            width = display.getWidth();  // deprecated
        }
        return width;
    }

    /**
     * Returns true only when there is an active network, it is Wi-Fi or mobile, and it is
     * connected. No active network, or any other type, gives false. This checks the link, not
     * whether any server can be reached.
     */
    public boolean isInternetAvailable() {
        boolean isInternetAvailable = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null) {
            if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                if (netInfo.isConnected()) {
                    isInternetAvailable = true;
                }
            } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                if (netInfo.isConnected()) {
                    isInternetAvailable = true;
                }
            }

        }

        return isInternetAvailable;
    }


}
