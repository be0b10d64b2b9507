/*
 * Lists the restaurants for this app's id, one row per restaurant, and opens a FourSqFragment with
 * the tapped restaurant. The restaurants list and the rows share the same order, so the tapped
 * position indexes the field directly.
 */
package com.beldario.cityguides1268.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.beldario.cityguides1268.ads.NativeAdsHelper;
import com.beldario.cityguides1268.fragments.FourSqFragment;
import com.beldario.cityguides1268.helpers.MarkersHelper;
import com.beldario.cityguides1268.objects.Restaurant;

import java.util.ArrayList;
import java.util.List;

/**
 * The restaurants of the main DB; a tap opens the restaurant's page.
 */
public class RestActivity extends ScreenActivity {
    private List<Restaurant> restaurants;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restaurants = new MarkersHelper(this).getRestaurants(appId);
        ArrayList<String> rows = new ArrayList<>();
        for (Restaurant restaurant : restaurants) {
            // Example row: "Cafe Roma (Italian)".
            rows.add(restaurant.getTitle() + " (" + restaurant.getCategory() + ")");
        }
        addAdFooter(NativeAdsHelper.AD_TYPES.SIMPLE_LIST);
        showRows(rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("foursquare", restaurants.get(position));
        FourSqFragment fourSqFragment = new FourSqFragment();
        fourSqFragment.setArguments(bundle);
        // With a null URL, showDetail only adds the page and starts no fetch.
        showDetail(fourSqFragment, null);
    }
}
