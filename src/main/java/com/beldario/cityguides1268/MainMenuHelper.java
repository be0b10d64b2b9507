/*
 * Builds the main screen's stacked sections into one vertical LinearLayout and later refreshes
 * some of them in place. The Context passed in must implement OnMainListener, which supplies guide
 * menus, the ad unit id and weather refresh. buildMenu must run before updateFavorites and
 * updateWeatherView, because those use views it creates. Sections are added in a fixed order:
 * guide, things to do, map, hotels, favorites, weather, then an optional ad. Weather comes from a
 * cached JSON string in preferences and is grouped into per-day temperature lists.
 */
package com.beldario.cityguides1268;

import android.content.Context;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inicall.hotels.helpers.DbHotelHelper;
import com.beldario.cityguides1268.ads.AdsHelper;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helpers.MarkersHelper;
import com.beldario.cityguides1268.interfaces.OnMainListener;
import com.beldario.cityguides1268.objects.AttrCat;
import com.beldario.cityguides1268.objects.AttrMenu;
import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Favorite;
import com.beldario.cityguides1268.objects.MyWeather;
import com.beldario.cityguides1268.objects.WeatherExt;
import com.beldario.cityguides1268.utils.ColorsManager;
import com.beldario.cityguides1268.views.MenuAttractionsView;
import com.beldario.cityguides1268.views.MenuFavoritesView;
import com.beldario.cityguides1268.views.MenuGuideView;
import com.beldario.cityguides1268.views.MenuHotelView;
import com.beldario.cityguides1268.views.MenuMapView;
import com.beldario.cityguides1268.views.MenuWeatherView;
import com.beldario.cityguides1268.views.NewMenuAttrView;
import com.mobotex.zim.objects.ZimMenu;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

public class MainMenuHelper {

    private final String TAG = "MainMenuHelper";
    private Context context;
    private MyPreferencesManager myPreferencesManager;
    /**
     * Pixel size of 16dp, used for the ad's top and bottom margins.
     */
    private int dp16;
    private int dp17;
    private OnMainListener onMainListener;
    private String appId = "";
    private AdView adView;
    private MenuWeatherView menuWeatherView;
    private MenuFavoritesView menuFavoritesView;
    private MenuGuideView menuGuideView;

    public MainMenuHelper(Context context, MyPreferencesManager myPreferencesManager, String appId) {
        this.context = context;
        this.myPreferencesManager = myPreferencesManager;
        this.appId = appId;
        Log.d(TAG, "appId: " + appId);

        Helper helper = new Helper(this.context);
        dp17 = (int) helper.dipToPixel(17);
        dp16 = (int) helper.dipToPixel(16);

        // The constructor fails immediately if the host Context does not implement OnMainListener,
        // rather than failing later at the first callback.
        try {
            onMainListener = (OnMainListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("You must implement onMainListener");
        }
    }

    public void buildMenu(LinearLayout everyOneLayout) {
        String dbFileName = new Settings().getDbFileName(context, appId, TAG);
        int titleColor = new ColorsManager(context).getTitleColor(myPreferencesManager);

        // Returns before any section is added, though the database name and color have already
        // been read.
        if (everyOneLayout == null) return;

        //Guide
        ZimMenu[] guideMenus = onMainListener.getGuideMenus();
        // The guide section appears only with three or more menus.
        if (guideMenus != null && guideMenus.length >= 3) {
            menuGuideView = new MenuGuideView(context, guideMenus, context.getString(R.string.travel_guide), titleColor);
            everyOneLayout.addView(menuGuideView.getView());
        }

        //Things to do
        MarkersHelper markersHelper = new MarkersHelper(context);
        String lang = new Helper(context).getLangWithoutZZ();
        ArrayList<AttrCat> attrCats = markersHelper.getAttrCats(appId, lang);
        // With three or more categories a category grid is built; otherwise a flat list of
        // top-rated attractions is shown instead.
        if (attrCats.size() >= 3) {
            Log.d(TAG, "attrCats.size(): " + attrCats.size());
            ArrayList<AttrMenu> attrMenus = new ArrayList<>();
            // The first two entries are header items with null ids and empty URLs, placed ahead of
            // the real categories.
            attrMenus.add(new AttrMenu(context.getString(R.string.things_to_do), null, "", ""));
            attrMenus.add(new AttrMenu(context.getString(R.string.photo_gallery), null, "", ""));
            for (AttrCat attrCat : attrCats) {
                String[] catServerIds = markersHelper.getCatServerIds(attrCat.catId, lang, appId);
                ArrayList<Attraction> attractions = markersHelper.getAttractions(lang, appId, catServerIds);
                // Empty categories are skipped; a kept category takes its image and id from its
                // first attraction.
                if (attractions.size() > 0) {
                    String imgUrl = attractions.get(0).getIconUrl();
                    String id = attractions.get(0).getServerId();
                    AttrMenu attrMenu = new AttrMenu(attrCat.catName, catServerIds, imgUrl, id);
                    attrMenus.add(attrMenu);
                } else Log.e(TAG, "No attractions in cat: " + attrCat.catName);
            }
            NewMenuAttrView newMenuAttrView = new NewMenuAttrView(context, attrMenus, context.getString(R.string.things_to_do), appId);
            everyOneLayout.addView(newMenuAttrView.getView());
        } else {
            addAttractionViewNoCats(markersHelper, lang, everyOneLayout);
        }

        //Metro stations
        String defaultMetro = myPreferencesManager.loadStringPreferences("metro_" + appId);
        MenuMapView menuMapView = new MenuMapView(context, context.getString(R.string.default_map), defaultMetro);
        everyOneLayout.addView(menuMapView.getView());

        DbHotelHelper dbHotelHelper = new DbHotelHelper(context, dbFileName, "hotels");
        ArrayList hotels = dbHotelHelper.getAllMarkers("10", true);
        Log.d(TAG, "hotels.size(): " + hotels.size());
        // The hotel section is shown only when more than four hotels are returned.
        if (hotels != null && hotels.size() > 4) {
            MenuHotelView menuHotelsView = new MenuHotelView(context, hotels, context.getString(R.string.default_hotels), dbFileName, titleColor);
            everyOneLayout.addView(menuHotelsView.getView());
        }

        menuFavoritesView = new MenuFavoritesView(context, context.getString(R.string.default_favorite), titleColor);
        everyOneLayout.addView(menuFavoritesView.getView());

        ArrayList<MyWeather> weathers = getWeathers();
        // getWeathers returns an empty list, never null, so this branch runs even when no weather
        // is cached.
        if (weathers != null) {
            // Asks the host to refresh weather data; the view below is built from what is cached
            // now.
            onMainListener.updateWeather();
            boolean isF = myPreferencesManager.loadBooleanPreferences("is_f");
            menuWeatherView = new MenuWeatherView(context, context.getString(R.string.weather), titleColor, weathers, isF);
            everyOneLayout.addView(menuWeatherView.getView());
        }

        AdsHelper adsHelper = new AdsHelper(false, false, context);
        boolean isNeedShowAds = adsHelper.isNeedShowAds(context);

        if (isNeedShowAds) addAd(everyOneLayout);
    }

    private void addAttractionViewNoCats(MarkersHelper markersHelper, String lang, LinearLayout layout) {
        ArrayList<Attraction> attractions = markersHelper.getAttractions(lang, appId, null);
        // reverseOrder flips the rating comparison, so the highest rated attraction comes first.
        Collections.sort(attractions, Collections.reverseOrder(new Comparator<Attraction>() {
            @Override
            public int compare(Attraction o1, Attraction o2) {
                return Double.compare(o1.getRating(), o2.getRating());
            }
        }));

        // Needs more than four attractions and keeps at most ten after the two header items; with
        // 7 the list holds 9 entries, with 25 it holds 12.
        if (attractions.size() > 4) {
            ArrayList<Attraction> shortAttractions = new ArrayList<>();
            shortAttractions.add(new Attraction(context.getString(R.string.things_to_do), 0, 0, "", ""));
            shortAttractions.add(new Attraction(context.getString(R.string.photo_gallery), 0, 0, "", ""));
            int count = attractions.size() < 10 ? attractions.size() : 10;
            for (int i = 0; i < count; i++) {
                shortAttractions.add(attractions.get(i));
            }
            MenuAttractionsView menuAttractionsView = new MenuAttractionsView(context, shortAttractions, context.getString(R.string.things_to_do), appId, null);
            layout.addView(menuAttractionsView.getView());
        }
    }

    private void addAd(LinearLayout everyOneLayout) {
        Log.d(TAG, "addAd");
        String adUnitId = onMainListener.getAdUnitId();
        // No ad view is created when the host gives no unit id.
        if (adUnitId != null && !adUnitId.isEmpty()) {
            adView = new AdView(context);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(adUnitId);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, dp16, 0, dp16);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            everyOneLayout.addView(adView, layoutParams);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.d(TAG, "onAdLoaded");
                    // Makes the ad visible again once an ad loads, for example after closeAd has
                    // hidden it.
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);
                    Log.d(TAG, "onAdFailedToLoad");
                }
            });
            adView.loadAd(AdsHelper.getRequest());
        }
    }

    public void closeAd() {
        // Only hides the ad; the view stays in the layout and keeps its listener.
        if (adView != null) adView.setVisibility(View.GONE);
    }

    private ArrayList<MyWeather> getWeathers() {
        ArrayList<MyWeather> weathers = new ArrayList<>();
        String weatherData = myPreferencesManager.loadStringPreferences("weather_data");
        // An empty cached string yields an empty list.
        if (!weatherData.isEmpty()) {
            // Any parse error is swallowed, and the groups built before the failure are kept.
            try {
                JsonParser parser = new JsonParser();
                JsonObject rootObj = parser.parse(weatherData).getAsJsonObject();
                // Expects a root object holding a "list" array of forecast entries.
                JsonArray jsonArray = rootObj.getAsJsonArray("list");

                Gson gson = new Gson();
                WeatherExt[] weatherExts = gson.fromJson(jsonArray, WeatherExt[].class);

                MyWeather myWeather = null;
                int lastDay = 0;
                int count = 0;
                Calendar calendar = Calendar.getInstance();

                for (WeatherExt weatherExt : weatherExts) {
                    // dt is in seconds, so it is scaled to milliseconds for Calendar.
                    long timeInMillis = weatherExt.getDt() * 1000L;
                    calendar.setTimeInMillis(timeInMillis);
                    // Day of the month in the device's default time zone.
                    int day = calendar.get(Calendar.DATE);

                    // A new group starts whenever the day differs from the previous entry's;
                    // entries at 21:00 on the 5th and at 00:00 and 03:00 on the 6th give two
                    // groups, with one and two temperatures.
                    if (count == 0 || lastDay != day) {
                        myWeather = new MyWeather();
                        myWeather.setDay(day);
                        weathers.add(myWeather);
                        lastDay = day;
                    }

                    float temp = weatherExt.getMain().getTemp();
                    myWeather.getTemps().add(temp);

                    count++;
                }
            } catch (Exception ignored) {
            }
        }
        return weathers;
    }

    public void updateFavorites(ArrayList<Favorite> favorites) {
        // menuFavoritesView is null until buildMenu has run.
        menuFavoritesView.updateView(favorites);
    }

    public void updateWeatherView() {
        ArrayList<MyWeather> weathers = getWeathers();
        // Rebuilds the list from the cache on every call; menuWeatherView is set only by
        // buildMenu.
        if (weathers != null) menuWeatherView.updateView(weathers);
    }

    public void updateGuideView() {
        // The guide view exists only if buildMenu found three or more guide menus.
        if (menuGuideView != null) menuGuideView.updateGuideAdapter(onMainListener.getGuideMenus());
    }
}
