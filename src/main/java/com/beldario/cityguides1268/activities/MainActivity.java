/*
 * Runs the city guide's main menu screen. MainMenuHelper builds the menu and calls back into this
 * activity, which either starts another activity or stacks a detail fragment into the main
 * container over a back stack. Opening a detail page sets one of the four current-item fields and
 * clears the other three, and closing it clears its field and pops the stack. onSaveInstanceState
 * writes the open item and closes the page; restoreFragments reopens it from onCreate or onResume.
 * Favorites and a per-user location log go through the Firebase Realtime Database, and onCreate
 * ends by showing a first-run pop-up or a missing-data snackbar.
 */
package com.beldario.cityguides1268.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseException;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.inicall.hotels.Hotel;
import com.inicall.hotels.fragments.HotelDetailFragment;
import com.inicall.hotels.interfaces.DesignActivityInterface;
import com.inicall.hotels.interfaces.OnDetailHotelListener;
import com.beldario.cityguides1268.MainMenuHelper;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.ads.AdsHelper;
import com.beldario.cityguides1268.billing.BillingHelper;
import com.beldario.cityguides1268.database.MapList;
import com.beldario.cityguides1268.fragments.AttractionFragment;
import com.beldario.cityguides1268.fragments.ContactPageFragment;
import com.beldario.cityguides1268.fragments.FourSqFragment;
import com.beldario.cityguides1268.fragments.GDPRFragment;
import com.beldario.cityguides1268.fragments.SinglePopUpFragment;
import com.beldario.cityguides1268.helper.FirebaseUtil;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helper.MyAsyncTask;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.GuideHelper;
import com.beldario.cityguides1268.helpers.NoInternetSnack;
import com.beldario.cityguides1268.interfaces.OnBilling;
import com.beldario.cityguides1268.interfaces.OnEventSend;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.interfaces.OnMarkerControl;
import com.beldario.cityguides1268.interfaces.OnNoSignIn;
import com.beldario.cityguides1268.interfaces.OnPopUp;
import com.beldario.cityguides1268.map_module.MapGalleryActivity;
import com.beldario.cityguides1268.map_module.MyLocationManager;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Favorite;
import com.beldario.cityguides1268.objects.GuideSelectedArray;
import com.beldario.cityguides1268.objects.Marker;
import com.beldario.cityguides1268.objects.Restaurant;
import com.beldario.cityguides1268.objects.UserLog;
import com.beldario.cityguides1268.services.DownloadPicsService;
import com.beldario.cityguides1268.start.StartActivity;
import com.beldario.cityguides1268.views.SignInSnackBar;
import com.beldario.cityguides1268.weather.WeatherActivity;
import com.beldario.cityguides1268.weather.WeatherHelper;
import com.mobotex.zim.ZimFileHelper;
import com.mobotex.zim.ZimHelperActivity;
import com.mobotex.zim.objects.ZimLang;
import com.mobotex.zim.objects.ZimMenu;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

import org.json.simple.JSONArray;

/**
 * The implemented interfaces are the callback sets through which the menu helper, the hotel and
 * detail fragments, the billing helper and the pop-up reach this activity.
 */
public class MainActivity extends MainConsentActivity implements OnMainListener, DesignActivityInterface, OnDetailHotelListener, OnEventSend, OnNoSignIn, OnMarkerControl, OnBilling, OnPopUp {

    /**
     * Serves as the log tag and also as the caller label passed to Settings.getDbFileName on every
     * database lookup.
     */
    static final String TAG = "MainActivity";

    /**
     * Starts null and is replaced by a new instance each time openDetailAttraction runs, so every
     * use checks it for null first. The other three detail fragments are created once in onCreate
     * and reused.
     */
    private AttractionFragment attractionFragment;
    private HotelDetailFragment hotelDetailFragment;
    private FourSqFragment fourSqFragment;
    private ContactPageFragment contactPageFragment;

    /**
     * Delay in milliseconds before the toolbar is made opaque again after a hotel page opens.
     */
    public static final int ANIMATION_DURATION = 500;

    /**
     * Set by createGuideArray from a saved file or a bundled asset, and cleared when neither
     * exists for the current page id.
     */
    private JSONArray guideJsonArray = null;

    private GuideHelper guideHelper;

    /**
     * Preference key for the guide language the user picked; getGuideLang falls back to the device
     * language when it is empty.
     */
    private static final String GUIDE_LANG_PREF = "guide_lang_pref";
    public static final String EXTRA_IDP_RESPONSE = "extra_idp_response";

    /**
     * Stays empty when no Firebase user is signed in. Favorites, the favorites screen and the
     * location log all check for emptiness and skip their database work.
     */
    private String userId = "";

    private SinglePopUpFragment popUpFragment;
    /**
     * Preference key that, when true, keeps the first-run pop-up from being shown.
     */
    public static String IS_POPUP_DONT_SHOW = "is_pop_up_dont_show";
    /**
     * Static, so it outlives the activity instance and the pop-up opens at most once per process,
     * even after a rotation recreates the screen.
     */
    public static boolean isPopupShowed = false;
    private static final String MAIN_MENU_BANNER_ID = "ca-app-pub-0000000000000000/0000000000";

    /**
     * Root reference of the realtime database. User favorites are read under user-points and
     * location entries are kept under user_log.
     */
    private DatabaseReference mDatabase;
    private FirebaseUtil firebaseUtil;
    private Snackbar snackbar;
    private Helper helper;

    private MainMenuHelper mainMenuHelper;

    /**
     * Must be assigned before restoreFragments and showPopUpActivity run in onCreate, because both
     * start fragment transactions on it.
     */
    private FragmentManager fm;
    /**
     * Only one of these four fields is non-null after an open call, because each openDetail method
     * clears the other three. onSaveInstanceState persists whichever one is set.
     */
    private Marker currentMarker = null;
    private Attraction currentAttraction = null;
    private Hotel currentHotel = null;
    private Restaurant currentRestaurant = null;
    /**
     * Makes saveUserLog check only the first non-null location reported to this instance.
     */
    private boolean isLocationCalled = false;
    // The state whose detail page onSaveInstanceState closed; onResume reopens it when this
    // instance comes back without being recreated.
    private Bundle closedOnSave = null;

    private BillingHelper billingHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order of the steps matters. The detail fragments must exist before restoreFragments
        // calls into them, and loadMyView must create mainMenuHelper before onResume uses it.
        super.onCreate(savedInstanceState);
        firebaseUtil = new FirebaseUtil();
        helper = new Helper(this);
        // The empty saveUserStatusToServer override means this screen sends no premium status to
        // the server itself.
        billingHelper = new BillingHelper(this, false, "main") {
            @Override
            public void saveUserStatusToServer(boolean isPremium) {

            }
        };
        billingHelper.makeNetworkQuery();
        billingHelper.setOnBilling(this);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        guideHelper = new GuideHelper(this);
        // Passing true lets the guide JSON be fetched from the web when neither a saved file nor
        // an asset exists for the current page id.
        createGuideArray(true);
        fm = getSupportFragmentManager();
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        // getCurrentUser returns null when signed out, and userId then keeps its empty default.
        FirebaseUser user = mAuth.getCurrentUser();
        if (user != null) {
            userId = user.getUid();
        }

        // The start screen sets these boolean extras, and each one logs its own analytics event
        // marking that this onCreate was reached.
        if (getIntent() != null) {
            if (getIntent().getBooleanExtra("is_new_from_start",false)) {
                Bundle params = new Bundle();
                firebaseUtil.logEvent("start_onCreate_end", params);
            }
            if (getIntent().getBooleanExtra("is_old_from_start",false)) {
                Bundle params = new Bundle();
                firebaseUtil.logEvent("start_old_onCreate_end", params);
            }
        }
        // These instances are kept for the activity's lifetime. onBackPressed,
        // onOptionsItemSelected and closeAllFragments test isAdded on these same objects to find
        // the open page.
        hotelDetailFragment = new HotelDetailFragment();
        fourSqFragment = new FourSqFragment();
        contactPageFragment = new ContactPageFragment();
        // After a rotation the FragmentManager has restored the shown pop-up: that one is used.
        Fragment restoredPopUp = fm.findFragmentById(R.id.activity_main_container);
        popUpFragment = restoredPopUp instanceof SinglePopUpFragment ? (SinglePopUpFragment) restoredPopUp
                : SinglePopUpFragment.newInstance(titleColor);

        // The menu is built first, then the location log is started, any saved detail page is
        // reopened, the picture download service is started, and the pop-up or data snackbar is
        // decided last.
        loadMyView();
        saveUserLog();
        restoreFragments(savedInstanceState);
        startDownloadPics();
        showPopUpActivity();
    }

    private void startDownloadPics() {
        Intent startService = new Intent(this, DownloadPicsService.class);
        startService(startService);
    }

    /**
     * Reopens at most one detail page from a bundle written by onSaveInstanceState. The keys are
     * tried in the order marker, attraction, restaurant, hotel, and the first non-null one wins. A
     * null bundle, as on a first launch or in onResume with nothing closed, does nothing.
     */
    private void restoreFragments(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        Serializable current_marker = savedInstanceState.getSerializable("current_marker");
        if (current_marker != null) {
            openDetailMarker((Marker) current_marker);
            return;
        }
        Serializable current_attraction = savedInstanceState.getSerializable("current_attraction");
        if (current_attraction != null) {
            openDetailAttraction((Attraction) current_attraction);
            return;
        }
        Serializable current_restaurant = savedInstanceState.getSerializable("current_restaurant");
        if (current_restaurant != null) {
            openDetailRestaurant((Restaurant) current_restaurant);
            return;
        }
        Serializable current_hotel = savedInstanceState.getSerializable("current_hotel");
        if (current_hotel != null) {
            openDetailHotelFragment((Hotel) current_hotel);
        }
    }

    /**
     * Fetches extra JSON for a marker from its more-info URL in the background and pushes it into
     * the contact page, which then rebuilds its view. A null or empty URL skips the request.
     */
    private void getAddInfoForMarker(String moreInfoUrl) {
        if (moreInfoUrl == null || moreInfoUrl.isEmpty()) {
            return;
        }
        MyAsyncTask myAsyncTask = new MyAsyncTask() {
            @Override
            public void onSuccess(JsonElement result) {
                contactPageFragment.setAdditionalInfo(result);
                contactPageFragment.loadMyView();
            }

            @Override
            public void onError() {
                showNetworkErrorToast();
            }
        };
        myAsyncTask.execute(moreInfoUrl);
    }

    /**
     * Same as the marker variant, but attractionFragment is read when the result arrives, and the
     * null check covers the case where no attraction page has been created.
     */
    private void getAddInfoForAttraction(String moreInfoUrl) {
        if (moreInfoUrl == null || moreInfoUrl.isEmpty()) {
            return;
        }
        MyAsyncTask myAsyncTask = new MyAsyncTask() {
            @Override
            public void onSuccess(JsonElement result) {
                if (attractionFragment != null) {
                    attractionFragment.setAdditionalInfo(result);
                    attractionFragment.loadMyView();
                }
            }

            @Override
            public void onError() {
                showNetworkErrorToast();
            }
        };
        myAsyncTask.execute(moreInfoUrl);
    }

    /**
     * The toast appears only when the device reports connectivity, so a request that fails while
     * offline shows nothing.
     */
    private void showNetworkErrorToast() {
        Helper helper = new Helper(this);
        if (helper.isInternetAvailable()) {
            Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The list always begins with the default favorite entry, and a signed-out user gets only that
     * entry. For a signed-in user, user-points/userId/appId is read once. Children under
     * attractions become Attraction objects, those under poi become Marker objects, and any other
     * key is ignored. For example, two attractions and one poi give a list of four.
     */
    @Override
    public void getFavorites() {
        final ArrayList<Favorite> favorites = new ArrayList<>();
        Favorite favorite = new Favorite(getString(R.string.default_favorite), 0, "");
        favorites.add(favorite);
        if (userId.isEmpty()) {
            mainMenuHelper.updateFavorites(favorites);
            return;
        }
        // Re-fetches the same root reference that onCreate stored.
        mDatabase = FirebaseDatabase.getInstance().getReference();
        mDatabase.child("user-points").child(userId).child(appId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot userPointSnapshot : dataSnapshot.getChildren()) {
                    for (DataSnapshot typePointSnapShot : userPointSnapshot.getChildren()) {
                        if (userPointSnapshot.getKey().equals("attractions")) {
                            Attraction attraction = typePointSnapShot.getValue(Attraction.class);
                            favorites.add(attraction);
                        }
                        if (userPointSnapshot.getKey().equals("poi")) {
                            try {
                                // A poi entry that cannot be mapped to Marker is logged as an
                                // analytics event and skipped, and the rest of the list still
                                // loads.
                                Marker marker = typePointSnapShot.getValue(Marker.class);
                                favorites.add(marker);
                            } catch (DatabaseException e) {
                                firebaseUtil.logEvent("database_exception_main", new Bundle());
                            }
                        }
                    }
                }
                mainMenuHelper.updateFavorites(favorites);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Log.d("Database", "Database error = " + databaseError.getDetails());
            }
        });
    }

    /**
     * Looks up the map id of type 4 in the local map database and passes it to AttractionsActivity
     * as the url extra. Optional category ids filter the list there.
     */
    @Override
    public void openAttractions(String title, String[] catIds) {
        sendEvent("new_main_menu", "openAttractions");
        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(this, appId, TAG);
        MapList mapList = new MapList(this, mainDbFileName);
        SparseArray<HashMap<String, String>> mapIds = mapList.select(new String[]{"map_id"}, "type_id=?", new String[]{"4"});
        mapList.closeDatabase();
        String mapId = "";
        // SparseArray.get(0) returns the row stored under key 0. With no rows, mapId stays empty
        // and is still passed as the extra.
        if (mapIds.size() > 0) {
            mapId = mapIds.get(0).get("map_id");
        }

        Intent intent = new Intent(this, AttractionsActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", mapId);
        if (catIds != null) {
            Log.d(TAG, "catIds: " + catIds.length);
            intent.putExtra("catIds", catIds);
        }
        startActivity(intent);
    }

    /**
     * Tries the Play Store app's market scheme first. When no activity handles it, the store's web
     * page is opened instead.
     */
    public void openAppInStore(String appId) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appId)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id="
                            + appId)));
        }
    }

    @Override
    public void openRestaurants() {
        sendEvent("new_main_menu", "openRestaurant");
        Intent intent = new Intent(this, RestActivity.class);
        intent.putExtra("title", getString(R.string.restaurants));
        startActivity(intent);
    }

    @Override
    public void openWeather() {
        sendEvent("new_main_menu", "openWeather");
        Intent intent = new Intent(this, WeatherActivity.class);
        startActivity(intent);
    }

    /**
     * The analytics event is sent before the guard, so a tap while an attraction page is resumed
     * is counted but otherwise ignored.
     */
    @Override
    public void openDetailAttraction(final Attraction attraction) {
        Log.d(TAG, "openDetailAttraction");
        sendEvent("new_main_menu", "openDetailAttraction");
        if (attractionFragment != null && attractionFragment.isResumed()) {
            return;
        }
        // Records the open item so that onSaveInstanceState can persist it, and clears the other
        // kinds so restoreFragments picks only this one.
        currentAttraction = attraction;
        currentRestaurant = null;
        currentMarker = null;
        currentHotel = null;
        // The toolbar is blanked, given a close icon and made transparent 200 ms later. This gives
        // the fade-in transaction time to start before the bar changes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                MainActivity.this.changeHomeIndicatorToClose();
                MainActivity.this.hideActionBarBackground();
            }
        }, 200);
        // Starts the extra-info request before the fragment is added. Its result is applied to
        // whatever attractionFragment holds when it arrives.
        getAddInfoForAttraction(attraction.getMoreInfoUrl());
        Bundle bundle = new Bundle();
        bundle.putSerializable("attraction", attraction);
        attractionFragment = AttractionFragment.newInstance(bundle);
        setStatusBarBgVisibility(View.VISIBLE);
        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(this, appId, TAG);
        attractionFragment.setDbFileName(mainDbFileName);
        if (!attractionFragment.isAdded() && !attractionFragment.isResumed()) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.add(R.id.activity_main_container, attractionFragment);
            fragmentTransaction.addToBackStack(null);
            // commitAllowingStateLoss lets the page open even after state has been saved, for
            // example from a callback that arrives late.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Reuses the single fourSqFragment and only replaces its arguments. When it is already added,
     * no new transaction is made, and the arguments alone change.
     */
    @Override
    public void openDetailRestaurant(final Restaurant restaurant) {
        Log.d(TAG, "openDetailRestaurant");
        sendEvent("new_main_menu", "openDetailRestaurant");
        currentRestaurant = restaurant;
        currentAttraction = null;
        currentMarker = null;
        currentHotel = null;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                MainActivity.this.changeHomeIndicatorToClose();
                MainActivity.this.hideActionBarBackground();
            }
        }, 200);
        Bundle bundle = new Bundle();
        // The toolbar height is measured at call time, and the placeholder height is the dp200
        // dimension converted to pixels.
        bundle.putInt("toolbarHeight", toolbar.getHeight());
        bundle.putInt("placeHolderHeight", (int) getResources().getDimension(R.dimen.dp200));
        bundle.putSerializable("foursquare", restaurant);
        bundle.putBoolean("isFromGoogleMap", true);
        bundle.putBoolean("showHeaderImmediately", true);
        bundle.putString("appId", appId);
        bundle.putInt("titleColor", titleColor);

        fourSqFragment.setArguments(bundle);
        setStatusBarBgVisibility(View.VISIBLE);
        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(this, appId, TAG);
        fourSqFragment.setDbFileName(mainDbFileName);
        if (!fourSqFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.add(R.id.activity_main_container, fourSqFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Shows a point of interest on the reused contact page and, in parallel, loads its extra info
     * through getAddInfoForMarker.
     */
    @Override
    public void openDetailMarker(Marker marker) {
        sendEvent("new_main_menu", "openDetailMarker");
        currentMarker = marker;
        currentHotel = null;
        currentAttraction = null;
        currentRestaurant = null;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                MainActivity.this.changeHomeIndicatorToClose();
                MainActivity.this.hideActionBarBackground();
            }
        }, 200);
        getAddInfoForMarker(marker.getMoreInfoUrl());
        Bundle bundle = new Bundle();
        bundle.putSerializable("marker", marker);
        contactPageFragment.setArguments(bundle);
        setStatusBarBgVisibility(View.VISIBLE);
        Settings settings = new Settings();
        String mainDbFileName = settings.getDbFileName(this, appId, TAG);
        contactPageFragment.setDbFileName(mainDbFileName);
        if (!contactPageFragment.isAdded()) {
            final FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.add(R.id.activity_main_container, contactPageFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    /**
     * Builds the main menu into the main_center_menu layout. Until this runs, mainMenuHelper is
     * null, so it must precede any favorites, guide or weather update.
     */
    @SuppressLint("NewApi")
    public void loadMyView() {
        LinearLayout linearLayout = findViewById(R.id.main_center_menu);
        mainMenuHelper = new MainMenuHelper(this, myPreferencesManager, appId);
        mainMenuHelper.buildMenu(linearLayout);
    }

    /**
     * The hotel page gets the same toolbar handling as the other detail pages, plus the fixed
     * currency USD. showActionBar makes the toolbar opaque again after ANIMATION_DURATION.
     */
    @Override
    public void openDetailHotelFragment(Hotel hotel) {
        sendEvent("new_main_menu", "openDetailHotel");
        currentHotel = hotel;
        currentMarker = null;
        currentRestaurant = null;
        currentAttraction = null;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                toolbar.setTitle("");
                MainActivity.this.changeHomeIndicatorToClose();
                MainActivity.this.hideActionBarBackground();
            }
        }, 200);
        setStatusBarBgVisibility(View.VISIBLE);
        int placeHolderHeight = (int) getResources().getDimension(R.dimen.dp200);
        int toolbarHeight = toolbar.getHeight();
        Bundle bundle = new Bundle();
        bundle.putSerializable("hotel", hotel);
        bundle.putInt("placeHolderHeight", placeHolderHeight);
        bundle.putBoolean("isFromGoogleMap", true);
        bundle.putString("currency", "USD");
        bundle.putInt("titleColor", titleColor);
        bundle.putBoolean("showHeaderImmediately", true);
        bundle.putInt("toolbarHeight", toolbarHeight);
        hotelDetailFragment.setArguments(bundle);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showActionBar();
            }
        }, ANIMATION_DURATION);

        if (!hotelDetailFragment.isAdded()) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out);
            fragmentTransaction.add(R.id.activity_main_container, hotelDetailFragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    private void showActionBar() {
        toolbar.setAlpha(1);
    }

    private void hideActionBar() {
        toolbar.setAlpha(0);
    }

    /**
     * getSupportActionBar is null when no toolbar was set as the action bar, and the icon change
     * is then skipped.
     */
    public void changeHomeIndicatorToClose() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
        }
    }

    /**
     * Counts every map_id row in the local map database. With one row or none, an indefinite
     * snackbar offers the download. Its action sets is_db_need_update to 1, blanks the stored
     * sqlite_hash_ value for this app and opens StartActivity. When offline, a no-internet snack
     * is shown first, but StartActivity still starts.
     */
    private void showNoDataBaseSnack() {
        Settings settings = new Settings();
        String mainDb = settings.getDbFileName(this, appId, TAG);
        Log.d(TAG, "mainDbFileName: " + mainDb);
        MapList mapList = new MapList(this, mainDb);
        SparseArray<HashMap<String, String>> mapIds = mapList.select(new String[]{"map_id"});
        Log.d(TAG, "mapIds.size(): " + mapIds.size());
        mapList.closeDatabase();
        if (mapIds.size() <= 1) {
            snackbar = Snackbar.make(coordinatorLayout, getString(R.string.addresses_and_poi_not_downloaded), Snackbar.LENGTH_INDEFINITE)
                    .setAction(getString(R.string.default_download), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            snackbar.dismiss();
                            if (!helper.isInternetAvailable()) {
                                new NoInternetSnack(coordinatorLayout).show();
                            }
                            String dbHashName = "sqlite_hash_" + new Settings().getAppId(MainActivity.this);
                            myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
                            myPreferencesManager.saveStringPreferences(dbHashName, "");
                            Intent intent = new Intent(MainActivity.this, StartActivity.class);
                            startActivity(intent);
                        }
                    });
            snackbar.show();
        }
    }

    /**
     * The gallery opens only with connectivity. Otherwise the no-internet snack is shown and
     * nothing is started.
     */
    @Override
    public void openGallery() {
        sendEvent("new_main_menu", "openGallery");
        if (helper.isInternetAvailable()) {
            Intent intent = new Intent(this, MapGalleryActivity.class);
            startActivity(intent);
        } else {
            new NoInternetSnack(coordinatorLayout).show();
        }
    }

    /**
     * Hands the hotel search screen the main database file name, the table to read and the theme
     * color.
     */
    @Override
    public void openHotelSearch() {
        sendEvent("new_main_menu", "openHotelSearch");
        Intent intent = new Intent(this, HotelActivity.class);
        Settings settings = new Settings();
        intent.putExtra("db_name", settings.getDbFileName(this, appId, TAG));
        intent.putExtra("table_name", "hotels");
        intent.putExtra("main_color", titleColor);
        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle icon with the drawer's restored open or closed state, on API 11
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void setGuideLang(String lang) {
        myPreferencesManager.saveStringPreferences(GUIDE_LANG_PREF, lang);
    }

    /**
     * A saved language wins when it is non-empty. Otherwise the device language is used if it is
     * one of the ten supported codes, and en is used if not. For example, a device set to uk
     * yields en, and one set to de yields de.
     */
    private String getGuideLang() {
        String lang = myPreferencesManager.loadStringPreferences(GUIDE_LANG_PREF);
        Log.d("Guides", "lang = " + lang);
        if (lang == null || lang.isEmpty()) {
            lang = Locale.getDefault().getLanguage();
            if (!(lang.equals("ru") || lang.equals("de") || lang.equals("fr") || lang.equals("es")
                    || lang.equals("pt") || lang.equals("it") || lang.equals("ja") || lang.equals("zh")
                    || lang.equals("ko") || lang.equals("en"))) {
                lang = "en";
            }
        }
        return lang;
    }

    /**
     * Alpha 0 makes the color fully transparent, so the RGB values have no visible effect.
     * setBackground exists only from API 16, so older devices use the deprecated setter.
     */
    public void hideActionBarBackground() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            toolbar.setBackground(new ColorDrawable(Color.argb(0, 255, 128, 128)));
        } else {
            toolbar.setBackgroundDrawable(new ColorDrawable(Color.argb(0, 255, 128, 128)));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Prefers the big main-guide banner id from preferences and falls back to the general guide
     * banner id when that one is empty.
     */
    @Override
    public String getAdUnitId() {
        String bigBannerId = myPreferencesManager.loadStringPreferences("banner_big_main_guide");
        if (bigBannerId.isEmpty()) {
            return myPreferencesManager.loadStringPreferences("admob_number_banner_guide");
        } else {
            return bigBannerId;
        }
    }

    /**
     * The zim_id extra is added only for a non-null menu. Whether to show ads is decided here, and
     * the result travels to ZimActivity as a flag.
     */
    @Override
    public void openGuideDetail(ZimMenu zimMenu) {
        sendEvent("new_main_menu", "openGuideDetail");
        Intent intent = new Intent(this, ZimActivity.class);
        intent.putExtra("titleColor", titleColor);
        if (zimMenu != null) {
            intent.putExtra("zim_id", zimMenu.getId());
        }
        intent.putExtra("appId", appId);
        intent.putExtra("unitId", getAdUnitId());
        boolean isShowAd = new AdsHelper(false, false, this).isNeedShowAds(this);
        intent.putExtra("isShowAd", isShowAd);
        startActivity(intent);
    }

    /**
     * Favorites need a signed-in user. Without one, a sign-in snackbar is shown instead of the
     * favorites screen.
     */
    @Override
    public void openFavorites() {
        sendEvent("new_main_menu", "openFavorites");
        if (!userId.isEmpty()) {
            Intent intent = new Intent(this, FavoritesActivity.class);
            intent.putExtra("title", getString(R.string.default_favorite));
            startActivity(intent);
        } else {
            showNoEnterSnackBar();
        }
    }

    @Override
    public void showNoEnterSnackBar() {
        SignInSnackBar signInSnackBar = new SignInSnackBar();
        signInSnackBar.createAndShowSnack(coordinatorLayout, helper);
    }

    private void openSimpleActivity(GuideSelectedArray guideSelectedArray) {
        Intent intent = new Intent(this, GuideSimpleActivity.class);
        intent.putExtra("guideSelectedArray", guideSelectedArray);
        startActivity(intent);
    }

    private void openSimpleNoPicActivity(GuideSelectedArray guideSelectedArray) {
        Intent intent = new Intent(this, GuideSimpleNoPicActivity.class);
        intent.putExtra("guideSelectedArray", guideSelectedArray);
        startActivity(intent);
    }

    private void openFullActivity(GuideSelectedArray guideSelectedArray) {
        Intent intent = new Intent(this, GuideFullActivity.class);
        intent.putExtra("guideSelectedArray", guideSelectedArray);
        startActivity(intent);
    }

    /**
     * Resolves the guide JSON for the current language. An empty page id leaves guideJsonArray
     * unchanged. Otherwise a saved file is used first, then a bundled asset. When neither exists,
     * the field becomes null and, if isNeedDownload is true, saveJsonFromWeb is started with this
     * activity.
     */
    @Override
    public void createGuideArray(boolean isNeedDownload) {
        String lang = getGuideLang();
        String pageId = guideHelper.getPageIdFromPref(lang, myPreferencesManager);
        if (!pageId.isEmpty()) {
            Object jsonFromFile = guideHelper.getJsonFromFile(pageId);
            if (jsonFromFile == null) {
                Object jsonFromAsset = guideHelper.getJsonFromAsset(pageId, lang);
                if (jsonFromAsset != null) {
                    guideJsonArray = (JSONArray) jsonFromAsset;
                } else {
                    guideJsonArray = null;
                    if (isNeedDownload) {
                        guideHelper.saveJsonFromWeb(lang, pageId, null, this);
                    }
                }
            } else {
                guideJsonArray = (JSONArray) jsonFromFile;
            }
        }
    }

    /**
     * Returns the zim menu for the saved zim language, or for helper.getLangWithoutZZ when none is
     * saved. A menu saved as JSON for appId plus language takes precedence over the one inside the
     * zim entry. Either is returned only when that language's zim file passes isZimValid. No
     * checked languages, no matching language, an invalid file or a null menu all lead to null.
     */
    @Override
    public ZimMenu[] getGuideMenus() {
        ZimFileHelper zimFileHelper = new ZimFileHelper(this, appId);
        String lang = myPreferencesManager.loadStringPreferences(ZimHelperActivity.ZIM_LANG_PREF + appId);
        if (lang.isEmpty()) {
            lang = helper.getLangWithoutZZ();
        }
        Log.d("MyZim3", "Saved lang: " + lang);
        String savedMenuForLang = myPreferencesManager.loadStringPreferences(ZimHelperActivity.ZIM_MENU_PREF + appId + lang);
        Log.d("MyZim3", "savedMenuForLang 1");
        ZimLang[] zimLangs = zimFileHelper.getCheckedZimLangs(appId);
        if (zimLangs == null) {
            return null;
        }
        Log.d("MyZim3", "zimLangs != null");
        // Each entry with a matching language is tried in turn. One whose menu is null lets the
        // loop continue to later matches.
        for (ZimLang zimLang : zimLangs) {
            if (zimLang.getLang().equals(lang)) {
                if (zimFileHelper.isZimValid(zimLang, zimFileHelper.getZimDirectory(), "MyZimMain")) {
                    Gson gson = new Gson();
                    if (!savedMenuForLang.isEmpty()) {
                        Log.d("MyZim3", "from saved: " + savedMenuForLang);
                        return gson.fromJson(savedMenuForLang, ZimMenu[].class);
                    } else {
                        Log.d("MyZim3", "from json");
                        ZimMenu[] zimMenus = zimLang.getMenu();
                        if (zimMenus != null) {
                            return zimMenus;
                        } else {
                            Log.d("MyZim3", "Zim menu is null");
                        }
                    }
                } else {
                    Log.d("MyZim3", "Zim file NOT valid");
                }
            }
        }
        return null;
    }

    /**
     * Passes false so that a refresh never starts another web download, then redraws the guide
     * part of the menu.
     */
    @Override
    public void updateGuideJsonArray() {
        createGuideArray(false);
        mainMenuHelper.updateGuideView();
    }

    /**
     * The pop-up opens only when it has not been dismissed for good, has not been shown in this
     * process, the device is online, and offline_map_access is 0. In every other case the
     * missing-data snackbar check runs now. On the pop-up path that check runs later, in
     * closePopUpFragment.
     */
    private void showPopUpActivity() {
        boolean isDontShow = myPreferencesManager.loadBooleanPreferences(IS_POPUP_DONT_SHOW);

        boolean isInternetAvailable = helper.isInternetAvailable();
        int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");

        if (!isDontShow && !isPopupShowed && isInternetAvailable && offlineMapAccess == 0) {
            isPopupShowed = true;
            openPopUpFragment();
        } else {
            showNoDataBaseSnack();
        }
    }

    private void openGDPRFragment() {
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        GDPRFragment gdprFragment = GDPRFragment.newInstance(titleColor);
        fragmentTransaction.add(R.id.activity_main_container, gdprFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * The pop-up goes on the back stack, so closing it by popBackStack returns to the menu.
     */
    private void openPopUpFragment() {
        Bundle bundle = new Bundle();
        firebaseUtil.logEvent("popup_open", bundle);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(R.id.activity_main_container, popUpFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void closeFragment() {
        fm.popBackStack();
    }

    /**
     * Always runs the missing-data snackbar check deferred by showPopUpActivity. The close is
     * logged only when the user declined.
     */
    @Override
    public void closePopUpFragment(boolean decline) {
        showNoDataBaseSnack();
        if (decline) {
            Bundle bundle = new Bundle();
            firebaseUtil.logEvent("popup_close", bundle);
        }
        fm.popBackStack();
    }

    @Override
    public void setTag() {

    }

    @Override
    public void startNewSearch() {
        openHotelSearch();
    }

    /**
     * Home closes the topmost known page in the order hotel, attraction, restaurant, pop-up,
     * contact page. This differs from onBackPressed only in that the pop-up comes before the
     * contact page. With nothing open, it opens the drawer and returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            Log.d(TAG, "Home !!!");
            if (hotelDetailFragment.isAdded()) {
                closeHotelDetailFragment();
                return true;
            }
            if (attractionFragment!= null && attractionFragment.isAdded()) {
                closeAttractionDetailFragment();
                return true;
            }
            if (fourSqFragment.isAdded()) {
                closeFourSqrFragment();
                return true;
            }
            if (popUpFragment.isAdded()) {
                closePopUpFragment(true);
                return true;
            }
            if (contactPageFragment.isAdded()) {
                closeMarkerDetailFragment();
                return true;
            }
            mDrawer.openDrawer(Gravity.START);
            return false;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each close method clears its current-item field, so onSaveInstanceState no longer persists
     * that page. It then restores the toolbar icon and the toolbar state for the current scroll
     * position before popping the page.
     */
    @Override
    public void closeHotelDetailFragment() {
        currentHotel = null;
        setDefIconToBar();
        configureToolbarByScroll(myScrollY);
        fm.popBackStack();
    }

    public void closeAttractionDetailFragment() {
        currentAttraction = null;
        setDefIconToBar();
        configureToolbarByScroll(myScrollY);
        fm.popBackStack();
        // Favorites are reloaded after closing an attraction or marker page, so the menu shows the
        // latest state of the database.
        getFavorites();
    }

    public void closeFourSqrFragment() {
        currentRestaurant = null;
        setDefIconToBar();
        configureToolbarByScroll(myScrollY);
        fm.popBackStack();
    }

    @Override
    public void closeMarkerDetailFragment() {
        currentMarker = null;
        setDefIconToBar();
        configureToolbarByScroll(myScrollY);
        fm.popBackStack();
        getFavorites();
    }

    /**
     * Closes one open page per press, checked in the same order as the home button except that the
     * pop-up comes last. With nothing open, the activity finishes.
     */
    @Override
    public void onBackPressed() {
        if (hotelDetailFragment.isAdded()) {
            closeHotelDetailFragment();
            return;
        }
        if (attractionFragment != null && attractionFragment.isAdded()) {
            closeAttractionDetailFragment();
            return;
        }
        if (fourSqFragment.isAdded()) {
            closeFourSqrFragment();
            return;
        }
        if (contactPageFragment.isAdded()) {
            closeMarkerDetailFragment();
            return;
        }
        if (popUpFragment.isAdded()) {
            closePopUpFragment(true);
            return;
        }
        finish();
    }

    @Override
    public void setIsF(boolean isF) {
        myPreferencesManager.saveBooleanPreferences("is_f", isF);
    }

    @Override
    public void updateWeather() {
        // The weather is fetched off the main thread. onPostExecute then refreshes the menu's
        // weather view on the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                new WeatherHelper().updateWeather(myPreferencesManager);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mainMenuHelper.updateWeatherView();
            }
        }.execute();
    }

    /**
     * Refreshes the guide view and favorites on every resume, then reopens a page that
     * onSaveInstanceState closed while this instance was kept alive. The bundle is cleared so the
     * page reopens only once.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.d("Test", "onResume");
        mainMenuHelper.updateGuideView();

        getFavorites();
        restoreFragments(closedOnSave);
        closedOnSave = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Signed-out users get no location log. Only the first non-null location reported by
     * MyLocationManager reaches checkUserLocationChange, because the flag is set right after it.
     */
    private void saveUserLog() {
        if (userId.isEmpty()) {
            return;
        }
        new MyLocationManager(this) {
            @Override
            public void onLocationAvailable(Location location) {
                if (location != null && !isLocationCalled) {
                    checkUserLocationChange(location);
                    isLocationCalled = true;
                }
            }
        };
    }

    /**
     * Appends a location entry when the user is more than 100 km from every logged point. An empty
     * log gets its first entry right away. Any entry under 100 km ends the check without a write.
     * Otherwise the first entry over 100 km triggers one write. For example, entries at 30 km and
     * 250 km give no write, while entries at 150 km and 400 km give one write. The time is stored
     * in whole seconds.
     */
    private void checkUserLocationChange(final Location location) {
        if (userId.isEmpty()) {
            return;
        }
        final long date = Calendar.getInstance().getTimeInMillis() / 1000;
        mDatabase.child("user_log").child(userId).child(appId)
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        if (dataSnapshot.getValue() == null) {
                            UserLog newUserLog = new UserLog(date, location.getLatitude(), location.getLongitude());
                            saveUserLogOnServer(newUserLog);
                            return;
                        }
                        Iterable<DataSnapshot> childrenLog = dataSnapshot.getChildren();
                        for (DataSnapshot userLogSnapshot : childrenLog) {
                            UserLog userLog = userLogSnapshot.getValue(UserLog.class);
                            Location locationFromServer = new Location("provider");
                            locationFromServer.setLatitude(userLog.getLatitude());
                            locationFromServer.setLongitude(userLog.getLongitude());
                            float distance = location.distanceTo(locationFromServer);
                            if (distance < 100000) { //100 KM
                                return;
                            }
                        }
                        for (DataSnapshot userLogSnapshot : childrenLog) {
                            UserLog userLog = userLogSnapshot.getValue(UserLog.class);
                            Log.d(TAG, "userLog = " + userLog);
                            Location locationFromServer = new Location("provider");
                            locationFromServer.setLatitude(userLog.getLatitude());
                            locationFromServer.setLongitude(userLog.getLongitude());
                            float distance = location.distanceTo(locationFromServer);
                            if (distance > 100000) { //100 KM
                                UserLog newUserLog = new UserLog(date, location.getLatitude(), location.getLongitude());
                                saveUserLogOnServer(newUserLog);
                                return;
                            }
                        }
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {

                    }
                });
    }

    /**
     * push() generates a new child key, so every call appends an entry and no earlier log point is
     * overwritten.
     */
    private void saveUserLogOnServer(UserLog userLog) {
        if (userId.isEmpty()) {
            return;
        }
        String userLogKey = mDatabase.child("user_log").child(userId).child(appId).push().getKey();
        mDatabase.child("user_log").child(userId).child(appId).child(userLogKey).setValue(userLog);
    }

    /**
     * Closes every detail page that is currently added, and each close pops the back stack once.
     * The pop-up is left open.
     */
    private void closeAllFragments() {
        if (contactPageFragment.isAdded()) {
            closeMarkerDetailFragment();
        }
        if (attractionFragment != null && attractionFragment.isAdded()) {
            closeAttractionDetailFragment();
        }
        if (hotelDetailFragment.isAdded()) {
            closeHotelDetailFragment();
        }
        if (fourSqFragment.isAdded()) {
            closeFourSqrFragment();
        }
    }

    /**
     * The current item is written before closeAllFragments pops the detail fragments. The
     * framework therefore never re-creates them, and restoreFragments reopens the saved item
     * instead: in onCreate when the activity is recreated, else in onResume.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (currentMarker != null) {
            outState.putSerializable("current_marker", currentMarker);
        }
        if (currentAttraction != null) {
            outState.putSerializable("current_attraction", currentAttraction);
        }
        if (currentHotel != null) {
            outState.putSerializable("current_hotel", currentHotel);
        }
        if (currentRestaurant != null) {
            outState.putSerializable("current_restaurant", currentRestaurant);
        }
        closeAllFragments();
        closedOnSave = outState;
        super.onSaveInstanceState(outState);
    }

    /**
     * Hides the buy item in the drawer and shows the already-premium item in its place.
     */
    @Override
    public void hideBuyFromDrawer() {
        navigationView.getMenu().findItem(R.id.nav_premium).setVisible(false);
        navigationView.getMenu().findItem(R.id.nav_premium_have).setVisible(true);
    }

    /**
     * mainMenuHelper is null until loadMyView runs, and billing is started earlier in onCreate, so
     * a billing callback can arrive before the menu exists.
     */
    @Override
    public void closeAds() {
        if (mainMenuHelper != null) {
            mainMenuHelper.closeAd();
        }
    }
}
