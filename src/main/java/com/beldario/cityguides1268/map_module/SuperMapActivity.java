/*
 * Runs the map screen: it points the map view at the downloaded offline map, wires toolbar search
 * to a query over the markers table, and shows a native ad, the circles row and the signed-in
 * user's route days. It also starts billing with an access check. Each edit of the search field
 * calls search, which fills the results list and toggles it and the no-results text. ToolbarSearch
 * drives the circles, icons and menu through the OnToolbarSearch callbacks. Route days are read
 * once from Firebase into routeItems, and updateAdapter turns them into the days list. An empty
 * userId means no signed-in user throughout.
 */
package com.beldario.cityguides1268.map_module;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.ads.AdsHelper;
import com.beldario.cityguides1268.ads.NativeAdsHelper;
import com.beldario.cityguides1268.billing.AccessHelper;
import com.beldario.cityguides1268.billing.BillingHelper;
import com.beldario.cityguides1268.database.MarkersTable;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.RoutesHelper;
import com.beldario.cityguides1268.helpers.ToolbarSearch;
import com.beldario.cityguides1268.interfaces.OnRoute;
import com.beldario.cityguides1268.interfaces.OnToolbarSearch;
import com.beldario.cityguides1268.objects.Route;
import com.beldario.cityguides1268.objects.RouteItem;
import com.beldario.cityguides1268.utils.ColorsManager;
import com.beldario.cityguides1268.views.BigCircleView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import maprenderer.MapViewStandIn;

/**
 * The map screen: the offline map (renderer stand-in), marker search in the toolbar, the top
 * circles and the signed-in user's route days.
 */
public class SuperMapActivity extends AppCompatActivity implements OnToolbarSearch, OnRoute {
    /**
     * Log tag, also passed to getDbFileName when search opens the markers database.
     */
    private static final String TAG = "SuperMapActivity";
    /**
     * Fallback language: search accepts English rows besides the device language.
     */
    private static final String EN = "en";

    private MyPreferencesManager myPreferencesManager;
    private String appId;
    /**
     * Stays empty when nobody is signed in; the days button, loadRouteItems and the billing
     * callback all test for that.
     */
    private String userId = "";
    private DatabaseReference mDatabase;
    private BillingHelper billingHelper;
    private Toolbar toolbar;
    /**
     * Set in onCreateOptionsMenu, so it is null until the menu is built.
     */
    private Menu optionsMenu;
    private ToolbarSearch toolbarSearch;
    private ListView searchResultsLv;
    private TextView noResultsTv;
    private LinearLayout circles;
    private ListView daysLv;
    /**
     * Route days shown in daysLv; setRouteItems replaces the list, while loadRouteItems refills it
     * in place.
     */
    private ArrayList<RouteItem> routeItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.super_map);
        myPreferencesManager = new MyPreferencesManager(this);
        appId = new Settings().getAppId(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user != null) {
            userId = user.getUid();
        }
        // One color serves both the toolbar background and the pressed state of the days circle.
        int titleColor = new ColorsManager(this).getTitleColor(myPreferencesManager);

        // The name comes as the archive's, "<name>.zip"; the map is <name>-gh/<name>.map (as in the settings).
        String mapName = myPreferencesManager.loadStringPreferences("offline_map_name").replace(".zip", "");
        ((MapViewStandIn) findViewById(R.id.super_map_view)).setMapFile(mapName.isEmpty() ? null
                : new File(Environment.getExternalStorageDirectory(), "mobotex/" + mapName + "-gh/" + mapName + ".map"));

        toolbar = findViewById(R.id.super_map_toolbar);
        toolbar.setBackgroundColor(titleColor);
        toolbar.setTitle(getString(R.string.default_map));
        setSupportActionBar(toolbar);
        // The navigation icon goes through onBackPressed, so it closes an open search before it
        // leaves the screen.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The close icon is the starting state; setArrowIconToBar swaps in the back arrow.
        setDefIconToBar();

        searchResultsLv = findViewById(R.id.super_map_search_results);
        noResultsTv = findViewById(R.id.super_map_no_results);
        EditText searchText = findViewById(R.id.super_map_search_text);
        toolbarSearch = new ToolbarSearch(this, toolbar, findViewById(R.id.super_map_search_container),
                searchText, findViewById(R.id.super_map_search_clear),
                findViewById(R.id.super_map_search_loader), searchResultsLv, noResultsTv);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit reruns the query synchronously with the trimmed text, so clearing the
                // field or typing only spaces hides the results.
                search(s.toString().trim());
            }
        });

        // The native ad goes into super_map_ad only when AdsHelper says ads are needed.
        if (new AdsHelper(false, false, this).isNeedShowAds(this)) {
            new NativeAdsHelper(this, false, false).addNativeAd(findViewById(R.id.super_map_ad),
                    NativeAdsHelper.NATIVE_AD_TYPE.MAP);
        }

        circles = findViewById(R.id.super_map_circles);
        daysLv = findViewById(R.id.super_map_days_list);
        BigCircleView days = findViewById(R.id.super_map_days);
        days.setPressedBackground(titleColor);
        days.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Route days belong to a Firebase user, so a signed-out user gets a hint instead
                // of the picker.
                if (userId.isEmpty()) {
                    Toast.makeText(SuperMapActivity.this, R.string.map_days_sign_in, Toast.LENGTH_LONG).show();
                } else {
                    new RoutesHelper(SuperMapActivity.this, appId, userId).showPicker(routeItems);
                }
            }
        });
        // Called once here; routeItems stays empty until the single read completes.
        loadRouteItems();

        // saveUserStatusToServer mirrors the premium state to premium_users/<uid>/<appId>: it
        // writes true when premium and removes the node otherwise, and it writes nothing for a
        // signed-out user.
        billingHelper = new BillingHelper(this, true, "map") {
            @Override
            public void saveUserStatusToServer(boolean isPremium) {
                if (!userId.isEmpty()) {
                    DatabaseReference ref = mDatabase.child("premium_users").child(userId).child(appId);
                    if (isPremium) ref.setValue(true);
                    else ref.removeValue();
                }
            }
        };
        AccessHelper accessHelper = new AccessHelper();
        // The counter is bumped before the check on every creation of this screen, so the current
        // visit counts toward the denial.
        accessHelper.addCounter(myPreferencesManager);
        if (accessHelper.isAccessDenied(this, myPreferencesManager)) {
            billingHelper.showBuyAlert();
        }
    }

    /**
     * Reads routes/<uid>/<appId> once. Each child becomes a RouteItem made of its Route value and
     * its key, in snapshot order, replacing what routeItems held, and then the days list is
     * rebuilt. A failed read is only logged and leaves the list as it was.
     */
    private void loadRouteItems() {
        if (userId.isEmpty()) {
            return;
        }
        mDatabase.child(RoutesHelper.ROUTES).child(userId).child(appId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                routeItems.clear();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    routeItems.add(new RouteItem(child.getValue(Route.class), child.getKey()));
                }
                updateAdapter();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d(TAG, "routes: " + databaseError.getDetails());
            }
        });
    }

    /**
     * Markers whose name, address or category title contains the text; one row per server_id, in
     * the device language when there is one, else in English.
     */
    private void search(String text) {
        // An empty query resets the screen without touching the database: the adapter is removed,
        // and both the results and the no-results text are hidden.
        if (text.isEmpty()) {
            searchResultsLv.setAdapter(null);
            showCatalog(false);
            noResultsTv.setVisibility(View.GONE);
            return;
        }
        toolbarSearch.setLoaderVisibility(View.VISIBLE);
        String lang = new Helper(this).getLangWithoutZZ();
        // With % on both sides, LIKE matches the text anywhere; for example "ark" finds "Park
        // Street".
        String like = "%" + text + "%";
        MarkersTable markersTable = new MarkersTable(this, new Settings().getDbFileName(this, appId, TAG));
        // The category test needs markers.categories to hold ids wrapped in commas: ",3,12,"
        // matches category 12 but not category 2, because ",2," never appears in it. Rows come
        // back ordered by id.
        SparseArray<HashMap<String, String>> rows = markersTable.select(new String[]{"server_id", "lang", "title", "address"},
                "(lang=? OR lang=?) AND (title LIKE ? OR address LIKE ? OR EXISTS (SELECT 1 FROM categories c"
                        + " WHERE c.title LIKE ? AND markers.categories LIKE '%,' || c.server_id || ',%'))",
                new String[]{lang, EN, like, like, like}, null, null, "id", null);
        markersTable.closeDatabase();
        // Keyed by server_id in first-seen order, so each marker gives one result row.
        Map<String, String> found = new LinkedHashMap<>();
        for (int i = 0; i < rows.size(); i++) {
            HashMap<String, String> row = rows.get(i);
            // A later row replaces an earlier one only when it is in the device language. With
            // lang "de", rows (7,en) then (7,de) end with the German text, while rows (7,de) then
            // (7,en) skip the English row. Either way marker 7 keeps its first position.
            if (!found.containsKey(row.get("server_id")) || lang.equals(row.get("lang"))) {
                found.put(row.get("server_id"), row.get("title") + "\n" + row.get("address"));
            }
        }
        // Each result shows the title and the address on two lines.
        searchResultsLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                new ArrayList<>(found.values())));
        showCatalog(!found.isEmpty());
        noResultsTv.setVisibility(found.isEmpty() ? View.VISIBLE : View.GONE);
        // Hides the loader that was shown before the query.
        searchFinished();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.map_search, menu);
        // Kept for setToolbarMenuVisibility, which does nothing before this runs.
        optionsMenu = menu;
        toolbarSearch.setMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search action opens the toolbar search on this screen.
        if (item.getItemId() == R.id.action_bar_search) {
            toolbarSearch.displaySearchView(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back closes an open search first and leaves the screen only when the search is already
        // closed.
        if (!toolbarSearch.isSearchClosed()) {
            toolbarSearch.displaySearchView(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1001 are passed to billingHelper.
        if (requestCode == 1001) {
            billingHelper.activityGetResult(resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds the billing connection only when billingHelper holds a service.
        if (billingHelper.mService != null) {
            unbindService(billingHelper.mServiceConn);
        }
    }

    public void sendEvent(String category, String key, String value) {
        Map<String, String> params = new HashMap<>();
        // A null or empty value is logged as "load"; for example, sendEvent("map", "action", null)
        // sends {action=load}.
        params.put(key, value == null || value.isEmpty() ? "load" : value);
        FlurryUtil.logEvent(category, params);
    }

    @Override
    public void searchFinished() {
        toolbarSearch.setLoaderVisibility(View.GONE);
    }

    /** The catalog is the list of found markers. */
    @Override
    public void showCatalog(boolean isShow) {
        searchResultsLv.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    // ToolbarSearch hides the circles with hideTopCircles(true) on open and shows them with
    // showTopCircles(false) on close, so the flag does not choose the visibility.
    @Override
    public void hideTopCircles(boolean isHide) {
        circles.setVisibility(View.GONE);
    }

    @Override
    public void showTopCircles(boolean isShow) {
        circles.setVisibility(View.VISIBLE);
    }

    @Override
    public void setArrowIconToBar() {
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
    }

    @Override
    public void setDefIconToBar() {
        toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
    }

    @Override
    public void showTouristMode(String from) {
        // Only logs which caller asked for it.
        Log.d(TAG, "showTouristMode from " + from);
    }

    /** The route days list shows when there are days. */
    @Override
    public void showRouteInfo() {
        daysLv.setVisibility(routeItems.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void setToolbarMenuVisibility(boolean isVisible) {
        if (optionsMenu != null) {
            // Shows or hides menu group 0; before onCreateOptionsMenu there is no menu, and the
            // call does nothing.
            optionsMenu.setGroupVisible(0, isVisible);
        }
    }

    @Override
    public void setRouteItems(ArrayList<RouteItem> routeItems) {
        // Replaces the list reference without rebuilding daysLv; updateAdapter must follow for the
        // change to show.
        this.routeItems = routeItems;
    }

    @Override
    public void updateAdapter() {
        // Builds the days list from the route titles in routeItems order, then shows or hides it
        // depending on whether any days exist.
        ArrayList<String> titles = new ArrayList<>();
        for (RouteItem item : routeItems) {
            titles.add(item.getRoute().getTitle());
        }
        daysLv.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        showRouteInfo();
    }
}
