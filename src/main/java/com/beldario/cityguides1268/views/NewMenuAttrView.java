/*
 * Builds the things-to-do section: a title button plus one tile per AttrMenu, in list order, with
 * every click going to OnMainListener. What a tile does is chosen by its position, not by its
 * data.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.adapters.TileHolder;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.objects.AttrMenu;

import java.util.ArrayList;

/**
 * The things-to-do section as tiles: attrMenus[0] opens all attractions, attrMenus[1] the photo
 * gallery, every later tile the attractions of its category. The context must implement
 * OnMainListener.
 */
public class NewMenuAttrView {

    private Context context;
    private ArrayList<AttrMenu> attrMenus;
    private String title;
    private String appId;
    private OnMainListener onMainListener;

    public NewMenuAttrView(Context context, ArrayList<AttrMenu> attrMenus, String title, String appId) {
        this.context = context;
        this.attrMenus = attrMenus;
        this.title = title;
        this.appId = appId;
        // The cast throws ClassCastException at construction time if the context does not
        // implement OnMainListener.
        onMainListener = (OnMainListener) context;
    }

    public View getView() {
        View view = LayoutInflater.from(context).inflate(R.layout.menu_section, null, false);
        Button btn = view.findViewById(R.id.menu_section_title);
        btn.setText(title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title button does the same as tile 0: it opens all attractions, with a null
                // category list.
                onMainListener.openAttractions(title, null);
            }
        });
        LinearLayout tiles = view.findViewById(R.id.menu_section_items);
        for (int i = 0; i < attrMenus.size(); i++) {
            // Copies into final locals so that each listener keeps its own tile. For example, the
            // third tile (i = 2) opens its own catServerIds.
            final int position = i;
            final AttrMenu attrMenu = attrMenus.get(i);
            TileHolder holder = TileHolder.create(tiles);
            holder.bind(attrMenu.title, appId, attrMenu.serverId, attrMenu.imgUrl);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tiles 0 and 1 ignore their catServerIds. With fewer than two entries, no
                    // tile opens the gallery.
                    if (position == 0) {
                        onMainListener.openAttractions(title, null);
                    } else if (position == 1) {
                        onMainListener.openGallery();
                    } else {
                        // The tile's own title, not the section title, becomes the title of the
                        // attractions screen.
                        onMainListener.openAttractions(attrMenu.title, attrMenu.catServerIds);
                    }
                }
            });
            tiles.addView(holder.itemView);
        }
        return view;
    }
}
