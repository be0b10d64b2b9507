/*
 * Holds small utilities bound to a Context: a one-time default that turns the tracker status on
 * through preferences, a SHA-256 hex hash of an id, and a choice of notification icon by Android
 * version.
 */
package com.beldario.cityguides1268.helpers;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.TLMainActivity;
import com.beldario.cityguides1268.helper.MyPreferencesManager;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TourmalineHelper {
    private static final String TAG = "TourmalineHelper";
    private Context context;
    private static final String ApiKey = "YOUR_TOURMALINE_API_KEY";
    private static final String UUID_PREF = "uuid_tl";

    public TourmalineHelper(Context context) {
        this.context = context;
    }

    /**
     * The writes happen only once. The first call finds the checked flag false, sets it and
     * switches the tracker status preference on; later calls change nothing, so any status set
     * afterwards is kept.
     */
    public void setTLEnableAutoFirstTime() {
        MyPreferencesManager preferencesManager = new MyPreferencesManager(context);
        boolean tlScanned = preferencesManager.loadBooleanPreferences(TLMainActivity.TRACKER_IS_AB_CHECKED);

        if (!tlScanned) {
            preferencesManager.saveBooleanPreferences(TLMainActivity.TRACKER_IS_AB_CHECKED, true);
            preferencesManager.saveBooleanPreferences(TLMainActivity.TRACKER_STATUS_PREF, true);
        }
    }

    private String HashId(String id) {
        String resultUuid = "";

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");

            md.reset();
            byte[] dataBytes = id.getBytes();
            md.update(dataBytes);

            byte[] bytes = md.digest();
            // A SHA-256 digest has 32 bytes, so the format is "%064X". The zero padding keeps the
            // leading zero bytes that the positive BigInteger drops, so the result is always 64
            // uppercase hex digits.
            resultUuid = String.format("%0" + (bytes.length * 2) + 'X', new BigInteger(1, bytes)).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            // If SHA-256 is unavailable, the empty string is returned.
            Log.e(TAG, "No SHA 256 wtf");
        }
        return resultUuid;
    }

    private int getNotificationIcon() {
        // Android 5.0 (API 21) and later get offline_map_sil, earlier versions get icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.offline_map_sil : R.drawable.icon;
    }
}
