/*
 * Puts ads into containers and list rows, using either an AdMob AdView or a house ad drawn from
 * AdsHelper's pop-up items. addNativeAd picks an ad unit id from the mode flags and ad type; if
 * the id is non-empty it loads a medium-rectangle AdView, and if it is empty it inflates a house
 * ad. getAdForList does the same for list rows, but with a configured id it flips a coin between
 * AdMob and a house row. The constructor builds the pop-up item list once, and addInternalAd and
 * refreshIntAdView shuffle that shared list in place and use its first item. internalView
 * remembers the last house view so that an AdMob ad which loads later can replace it in the
 * container.
 */
package com.beldario.cityguides1268.ads;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.helper.AdmobUtil;
import com.beldario.cityguides1268.helper.AllInOne;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class NativeAdsHelper {
    static final String TAG = "NativeAdsHelper";
    private static final String NATIVE_AD_LIST = "ca-app-pub-0000000000000000/4444444444";
    private static final String NATIVE_AD_MAIN = "ca-app-pub-0000000000000000/5555555555";
    private static final String AD_VIEW_TAG = "myAd";
    /**
     * Built once in the constructor and reordered in place by each shuffle, so its order differs
     * from call to call.
     */
    private ArrayList<PopUpItem> popUpItems;
    private AdsHelper adsHelper;
    /**
     * Written by addInternalAd and read by the load listener in addExternalAd; only the most
     * recent house view is tracked.
     */
    private View internalView = null;
    private Context context;
    boolean isEasyMap;
    boolean isUserCanChangeId;

    private final String NATIVE_AD_POP_UP = "ca-app-pub-0000000000000000/6666666666";
    private final String NATIVE_AD_DETAIL_PAGE = "ca-app-pub-0000000000000000/7777777777";
    private final String NATIVE_AD_FLURRY_EASY_MAP = "Native";

    public enum NATIVE_AD_TYPE {MAIN_MENU, DETAIL_PAGE, POP_UP, EASY_MAP, SETTINGS, MAP}

    public enum AD_TYPES {SIMPLE_LIST, ATTRACTIONS, HOTEL_LIST}

    private MyPreferencesManager myPreferencesManager;

    /**
     * Its own AdsHelper gets the same flags, so the pop-up items and the click handling follow the
     * same mode as this helper.
     */
    public NativeAdsHelper(Context context, boolean isEasyMap, boolean isUserCanChangeId) {
        this.context = context;
        this.isEasyMap = isEasyMap;
        this.isUserCanChangeId = isUserCanChangeId;
        myPreferencesManager = new MyPreferencesManager(context);

        adsHelper = new AdsHelper(isEasyMap, isUserCanChangeId, context);
        popUpItems = adsHelper.loadDefaultPopUpItemsForGuide(context);
    }

    /**
     * The id comes from fixed constants when isEasyMap is false and isUserCanChangeId is true,
     * from the guide preference when both are false, and from "admob_number_native_offline" when
     * isEasyMap is true. A non-empty id goes to addExternalAd and an empty one to addInternalAd.
     */
    public void addNativeAd(final ViewGroup viewGroup, final NATIVE_AD_TYPE type) {
        String adId = "";
        int width = 0;
        int height = 0;
        if (!isEasyMap && isUserCanChangeId) {
            // The type is checked against null here, and MAIN_MENU and POP_UP get their own units;
            // DETAIL_PAGE, EASY_MAP, SETTINGS, MAP and null all fall through to the detail page
            // unit.
            if (type != null && type.equals(NATIVE_AD_TYPE.MAIN_MENU)) {
                adId = NATIVE_AD_MAIN;
            } else if (type != null && type.equals(NATIVE_AD_TYPE.POP_UP))
                adId = NATIVE_AD_POP_UP;
            else adId = NATIVE_AD_DETAIL_PAGE;
            width = (int) context.getResources().getDimension(R.dimen.native_width);
            height = (int) context.getResources().getDimension(R.dimen.native_height);
        } else if (!isEasyMap && !isUserCanChangeId) {
            width = (int) context.getResources().getDimension(R.dimen.native_width);
            adId = myPreferencesManager.loadStringPreferences("admob_number_banner_guide");
            // In this mode every type shares one preference id, and only MAP gets the smaller
            // height.
            if (type.equals(NATIVE_AD_TYPE.MAP)) {
                height = (int) context.getResources().getDimension(R.dimen.native_height_small);
            } else {
                height = (int) context.getResources().getDimension(R.dimen.native_height);
            }
        } else if (isEasyMap) {
            adId = myPreferencesManager.loadStringPreferences("admob_number_native_offline");
            // MAIN_MENU and MAP match none of these branches, so width and height stay 0 while the
            // preference id is still used.
            if (type.equals(NATIVE_AD_TYPE.EASY_MAP)) {
                width = (int) context.getResources().getDimension(R.dimen.native_width);
                height = (int) context.getResources().getDimension(R.dimen.native_height_small);
            } else if (type.equals(NATIVE_AD_TYPE.POP_UP)) {
                width = (int) context.getResources().getDimension(R.dimen.native_width);
                height = (int) context.getResources().getDimension(R.dimen.native_height);
            } else if (type.equals(NATIVE_AD_TYPE.DETAIL_PAGE) || type.equals(NATIVE_AD_TYPE.SETTINGS)) {
                width = (int) context.getResources().getDimension(R.dimen.native_width);
                height = (int) context.getResources().getDimension(R.dimen.native_height);
            }
        }
        Log.d("Test", "addNativeAd");
        // With a non-empty id nothing goes into the container until the AdMob ad loads; a failed
        // load leaves the container as it was.
        if (!adId.isEmpty()) {
            Log.d("Test", "type = " + type);
            addExternalAd(viewGroup, adId, width, height, type);
        } else {
            addInternalAd(viewGroup, type);
        }
    }

    /**
     * The layout is inflated with attachToRoot false and added only when an item exists; with an
     * empty list internalView still points at the unattached view.
     */
    public void addInternalAd(final ViewGroup viewGroup, NATIVE_AD_TYPE type) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        internalView = inflater.inflate(R.layout.pop_up_item,
                viewGroup, false);

        // Shuffling and then taking index 0 shows a random item each call.
        Collections.shuffle(popUpItems);
        if (popUpItems.size() > 0) {
            final PopUpItem popUpItem = popUpItems.get(0);
            ImageView imageView = internalView.findViewById(R.id.pop_up_item_icon);
            // An icon of 0 means no drawable, so the image keeps what the layout sets.
            if (popUpItem.icon != 0) {
                Picasso.with(context).load(popUpItem.icon).into(imageView);
            }
            ((TextView) internalView.findViewById(R.id.pop_up_item_title))
                    .setText(popUpItem.title);
            ((TextView) internalView.findViewById(R.id.pop_up_item_subtitle))
                    .setText(popUpItem.subtitle);
            Button button = internalView.findViewById(R.id.pop_up_item_button);
            // Only SHOW_GAMES relabels the button; other types keep the layout's text.
            if (popUpItem.type == PopUpItem.SHOW_GAMES)
                button.setText(context.getString(R.string.show));
            String adCategory = "";
            // Only three types get a category; for any other type the Flurry parameter key stays
            // "".
            switch (type) {
                case MAIN_MENU:
                    adCategory = "main";
                    break;
                case POP_UP:
                    adCategory = "pop_up";
                    break;
                case DETAIL_PAGE:
                    adCategory = "detail_page";
                    break;
            }
            // adCategory is reassigned above, so a final copy is needed for the anonymous listener
            // to capture it.
            final String finalAdCategory = adCategory;
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An OPEN_ACTIVITY click only records "my ads"; an OPEN_LINK click records it
                    // and then openLink logs its own "pop up" event.
                    if (popUpItem.type == PopUpItem.OPEN_IN_STORE) {
                        adsHelper.openAppInStore(context, popUpItem.uri);
                    } else if (popUpItem.type == PopUpItem.OPEN_IN_STORE_ALL_IN_ONE) {
                        AllInOne.openInAppStore("banner");
                    } else if (popUpItem.type == PopUpItem.OPEN_ACTIVITY) {
                        Map<String, String> articleParams = new HashMap<String, String>();
                        articleParams.put(finalAdCategory, popUpItem.uri);
                        FlurryUtil.logEvent("my ads", articleParams);
                    } else if (popUpItem.type == PopUpItem.OPEN_LINK) {
                        Map<String, String> articleParams = new HashMap<String, String>();
                        articleParams.put(finalAdCategory, popUpItem.uri);
                        FlurryUtil.logEvent("my ads", articleParams);
                        adsHelper.openLink(context, popUpItem.uri);
                    }
                }
            });
            viewGroup.addView(internalView);
        }
    }

    public  static  String[] testDevices = new String[] {"5F4C49C9E2C4215CB641ED2747826010","BBDF3482153CF1DA4974C4E01B7DC0D5",
                                                "CE41B8181FD97FBDE14ACAEBABF1EED6","50686EE3B0B86633713536ABA0A8D751", "449465FD665512D29A52C215DC2F0954"};

    /**
     * loadAd starts the request before the listener is attached, and the AdView is added to
     * viewGroup only in onAdLoaded. isEasyMap chooses getRequest and other modes choose
     * getRequestWithKeywords.
     */
    private void addExternalAd(final ViewGroup viewGroup, String adId, final int width, final int height, final NATIVE_AD_TYPE type) {
        final AdView adView = new AdView(context);
        adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        adView.setAdUnitId(adId);
        if (isEasyMap)
            adView.loadAd(getRequest());
        else
            adView.loadAd(getRequestWithKeywords());


        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // For EASY_MAP the swap is posted 5000 ms later on the calling thread's Looper;
                // for other types it happens at once.
                if (NATIVE_AD_TYPE.EASY_MAP.equals(type)) {
                    // On the easy map the loaded ad replaces the internal one after a delay
                    new Handler().postDelayed(() -> {
                        if (internalView != null)
                            viewGroup.removeView(internalView);
                        // A view that already has a parent throws IllegalStateException on
                        // addView, so removing it first keeps a repeated onAdLoaded from crashing.
                        viewGroup.removeView(adView);
                        viewGroup.addView(adView);
                    }, 5000);
                } else {
                    if (internalView != null)
                        viewGroup.removeView(internalView);
                    viewGroup.removeView(adView);
                    viewGroup.addView(adView);
                }

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * ATTRACTIONS gets its own row layout and other types get the generic one; a SMART_BANNER
     * AdView is placed in the row's FrameLayout, and the spinner is hidden once loading succeeds
     * or fails.
     */
    public View getExternalAdForList(LayoutInflater layoutInflater, ViewGroup container, AD_TYPES adType, String adId) {
        View view;
        if (adType.equals(AD_TYPES.ATTRACTIONS))
            view = layoutInflater.inflate(R.layout.ads_atractions, container, false);
        else view = layoutInflater.inflate(R.layout.ads_native_list, container, false);
        FrameLayout adContainer = view.findViewById(R.id.ads_native_list_container);
        AdView adView = new AdView(context);
        // Marks the ad view so it can be found with findViewWithTag.
        adView.setTag(AD_VIEW_TAG);
        int width = (int) context.getResources().getDimension(R.dimen.native_width);
        int height = (int) context.getResources().getDimension(R.dimen.native_height_small);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(adId);
        adContainer.addView(adView);
        final ProgressBar progressBar = view.findViewById(R.id.ads_native_pb);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                progressBar.setVisibility(View.GONE);
            }
        });
        // The AdView was added to the FrameLayout after the spinner, so without this it would draw
        // over the spinner.
        progressBar.bringToFront();
        adView.loadAd(getRequest());
        return view;
    }

    /**
     * SIMPLE_LIST gets ads_my_native_list; ATTRACTIONS and HOTEL_LIST both get the hotels layout.
     */
    public View getInternalAdForList(LayoutInflater layoutInflater, ViewGroup container, AD_TYPES adType) {
        if (adType.equals(AD_TYPES.SIMPLE_LIST))
            return layoutInflater.inflate(R.layout.ads_my_native_list, container, false);
        return layoutInflater.inflate(R.layout.ads_my_native_list_hotels, container, false);
    }

    /**
     * The view must contain the ads_my_native_* ids, as rows from getInternalAdForList do; with an
     * empty item list the view is left unfilled and no click listener is set.
     */
    public void refreshIntAdView(View view) {
        Collections.shuffle(popUpItems);
        if (popUpItems.size() > 0) {
            final PopUpItem popUpItem = popUpItems.get(0);
            ImageView imageView = view.findViewById(R.id.ads_my_native_icon);
            if (popUpItem.icon != 0) {
                Picasso.with(context).load(popUpItem.icon).into(imageView);
            }
            ((TextView) view.findViewById(R.id.ads_my_native_title))
                    .setText(popUpItem.title);
            ((TextView) view.findViewById(R.id.ads_my_native_subtitle))
                    .setText(popUpItem.subtitle);
            Button button = view.findViewById(R.id.ads_my_native_button);
            if (popUpItem.type == PopUpItem.SHOW_GAMES)
                button.setText(context.getString(R.string.show));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (popUpItem.type == PopUpItem.OPEN_IN_STORE) {
                        adsHelper.openAppInStore(context, popUpItem.uri);
                    } else if (popUpItem.type == PopUpItem.OPEN_IN_STORE_ALL_IN_ONE) {
                        AllInOne.openInAppStore("banner_list");
                    } else if (popUpItem.type == PopUpItem.OPEN_ACTIVITY) {
                        Map<String, String> articleParams = new HashMap<String, String>();
                        articleParams.put("list", popUpItem.uri);
                        FlurryUtil.logEvent("my ads", articleParams);
                    } else if (popUpItem.type == PopUpItem.OPEN_LINK) {
                        Map<String, String> articleParams = new HashMap<String, String>();
                        articleParams.put("list", popUpItem.uri);
                        FlurryUtil.logEvent("my ads", articleParams);
                        adsHelper.openLink(context, popUpItem.uri);
                    }
                }
            });

        }
    }

    /**
     * Only isEasyMap false with isUserCanChangeId true uses the fixed list unit; every other
     * combination reads the guide preference. With an id about half the rows are AdMob and half
     * are house ads, and an empty id always gives a house row.
     */
    public View getAdForList(LayoutInflater layoutInflater, ViewGroup container,AD_TYPES adType) {
        String adId = "";
        if ((!isEasyMap && isUserCanChangeId)) {
            adId = NATIVE_AD_LIST;
        } else {
            adId = myPreferencesManager.loadStringPreferences("admob_number_banner_guide");
        }
        View view = null;
        if (!adId.isEmpty()) {
            boolean isAdMob = new Random().nextBoolean();
            if (isAdMob) {
                view = getExternalAdForList(layoutInflater, container,adType, adId);
            } else {
                view = getInternalAdForList(layoutInflater, container, adType);
                refreshIntAdView(view);
            }
        } else {
            view = getInternalAdForList(layoutInflater, container, adType);
            refreshIntAdView(view);
        }
        return view;
    }

    /**
     * Returns the same request as getRequest.
     */
    private AdRequest getRequestWithKeywords() {
        return AdmobUtil.getRequest();
    }

    public AdRequest getRequest() {
        return AdmobUtil.getRequest();
    }
}
