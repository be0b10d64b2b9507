package com.beldario.cityguides1268.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.beldario.cityguides1268.AboutActivity;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.billing.BillingActivity;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helper.MyContextWrapper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.map_module.SuperMapActivity;
import com.beldario.cityguides1268.preferences.SettingsActivity;
import com.beldario.cityguides1268.utils.ColorsManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the main screen: the toolbar as action bar, the drawer and the coordinator layout for
 * snacks. onCreate sets every field MainActivity reads before it returns.
 */
public abstract class MainConsentActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    public String TAG = "MainConsentActivity";
    protected int titleColor;
    protected String appId;
    protected MyPreferencesManager myPreferencesManager;
    protected Toolbar toolbar;
    protected CoordinatorLayout coordinatorLayout;
    protected ActionBarDrawerToggle mDrawerToggle;
    protected DrawerLayout mDrawer;
    protected NavigationView navigationView;
    protected int myScrollY = 0;

    // The chosen language applies to this screen too, as on the start screen.
    @Override
    protected void attachBaseContext(Context base) {
        String lang = new MyPreferencesManager(base).loadStringPreferences(SettingsActivity.USER_LANG_PREF);
        super.attachBaseContext(MyContextWrapper.wrap(base, lang));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTag();
        myPreferencesManager = new MyPreferencesManager(this);
        titleColor = new ColorsManager(this).getTitleColor(myPreferencesManager);
        appId = new Settings().getAppId(this);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        coordinatorLayout = findViewById(R.id.coordinatorLayout);
        mDrawer = findViewById(R.id.main_drawer);
        // Built without the toolbar, so the home button reaches onOptionsItemSelected, where open
        // detail pages are closed before the drawer opens.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawer, R.string.main_drawer_open, R.string.main_drawer_close);
        mDrawer.addDrawerListener(mDrawerToggle);
        navigationView = findViewById(R.id.main_nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        NestedScrollView scrollView = findViewById(R.id.main_scroll);
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                myScrollY = scrollY;
                // A detail page keeps its own toolbar look.
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) configureToolbarByScroll(scrollY);
            }
        });
        setStatusBarBgVisibility(View.VISIBLE);
        configureToolbarByScroll(myScrollY);
    }

    /**
     * From Android P on the state is saved after onStop, but the support library counts it as
     * saved from onStop; MainActivity closes its detail pages in onSaveInstanceState, so the
     * fragment manager may take transactions until the state is really saved.
     */
    @Override
    protected void onStop() {
        super.onStop();
        onStateNotSaved();
    }

    public abstract void setTag();

    /**
     * The key is the screen's TAG; analytics go through FlurryUtil like the other screens.
     */
    public void sendEvent(String category, String action) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(TAG, action);
        FlurryUtil.logEvent(category, params);
    }

    protected void setStatusBarBgVisibility(int visibility) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(visibility == View.VISIBLE ? titleColor : Color.TRANSPARENT);
        }
    }

    /**
     * Gives back the drawer icon after a detail page set the close icon.
     */
    protected void setDefIconToBar() {
        mDrawerToggle.syncState();
    }

    /**
     * The toolbar gets the title color and the app name; it casts a shadow once the menu is
     * scrolled away from the top.
     */
    protected void configureToolbarByScroll(int scrollY) {
        toolbar.setBackgroundColor(titleColor);
        toolbar.setTitle(R.string.app_name);
        ViewCompat.setElevation(toolbar, scrollY > 0 ? new Helper(this).dipToPixel(4) : 0);
    }

    /**
     * The drawer starts the screens nothing else on this screen starts.
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        sendEvent("drawer", String.valueOf(item.getTitle()));
        if (id == R.id.nav_settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_map) {
            startActivity(new Intent(this, SuperMapActivity.class));
        } else if (id == R.id.nav_premium) {
            startActivity(new Intent(this, BillingActivity.class).putExtra("from", "drawer"));
        } else if (id == R.id.nav_restaurants) {
            ((OnMainListener) this).openRestaurants();
        } else if (id == R.id.nav_weather) {
            ((OnMainListener) this).openWeather();
        }
        mDrawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
