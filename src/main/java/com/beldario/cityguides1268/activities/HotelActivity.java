/*
 * Lists hotels from a hotel database named by intent extras, each row showing name and rating, and
 * opens HotelDetailFragment over the list on a tap. It implements OnDetailHotelListener so that
 * the detail page's search and close actions pop that page off the back stack and return to the
 * list.
 */
package com.beldario.cityguides1268.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.ads.NativeAdsHelper;
import com.inicall.hotels.Hotel;
import com.inicall.hotels.fragments.HotelDetailFragment;
import com.inicall.hotels.helpers.DbHotelHelper;
import com.inicall.hotels.interfaces.OnDetailHotelListener;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The hotels of table "table_name" in DB "db_name", best rated first, in the "main_color" bar. A
 * tap opens the hotel's page; its buttons come back to the list.
 */
public class HotelActivity extends ScreenActivity implements OnDetailHotelListener {
    private ArrayList<Hotel> hotels;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.default_hotels);
        // The base onCreate already colored the bar with its own titleColor; the extra's color,
        // when present, replaces it here and on the next line, and is also passed to the detail
        // page.
        titleColor = getIntent().getIntExtra("main_color", titleColor);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(titleColor));
        hotels = new DbHotelHelper(this, getIntent().getStringExtra("db_name"),
                getIntent().getStringExtra("table_name")).getAllMarkers(null, true);
        ArrayList<String> rows = new ArrayList<>();
        for (Hotel hotel : hotels) {
            // Locale.US keeps a dot as the decimal separator; for example, a rating of 3.76 shows
            // as "Name  3.8".
            rows.add(String.format(Locale.US, "%s  %.1f", hotel.getName(), hotel.getRating()));
        }
        addAdFooter(NativeAdsHelper.AD_TYPES.HOTEL_LIST);
        showRows(rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("hotel", hotels.get(position));
        // Always USD for pages opened from this list.
        bundle.putString("currency", "USD");
        bundle.putInt("titleColor", titleColor);
        HotelDetailFragment hotelDetailFragment = new HotelDetailFragment();
        hotelDetailFragment.setArguments(bundle);
        // addPage puts the page on the back stack, so back or either callback below removes it.
        addPage(hotelDetailFragment);
    }

    @Override
    public void startNewSearch() {
        // Pops the top back-stack entry, which is the detail page added by onItemClick.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void closeHotelDetailFragment() {
        getSupportFragmentManager().popBackStack();
    }
}
