/*
 * RecyclerView adapter that shows one TileHolder tile per attraction. It binds each attraction's
 * title, server id and icon URL, along with the appId given at construction, so the tile can
 * prefer a saved picture over the URL.
 */
package com.beldario.cityguides1268.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.beldario.cityguides1268.objects.Attraction;

import java.util.ArrayList;

/**
 * Row n is attractions.get(n); the list already starts with its header items.
 */
public class MenuAttractionsAdapter extends RecyclerView.Adapter<TileHolder> {
    private ArrayList<Attraction> attractions;
    private String appId;

    public MenuAttractionsAdapter(Context context, ArrayList<Attraction> attractions, String appId) {
        // Keeps the caller's list rather than a copy; changes appear only after the caller
        // notifies the adapter.
        this.attractions = attractions;
        this.appId = appId;
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TileHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
        Attraction attraction = attractions.get(position);
        holder.bind(attraction.getTitle(), appId, attraction.getServerId(), attraction.getIconUrl());
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows instead of failing.
        return attractions == null ? 0 : attractions.size();
    }
}
