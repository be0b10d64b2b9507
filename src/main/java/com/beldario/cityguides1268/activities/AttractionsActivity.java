/*
 * Lists attraction titles in the shared list screen and opens an attraction page on a tap.
 * onCreate loads the attractions only when the "url" extra is non-empty, then builds one row per
 * attraction in the same order, so a tapped position indexes the attractions field directly. The
 * ad footer is added before showRows sets the adapter.
 */
package com.beldario.cityguides1268.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.beldario.cityguides1268.ads.NativeAdsHelper;
import com.beldario.cityguides1268.fragments.AttractionFragment;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helpers.MarkersHelper;
import com.beldario.cityguides1268.objects.Attraction;

import java.util.ArrayList;

/**
 * The attractions of the attractions map ("url", its map id; empty when the DB has none), of the
 * "catIds" categories when given. A tap opens the attraction's page.
 */
public class AttractionsActivity extends ScreenActivity {
    /**
     * Starts empty so that, without a map id, the loop below adds no rows and the list shows its
     * empty view.
     */
    private ArrayList<Attraction> attractions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String mapId = getIntent().getStringExtra("url");
        // The map id only decides whether anything is loaded; the query itself is made with the
        // language, appId and the optional category ids.
        if (mapId != null && !mapId.isEmpty()) {
            attractions = new MarkersHelper(this).getAttractions(new Helper(this).getLangWithoutZZ(), appId,
                    getIntent().getStringArrayExtra("catIds"));
        }
        ArrayList<String> rows = new ArrayList<>();
        for (Attraction attraction : attractions) {
            rows.add(attraction.getTitle());
        }
        addAdFooter(NativeAdsHelper.AD_TYPES.ATTRACTIONS);
        showRows(rows);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rows were built in list order, so position n is attractions.get(n).
        Attraction attraction = attractions.get(position);
        Bundle bundle = new Bundle();
        bundle.putSerializable("attraction", attraction);
        showDetail(AttractionFragment.newInstance(bundle), attraction.getMoreInfoUrl());
    }
}
