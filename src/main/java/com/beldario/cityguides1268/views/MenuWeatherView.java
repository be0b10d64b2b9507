/*
 * Builds the weather menu section and keeps the inflated view, so that both the unit switch and
 * updateView can redraw the day cells in place. showDays rebuilds the unit label, the empty text
 * and every cell from the current weathers and isF each time it runs.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.objects.MyWeather;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

/**
 * The weather section: a cell a day with its lowest and highest temperature. Temperatures are
 * stored in °C; the °C/°F switch converts them and is saved through setIsF.
 * The context must implement OnMainListener.
 */
public class MenuWeatherView {

    private Context context;
    private String title;
    private int titleColor;
    private ArrayList<MyWeather> weathers;
    /**
     * A working copy of the unit choice. The switch flips it here and hands it to the listener to
     * be saved.
     */
    private boolean isF;
    private OnMainListener onMainListener;
    /**
     * Null until getView runs; showDays reads it, so updateView and the switch depend on getView
     * having been called first.
     */
    private View view;

    public MenuWeatherView(Context context, String title, int titleColor, ArrayList<MyWeather> weathers, boolean isF) {
        this.context = context;
        this.title = title;
        this.titleColor = titleColor;
        this.weathers = weathers;
        this.isF = isF;
        // The cast throws ClassCastException at construction time if the context does not
        // implement OnMainListener.
        onMainListener = (OnMainListener) context;
    }

    public View getView() {
        view = LayoutInflater.from(context).inflate(R.layout.menu_section, null, false);
        Button btn = view.findViewById(R.id.menu_section_title);
        btn.setText(title);
        btn.setTextColor(titleColor);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainListener.openWeather();
            }
        });
        TextView unit = view.findViewById(R.id.menu_section_extra);
        unit.setVisibility(View.VISIBLE);
        unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The value is flipped first, then saved, then redrawn, so the label, the cells
                // and the stored value all agree.
                isF = !isF;
                onMainListener.setIsF(isF);
                showDays();
            }
        });
        showDays();
        return view;
    }

    /**
     * Must follow getView.
     */
    public void updateView(ArrayList<MyWeather> weathers) {
        this.weathers = weathers;
        showDays();
    }

    private void showDays() {
        ((TextView) view.findViewById(R.id.menu_section_extra)).setText(isF ? "°F" : "°C");
        TextView empty = view.findViewById(R.id.menu_section_text);
        empty.setText(R.string.sections_no_weather);
        // An empty list shows the no-weather text; any day at all hides it.
        empty.setVisibility(weathers.isEmpty() ? View.VISIBLE : View.GONE);
        LinearLayout days = view.findViewById(R.id.menu_section_items);
        // Old cells are removed first so that a redraw does not add a second set.
        days.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        for (MyWeather weather : weathers) {
            // Each day needs at least one temperature, because Collections.min and Collections.max
            // throw NoSuchElementException on an empty list.
            float min = Collections.min(weather.getTemps());
            float max = Collections.max(weather.getTemps());
            if (isF) {
                // The conversion is done in float: 20 °C gives 20 * 9 / 5 + 32 = 68 °F, and -5 °C
                // gives 23 °F.
                min = min * 9 / 5 + 32;
                max = max * 9 / 5 + 32;
            }
            TextView day = (TextView) inflater.inflate(R.layout.item_weather_day, days, false);
            // %.0f rounds half up: day 7 with 12.6 and 21.4 shows "7", then "13° / 21°" on the
            // next line. Locale.US keeps the digits Western.
            day.setText(String.format(Locale.US, "%d\n%.0f° / %.0f°", weather.getDay(), min, max));
            days.addView(day);
        }
    }
}
