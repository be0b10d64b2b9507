/*
 * Builds the favorites block of a menu: a title button and a list fed by MenuFavoritesAdapter,
 * with taps forwarded to the hosting OnMainListener. The favorites list arrives later through
 * updateView, which also refreshes the adapter. getView must run first because it creates that
 * adapter. Rows may hold attractions or markers, told apart by their type.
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
import android.widget.ImageView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.adapters.MenuFavoritesAdapter;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.listeners.RecyclerItemClickListener;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Favorite;
import com.beldario.cityguides1268.objects.Marker;

import java.util.ArrayList;

public class MenuFavoritesView implements PopupMenu.OnMenuItemClickListener {

    private Context context;
    private String title = "";
    private int titleColor = 0;
    private MenuFavoritesAdapter menuFavoritesAdapter;

    private OnMainListener onMainListener;
    /**
     * Null until updateView sets it. getView hands whatever value it holds at that moment to the
     * adapter.
     */
    private ArrayList<Favorite> favorites;

    /**
     * The Context must implement OnMainListener. A failed cast is rethrown with a message naming
     * the context.
     */
    public MenuFavoritesView(Context context, String menuItemTitle, int menuItemTitleColor) {
        this.context = context;
        this.title = menuItemTitle;
        this.titleColor = menuItemTitleColor;
        try {
            onMainListener = (OnMainListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onMainListener");
        }
    }

    public View getView() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.menu_recycler, null, false);
        Button btn = view.findViewById(R.id.menu_recycler_title);
        ImageView moreImg = view.findViewById(R.id.menu_recycler_more);
        // The more icon is hidden, so the block shows only the title button and the list.
        moreImg.setVisibility(View.GONE);
        btn.setText(title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainListener.openFavorites();
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.menu_recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Position 0 opens the full favorites screen. Other positions index favorites
                // directly, so row 2 reads favorites.get(2).
                if (position == 0) {
                    onMainListener.openFavorites();
                } else {
                    Favorite favorite = favorites.get(position);
                    // Type 0 is opened as an attraction and type 1 as a marker, so the object must
                    // be of the class its type names. Any other type does nothing.
                    if (favorite.getType() == 0) {
                        onMainListener.openDetailAttraction((Attraction) favorite);
                    }
                    if (favorite.getType() == 1) {
                        onMainListener.openDetailMarker((Marker) favorite);
                    }
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        menuFavoritesAdapter = new MenuFavoritesAdapter(context, favorites);
        recyclerView.setAdapter(menuFavoritesAdapter);
        return view;
    }

    /**
     * Replaces the list read by clicks and by the adapter, then redraws all rows. getView must
     * have run first, or the adapter is still null.
     */
    public void updateView(ArrayList<Favorite> favorites) {
        this.favorites = favorites;
        menuFavoritesAdapter.setAttractions(favorites);
        menuFavoritesAdapter.notifyDataSetChanged();
    }

    /**
     * Shows the main_attractions popup anchored at v, with this object receiving its clicks.
     */
    private void showPopUp(View v) {
        PopupMenu popup = new PopupMenu(context, v);
        popup.setOnMenuItemClickListener(this);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.main_attractions, popup.getMenu());
        popup.show();
    }

    /**
     * Opens the gallery for that item and reports every click as handled.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_attractions_gallery) {
            onMainListener.openGallery();
        }
        return true;
    }

}
