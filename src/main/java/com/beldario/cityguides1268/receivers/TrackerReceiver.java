/*
 * A broadcast receiver that only writes a debug log line for each broadcast and takes no other
 * action.
 */
package com.beldario.cityguides1268.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class TrackerReceiver extends BroadcastReceiver {
    private static final String TAG = "TrackerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive");
    }
}
