package com.beldario.cityguides1268.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.beldario.cityguides1268.R;
import com.inicall.hotels.Hotel;

import java.util.ArrayList;

/**
 * Row 0 is the hotel search tile and row n (n > 0) is hotels.get(n), as MenuHotelView's click
 * handler reads positions; so the search tile takes index 0 of the shared list, ahead of the hotels.
 */
public class MenuHotelAdapter extends RecyclerView.Adapter<TileHolder> {
    private Context context;
    private ArrayList<Hotel> hotels;

    public MenuHotelAdapter(Context context, ArrayList<Hotel> hotels) {
        this.context = context;
        this.hotels = hotels;
        hotels.add(0, null); // the search tile's entry
    }

    @Override
    public TileHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return TileHolder.create(parent);
    }

    @Override
    public void onBindViewHolder(TileHolder holder, int position) {
        if (position == 0) {
            holder.bind(context.getString(R.string.sections_hotel_search), null, null, null);
        } else {
            Hotel hotel = hotels.get(position);
            holder.bind(hotel.getName(), null, null, hotel.getPhotoUrl());
        }
    }

    @Override
    public int getItemCount() {
        return hotels.size();
    }
}
