/*
 * Adapter of guide menu tiles that shows only each ZimMenu's title; with null ids and URL,
 * TileHolder.bind leaves the picture empty.
 */
package com.beldario.cityguides1268.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.mobotex.zim.objects.ZimMenu;

/**
 * Row n is guideMenus[n]; there is no header row.
 */
public class MenuGuideAdapter extends RecyclerView.Adapter<TileHolder> {
    private ZimMenu[] guideMenus;

    public MenuGuideAdapter(ZimMenu[] guideMenus) {
        this.guideMenus = guideMenus;
    }

    public void setGuideMenus(ZimMenu[] guideMenus) {
        // Swaps the array without notifying; the caller refreshes the view.
        this.guideMenus = guideMenus;
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TileHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
        holder.bind(guideMenus[position].getTitle(), null, null, null);
    }

    @Override
    public int getItemCount() {
        // A null array gives zero rows.
        return guideMenus == null ? 0 : guideMenus.length;
    }
}
