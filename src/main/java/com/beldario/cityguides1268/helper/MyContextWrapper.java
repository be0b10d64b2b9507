/*
 * Builds a context whose configuration carries a chosen language, for wrapping an activity's base
 * context. The same call also makes that language the process-wide default Locale.
 */
package com.beldario.cityguides1268.helper;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Gives a context whose resources use the chosen language.
 */
public class MyContextWrapper extends ContextWrapper {

    public MyContextWrapper(Context base) {
        super(base);
    }

    /**
     * An empty lang keeps the system locale.
     */
    public static Context wrap(Context context, String lang) {
        if (!lang.isEmpty()) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            Configuration config = new Configuration(context.getResources().getConfiguration());
            // From API 17 on, a new configuration context is made. Older versions instead change
            // the given context's resources in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                config.setLocale(locale);
                context = context.createConfigurationContext(config);
            } else {
                config.locale = locale;
                context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            }
        }
        return new MyContextWrapper(context);
    }
}
