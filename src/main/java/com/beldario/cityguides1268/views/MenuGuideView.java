/*
 * Builds the guide block of a menu: a title button and a list of ZimMenu entries shown by
 * MenuGuideAdapter. Taps go to the hosting OnMainListener as openGuideDetail calls.
 * updateGuideAdapter swaps in a new array later, and it needs getView to have created the adapter
 * first.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.adapters.MenuGuideAdapter;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.listeners.RecyclerItemClickListener;
import com.mobotex.zim.objects.ZimMenu;

public class MenuGuideView {

    private Context context;
    private String title = "";
    private int titleColor = 0;

    private OnMainListener onMainListener;
    private ZimMenu[] zimMenus;

    private MenuGuideAdapter menuGuideAdapter;
    
    private final String TAG = "MenuGuideView";

    /**
     * The Context must implement OnMainListener. A failed cast is rethrown with a message naming
     * the context.
     */
    public MenuGuideView(Context context, ZimMenu[] guideMenu, String menuItemTitle, int menuItemTitleColor) {
        this.context = context;
        this.zimMenus = guideMenu;
        this.title = menuItemTitle;
        this.titleColor = menuItemTitleColor;
        try {
            onMainListener = (OnMainListener) context;
        } catch (final ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement onMainListener");
        }
    }

    /**
     * Replaces both the array read by clicks and the adapter's data, then redraws the list. If
     * called before getView, there is no adapter yet.
     */
    public void updateGuideAdapter(ZimMenu[] guideMenus) {
        this.zimMenus = guideMenus;
        menuGuideAdapter.setGuideMenus(guideMenus);
        menuGuideAdapter.notifyDataSetChanged();
    }

    public View getView() {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = mInflater.inflate(R.layout.menu_recycler, null, false);
        Button btn = view.findViewById(R.id.menu_recycler_title);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title passes null rather than an entry, unlike row taps.
                onMainListener.openGuideDetail(null);
            }
        });
        btn.setText(title);
        // The more icon is hidden for this block.
        ImageView moreImg = view.findViewById(R.id.menu_recycler_more);
        moreImg.setVisibility(View.GONE);
        RecyclerView recyclerView = view.findViewById(R.id.menu_recycler_view);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(context, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Rows map one to one onto zimMenus with no header row, so position 2 opens
                // zimMenus[2], read from the latest array.
                onMainListener.openGuideDetail(zimMenus[position]);
            }

            @Override
            public void onLongItemClick(View view, int position) {

            }
        }));
        menuGuideAdapter = new MenuGuideAdapter(zimMenus);
        recyclerView.setAdapter(menuGuideAdapter);
        return view;
    }

}
