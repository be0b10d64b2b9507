/*
 * Builds a plain AdMob AdRequest with no targeting or other options set.
 */
package com.beldario.cityguides1268.helper;

import com.google.android.gms.ads.AdRequest;

public class AdmobUtil {

    public static AdRequest getRequest() {
        return new AdRequest.Builder().build();
    }
}
