/*
 * Builds the hotels block of a menu: a title button and a list of hotels shown by
 * MenuHotelAdapter, with taps forwarded to the hosting OnMainListener. Both the title and the
 * first row open hotel search. Every other row opens that hotel's detail.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.inicall.hotels.Hotel;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.adapters.MenuHotelAdapter;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.listeners.RecyclerItemClickListener;

import java.util.ArrayList;

public class MenuHotelView {

    private Context context;
    private String title = "";
    private int titleColor = 0;
    private OnMainListener onMainListener;
    private ArrayList<Hotel> hotels;
    private String dbFileName = null;

    /**
     * The Context must implement OnMainListener. A failed cast is rethrown with a message naming
     * the context.
     */
    public MenuHotelView(Context context, ArrayList<Hotel> hotels, String menuItemTitle, String dbFileName, int menuItemTitleColor) {
        this.context = context;
        this.hotels = hotels;
        this.title = menuItemTitle;
        this.titleColor = menuItemTitleColor;
        this.dbFileName = dbFileName;
        try {
            onMainListener = (OnMainListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onMainListener");
        }
    }


    public View getView() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.menu_recycler, null, false);
        // The more icon is hidden, leaving only the title button and the list.
        ImageView moreImg = view.findViewById(R.id.menu_recycler_more);
        moreImg.setVisibility(View.GONE);
        Button btn = view.findViewById(R.id.menu_recycler_title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onMainListener.openHotelSearch();
            }
        });
        btn.setText(title);
        RecyclerView recyclerView = view.findViewById(R.id.menu_recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Row 0 opens hotel search. Any other row indexes hotels directly, so position 4
                // opens the detail of hotels.get(4).
                if (position != 0) {
                    onMainListener.openDetailHotelFragment(hotels.get(position));
                } else {
                    onMainListener.openHotelSearch();
                }
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        // Each getView call builds a new view and a new adapter over the hotels list given at
        // construction.
        MenuHotelAdapter menuHotelAdapter = new MenuHotelAdapter(context, hotels);
        recyclerView.setAdapter(menuHotelAdapter);
        return view;
    }
}
