/*
 * Base for list screens. onCreate sets the app id, the list layout, the bar and the click
 * listener, and subclasses then call addAdFooter and showRows to fill the list. Taps reach
 * onItemClick, which subclasses override to open pages through showDetail or addPage. Pages are
 * added into screen_container on the back stack, so back and the home button remove the top page
 * before leaving the screen. showDetail can fetch more-info JSON in the background and hand it to
 * the page when it arrives.
 */
package com.beldario.cityguides1268.activities;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.ads.AdsHelper;
import com.beldario.cityguides1268.ads.NativeAdsHelper;
import com.beldario.cityguides1268.fragments.DetailFragment;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helper.MyAsyncTask;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helper.SubActivity;
import com.google.gson.JsonElement;

import java.util.List;

/**
 * A list screen under the "title" extra. A detail page goes over the list; back, home or its
 * close button removes it.
 */
public abstract class ScreenActivity extends SubActivity implements AdapterView.OnItemClickListener {
    protected String appId;
    protected ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before subclasses' onCreate bodies run, which use appId in their queries.
        appId = new Settings().getAppId(this);
        setContentView(R.layout.activity_screen_list);
        setBarParams();
        if (getIntent().getStringExtra("title") != null) {
            setTitle(getIntent().getStringExtra("title"));
        }
        listView = findViewById(R.id.screen_list);
        listView.setEmptyView(findViewById(R.id.screen_empty));
        listView.setOnItemClickListener(this);
    }

    @Override
    public void setTag() {
        // The simple class name, for example "RestActivity", becomes TAG, which showDetail also
        // passes when asking for the DB file name.
        TAG = getClass().getSimpleName();
    }

    @Override
    public void setBarParams() {
        // Colors the bar with titleColor as it stands when this runs; HotelActivity recolors it
        // afterwards.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(titleColor));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Goes through back handling, so an open page is popped first and the screen closes
            // only when none is open.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The promotion of the type as the list's footer, when ads are shown; added before the rows. */
    protected void addAdFooter(NativeAdsHelper.AD_TYPES adType) {
        if (new AdsHelper(false, false, this).isNeedShowAds(this)) {
            // The false flag makes the footer unselectable, so taps on it do not reach
            // onItemClick.
            listView.addFooterView(new NativeAdsHelper(this, false, false).getAdForList(getLayoutInflater(), listView, adType), null, false);
        }
    }

    protected void showRows(List<String> rows) {
        // Each call replaces the adapter; the footer comes after the rows, so row positions match
        // list indexes.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    /**
     * Ignores taps unless a subclass overrides it.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    protected void addPage(Fragment fragment) {
        // commitAllowingStateLoss lets a page be added even after the state was saved, at the cost
        // of that page not being restored.
        getSupportFragmentManager().beginTransaction().add(R.id.screen_container, fragment)
                .addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Adds the page and fetches its more-info JSON when there is a URL. Like the main screen, a
     * failed fetch is reported only while online.
     */
    protected void showDetail(final DetailFragment fragment, String moreInfoUrl) {
        // Set before addPage, using the TAG from setTag.
        fragment.setDbFileName(new Settings().getDbFileName(this, appId, TAG));
        addPage(fragment);
        // A null or empty URL shows the page with only the data in its arguments.
        if (moreInfoUrl == null || moreInfoUrl.isEmpty()) {
            return;
        }
        new MyAsyncTask() {
            @Override
            public void onSuccess(JsonElement result) {
                // Runs once the fetch succeeds; the page may already be visible, and loadMyView is
                // called to apply the added info.
                fragment.setAdditionalInfo(result);
                fragment.loadMyView();
            }

            @Override
            public void onError() {
                if (new Helper(ScreenActivity.this).isInternetAvailable()) {
                    Toast.makeText(ScreenActivity.this, R.string.screens_network_error, Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(moreInfoUrl);
    }
}
