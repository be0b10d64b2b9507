/*
 * Builds the attractions block of a menu: a title button and a list backed by
 * MenuAttractionsAdapter, with taps forwarded to the hosting OnMainListener. When catIds is set,
 * the title is hidden and row 1 is treated as an ordinary attraction. When catIds is absent, the
 * title button opens the full attractions list and row 1 opens the gallery. A popup with a gallery
 * entry is handled through onMenuItemClick.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.adapters.MenuAttractionsAdapter;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.listeners.RecyclerItemClickListener;
import com.beldario.cityguides1268.objects.Attraction;

import java.util.ArrayList;

public class MenuAttractionsView implements PopupMenu.OnMenuItemClickListener {

    private Context context;
    private String title = "";
    private String appId = "";

    private OnMainListener onMainListener;
    private ArrayList<Attraction> attractions;

    private String[] catIds;

    /**
     * The Context must implement OnMainListener. Otherwise the cast error is rethrown with a
     * message naming the context.
     */
    public MenuAttractionsView(Context context, ArrayList<Attraction> attractions, String menuItemTitle, String appId, String[] catIds) {
        this.context = context;
        this.attractions = attractions;
        this.title = menuItemTitle;
        this.appId = appId;
        this.catIds = catIds;
        try {
            onMainListener = (OnMainListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onMainListener");
        }
    }

    public View getView() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.menu_recycler, null, false);
        FrameLayout container = view.findViewById(R.id.menu_recycler_title_container);
        // catIds decides the layout. When it is present, the title container is hidden. When it is
        // absent, the title button is shown, and its click passes catIds as null.
        if (catIds != null) {
            container.setVisibility(View.GONE);
        } else {
            Button btn = view.findViewById(R.id.menu_recycler_title);
            btn.setText(title);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onMainListener.openAttractions(title, catIds);
                }
            });
        }
        RecyclerView recyclerView = view.findViewById(R.id.menu_recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Positions index the attractions list directly. Row 0 opens the list, and row 1
                // opens the gallery only when catIds is absent. Any other row, for example 3,
                // opens attractions.get(3). When catIds is set, row 1 opens attractions.get(1).
                if (position == 0) {
                    onMainListener.openAttractions(title, catIds);
                } else if (position == 1 && catIds == null) {
                    onMainListener.openGallery();
                } else {
                    Attraction attraction = attractions.get(position);
                    onMainListener.openDetailAttraction(attraction);
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        MenuAttractionsAdapter menuAttractionsAdapter = new MenuAttractionsAdapter(context, attractions, appId);
        recyclerView.setAdapter(menuAttractionsAdapter);
        return view;
    }

    /**
     * Inflates the main_attractions menu into a popup anchored at v, with this object handling its
     * clicks.
     */
    private void showPopUp(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_attractions, popup.getMenu());
        popup.show();
    }

    /**
     * Opens the gallery for that item. Returns true for every item, so each click counts as
     * handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_attractions_gallery) {
            onMainListener.openGallery();
        }
        return true;
    }

}
