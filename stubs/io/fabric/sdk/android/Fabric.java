// Stand-in for Fabric's Fabric: starts no kit, only logs the call.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Kit... kits) {
        Log.d(TAG, "with " + kits.length + " kit(s)");
    }
}
