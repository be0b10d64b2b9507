/*
 * Builds the house cross-promotion items, chooses a banner ad unit id and opens store pages or
 * links for clicked items. The two mode flags fixed at construction, together with values read
 * from MyPreferencesManager, decide which ad unit id setAdViewId gives to an AdView.
 * openAppInStore and openLink both log the click to Flurry under "pop up" before they launch an
 * Intent. isNeedShowAds gates ads on a stored access flag and on connectivity.
 */
package com.beldario.cityguides1268.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.helper.AdmobUtil;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdsHelper {
    public static final String ADMOB_BANNER_FOR_MAP = "ca-app-pub-0000000000000000/1111111111";
    /**
     * Mode flags fixed at construction; together they pick the ad unit source in setAdViewId.
     */
    private boolean isEasyMap;
    private boolean isUserCanChangeId;
    private MyPreferencesManager myPreferencesManager;

    public enum BANNER_AD_TYPE {ROUTE, GALLERY}

    public static final String ADMOB_FOR_ROUTE = "ca-app-pub-0000000000000000/2222222222";
    public static final String ADMOB_FOR_GALLERY = "ca-app-pub-0000000000000000/3333333333";

    public AdsHelper(boolean isEasyMap, boolean isUserCanChangeId, Context context) {
        this.isEasyMap = isEasyMap;
        this.isUserCanChangeId = isUserCanChangeId;
        myPreferencesManager = new MyPreferencesManager(context);
    }


    /**
     * Returns a new list: two fixed items, a third only when isUserCanChangeId is false, and a
     * fourth when getPhrasebook matches, so two to four items.
     */
    public ArrayList<PopUpItem> loadDefaultPopUpItemsForGuide(Context context) {
        ArrayList<PopUpItem> popUpItems = new ArrayList<PopUpItem>();
        popUpItems.add(new PopUpItem(context.getString(R.string.trip_planner), context.getString(R.string.trip_planner), "com.beldario.tripplanner", PopUpItem.OPEN_IN_STORE, R.drawable.trip_planner_icon, R.drawable.trip_planner_no_bg, Color.parseColor("#064cff")));
        popUpItems.add(new PopUpItem(context.getString(R.string.offline_maps), context.getString(R.string.offline_maps) + ". " + context.getString(R.string.two_thousands_cities_in_one_app),
                "com.beldario.appid0", PopUpItem.OPEN_IN_STORE, R.drawable.map_icon, R.drawable.maps_no_bg, Color.parseColor("#006756")));
        if (!isUserCanChangeId)
            popUpItems.add(new PopUpItem(context.getString(R.string.city_guides), context.getString(R.string.update_to_2000_guides),
                    "com.beldario.cityguides1268", PopUpItem.OPEN_IN_STORE_ALL_IN_ONE, R.drawable.guides_icon, R.drawable.guide_no_bg, Color.parseColor("#f4574b")));
        PopUpItem popUpItem = getPhrasebook(context);
        if (popUpItem != null)
            popUpItems.add(popUpItem);
        return popUpItems;
    }

    /**
     * The market: scheme is tried first, and if no activity handles it the Play Store web URL is
     * opened; an ActivityNotFoundException from that second launch reaches the caller.
     */
    public void openAppInStore(Context context, String appPackageName) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("click", appPackageName);
        FlurryUtil.logEvent("pop up", articleParams);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    /**
     * The click is logged before the launch, so failed links are logged too; any exception from
     * parsing or launching is caught and shown as a long toast.
     */
    public void openLink(Context context, String uri) {
        Map<String, String> articleParams = new HashMap<String, String>();
        articleParams.put("click", uri);
        FlurryUtil.logEvent("pop up", articleParams);
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (Exception e) {
            Toast.makeText(context, "Error. Wrong link.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Matches the device locale language against the stored start language: a ru or de device with
     * "en" gives the English phrasebook, a ru or en device with "de" gives the German one, and
     * anything else gives null; e.g. device "en" with "en" returns null.
     */
    private PopUpItem getPhrasebook(Context context) {
        String defaultLang = myPreferencesManager.loadStringPreferences("start_default_language");
        String packageName = null;
        String title = null;
        if (((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("de")) && defaultLang.equals("en"))) {
            packageName = "com.mobokids.phrasebook";
            title = context.getString(R.string.english_phrasebook);
        } else if (((Locale.getDefault().getLanguage().equals("ru") || Locale.getDefault().getLanguage().equals("en")) && defaultLang.equals("de"))) {
            packageName = "com.mobokids.phrasebookde";
            title = context.getString(R.string.german_phrasebook);
        } else
            return null;
        return new PopUpItem(title, title,
                packageName,
                PopUpItem.OPEN_IN_STORE, R.drawable.phrasebook_icon, R.drawable.phrasebook_big, Color.BLUE);
    }

    /**
     * When isEasyMap and isUserCanChangeId are both false the guide preference is used; when
     * isEasyMap is true the "admob_number_banner" preference is used; when only isUserCanChangeId
     * is true a fixed constant is chosen by type. Returns false without touching the view when the
     * id is empty.
     */
    public boolean setAdViewId(AdView adView, BANNER_AD_TYPE type) {
        String adsId = "";
        if (isEasyMap || !isUserCanChangeId) {
            if (!isEasyMap && !isUserCanChangeId)
                adsId = myPreferencesManager.loadStringPreferences("admob_number_banner_guide");
            else
                adsId = myPreferencesManager.loadStringPreferences("admob_number_banner");
        } else
            adsId = type.equals(BANNER_AD_TYPE.GALLERY) ? ADMOB_FOR_GALLERY : ADMOB_FOR_ROUTE;
        // An empty preference means no unit is configured, so the caller should not load this
        // AdView.
        if (adsId.isEmpty())
            return false;
        adView.setAdUnitId(adsId);
        return true;

    }

    /**
     * Returns true only when "offline_map_access" is not 1 and the network is up; a stored 1
     * suppresses ads even while online.
     */
    public boolean isNeedShowAds(Context context) {
        int offlineMapAccess = myPreferencesManager.loadIntPreferences("offline_map_access");
        Helper helper = new Helper(context);
        boolean bConnected = helper.isInternetAvailable();
        return offlineMapAccess != 1 && bConnected;
    }

    /**
     * Joins the fixed publisher prefix to id with "~", the app id form, unlike the "/" ad unit ids
     * above.
     */
    public static String getAdmobAppId(String id){
        return "ca-app-pub-0000000000000000~"+id;
    }

    /**
     * Delegates to AdmobUtil, so every request from this class is built the same way.
     */
    public static AdRequest getRequest() {
        return AdmobUtil.getRequest();

    }
}
