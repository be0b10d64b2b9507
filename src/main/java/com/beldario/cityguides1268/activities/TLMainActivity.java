package com.beldario.cityguides1268.activities;

/**
 * Preference keys of the location tracker. Only the constants are used.
 */
public class TLMainActivity {
    /**
     * A JSON array of points, each with "ts" in epoch milliseconds.
     */
    public static final String PATH_PREF = "tl_path_pref";
    public static final String TRACKER_IS_AB_CHECKED = "tracker_is_ab_checked";
    public static final String TRACKER_STATUS_PREF = "tracker_status_pref";
}
