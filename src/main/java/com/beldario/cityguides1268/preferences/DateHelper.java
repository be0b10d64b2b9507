package com.beldario.cityguides1268.preferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats the build dates shown on the settings screen.
 */
public class DateHelper {

    /**
     * For example, 1500000000000 gives "14 Jul 2017 02:40" in UTC.
     */
    public String milSecondsToString(long millis) {
        return new SimpleDateFormat("d MMM yyyy HH:mm", Locale.getDefault()).format(new Date(millis));
    }
}
