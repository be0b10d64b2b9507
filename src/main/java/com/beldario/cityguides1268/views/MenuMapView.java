/*
 * Builds one menu section view whose title button, and the metro line when one is given, start
 * SuperMapActivity through a single shared listener. Each call to getView inflates a new,
 * unattached view.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.map_module.SuperMapActivity;

/**
 * The map section: its title (and the metro line, when the app has one) opens the map screen.
 */
public class MenuMapView {

    private Context context;
    private String title;
    private String defaultMetro;

    public MenuMapView(Context context, String title, String defaultMetro) {
        this.context = context;
        this.title = title;
        this.defaultMetro = defaultMetro;
    }

    public View getView() {
        // With a null parent, the view is left unattached for the caller to add, and the root's
        // layout_* attributes are not applied.
        View view = LayoutInflater.from(context).inflate(R.layout.menu_section, null, false);
        View.OnClickListener openMap = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                context.startActivity(new Intent(context, SuperMapActivity.class));
            }
        };
        Button btn = view.findViewById(R.id.menu_section_title);
        btn.setText(title);
        btn.setOnClickListener(openMap);
        // When the metro text is null or "", menu_section_text keeps whatever the layout gives it
        // and opens nothing.
        if (defaultMetro != null && !defaultMetro.isEmpty()) {
            TextView metro = view.findViewById(R.id.menu_section_text);
            metro.setText(defaultMetro);
            metro.setVisibility(View.VISIBLE);
            metro.setOnClickListener(openMap);
        }
        return view;
    }
}
