/*
 * Supplies app colors: a title color cached in memory and kept in preferences, colors built from a
 * JSON array of red, green and blue values, black with a given alpha, and colors resolved from
 * resources through the held Context.
 */
package com.beldario.cityguides1268.utils;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;

import com.beldario.cityguides1268.helper.MyPreferencesManager;

import org.json.simple.JSONArray;

public class ColorsManager {

    /**
     * Cached title color, where 0 means nothing has been loaded or set yet.
     */
    int titleColor = 0;
    Context context;
    static final String LOG_TAG = "ColorsManager";

    public ColorsManager(Context context) {
        this.context = context;
    }

    /**
     * Preferences are read only while the cache is 0. A stored 0 falls back to blue without being
     * cached, so the next call reads preferences again.
     */
    public int getTitleColor(MyPreferencesManager myPreferencesManager) {
        if (titleColor != 0) {
            return titleColor;
        } else {
            titleColor = myPreferencesManager.loadIntPreferences("titleColor");
            if (titleColor == 0) {
                return Color.BLUE;
            } else {
                return titleColor;
            }
        }
    }

    public void setTitleColor(int titleColorTemp) {
        titleColor = titleColorTemp;
        MyPreferencesManager myPreferencesManager = new MyPreferencesManager(context);
        myPreferencesManager.saveIntPreferences("titleColor", titleColor);
    }

    /**
     * Expects null or a JSONArray. With fewer than three entries, r, g and b all stay 0. A failed
     * parse keeps the parts already read, so ["10","x","30"] gives r=10, g=0, b=0, and "12.5" also
     * fails Integer.valueOf. Alpha 255 with [255,128,0] returns Color.argb(255,255,128,0).
     */
    public int getColorByArray(Object valueObject, int alpha) {
        int r = 0;
        int g = 0;
        int b = 0;
        if (valueObject != null && ((JSONArray) valueObject).size() >= 3) {
            JSONArray color = (JSONArray) valueObject;
            try {
                r = Integer.valueOf(color.get(0).toString());
                g = Integer.valueOf(color.get(1).toString());
                b = Integer.valueOf(color.get(2).toString());
            } catch (NumberFormatException e) {
            }
        }
        return Color.argb(alpha, r, g, b);
    }

    static public int getDarkColorWithAlpha(int alpha) {
        return Color.argb(alpha, 0, 0, 0);
    }

    /**
     * Context.getColor needs API 23, so older releases resolve the id through Resources.
     */
    public int getColor(int colorId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.getColor(colorId);
        } else {
            return context.getResources().getColor(colorId);
        }
    }

}
