/*
 * Shows a scrolling list of large attraction pictures, one per row, above an optional banner ad.
 * onCreate reads the attractions in the device language, keeps those with a non-empty icon URL,
 * rewrites each URL to its large form, and gives the list to an inline adapter on the inherited
 * listView. For each row the adapter builds or reuses a fixed-height ImageView and lets Picasso
 * load the picture into it.
 */
package com.beldario.cityguides1268.map_module;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.ScreenActivity;
import com.beldario.cityguides1268.ads.AdsHelper;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helpers.MarkersHelper;
import com.beldario.cityguides1268.objects.Attraction;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

/**
 * The attractions' big pictures from the server, one a row. Their URLs are the icon URLs with
 * "icon_" made "600x390_", as the pictures service fetches them.
 */
public class MapGalleryActivity extends ScreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.photo_gallery);
        ArrayList<String> urls = new ArrayList<>();
        for (Attraction attraction : new MarkersHelper(this).getAttractions(new Helper(this).getLangWithoutZZ(), appId, null)) {
            if (attraction.getIconUrl() != null && !attraction.getIconUrl().isEmpty()) {
                // String.replace swaps every occurrence, so ".../icon_12.jpg" becomes
                // ".../600x390_12.jpg"; an attraction with a null or empty icon URL gets no row at
                // all.
                urls.add(attraction.getIconUrl().replace("icon_", "600x390_"));
            }
        }
        // Every row is 200 dp high, converted to pixels once here rather than in each getView
        // call.
        final int height = (int) new Helper(this).dipToPixel(200);
        listView.setAdapter(new ArrayAdapter<String>(this, 0, urls) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = convertView != null ? (ImageView) convertView : new ImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                Picasso.with(getContext()).load(getItem(position)).into(imageView);
                return imageView;
            }
        });
        AdsHelper adsHelper = new AdsHelper(false, false, this);
        AdView adView = new AdView(this);
        // setAdViewId runs only when ads are needed, and the banner is added to super_map_ad only
        // if that call also returns true.
        if (adsHelper.isNeedShowAds(this) && adsHelper.setAdViewId(adView, AdsHelper.BANNER_AD_TYPE.GALLERY)) {
            adView.setAdSize(AdSize.SMART_BANNER);
            ((ViewGroup) findViewById(R.id.screen_ad)).addView(adView);
            adView.loadAd(AdsHelper.getRequest());
        }
    }
}
