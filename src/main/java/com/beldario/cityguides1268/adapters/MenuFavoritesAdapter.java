/*
 * Adapter of favorite tiles that binds each favorite's title, server id and icon URL. Unlike the
 * attractions adapter, it reads the app id itself from Settings, and its list can be swapped
 * later.
 */
package com.beldario.cityguides1268.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.objects.Favorite;

import java.util.ArrayList;

/**
 * Row n is favorites.get(n) (row 0 is the default entry the list starts with). A null list has
 * no rows until setAttractions gives one.
 */
public class MenuFavoritesAdapter extends RecyclerView.Adapter<TileHolder> {
    private ArrayList<Favorite> favorites;
    private String appId;

    public MenuFavoritesAdapter(Context context, ArrayList<Favorite> favorites) {
        this.favorites = favorites;
        // Read once here, so every tile uses the same app id for its saved-picture path.
        appId = new Settings().getAppId(context);
    }

    public void setAttractions(ArrayList<Favorite> favorites) {
        // Only swaps the reference; the caller must notify the adapter before the RecyclerView
        // shows the new rows.
        this.favorites = favorites;
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TileHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
        Favorite favorite = favorites.get(position);
        holder.bind(favorite.getTitle(), appId, favorite.getServerId(), favorite.getIconUrl());
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows until setAttractions supplies one.
        return favorites == null ? 0 : favorites.size();
    }
}
