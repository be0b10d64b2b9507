/*
 * Combines navigation requests, guide language and guide data hooks, and a weather refresh in one
 * callback set. GuideHelper.saveJsonFromWeb calls updateGuideJsonArray on the main thread once a
 * downloaded guide is saved. Only getAdUnitId and getGuideMenus return values; every other method
 * is void and acts only through its side effects.
 */
package com.beldario.cityguides1268.interfaces;

import com.beldario.cityguides1268.objects.Attraction;
import com.beldario.cityguides1268.objects.Marker;
import com.beldario.cityguides1268.objects.Restaurant;
import com.inicall.hotels.Hotel;
import com.mobotex.zim.objects.ZimMenu;

/**
 * What the main menu sections ask of the main screen.
 */
public interface OnMainListener {
    void getFavorites();

    void openAttractions(String title, String[] catIds);

    void openRestaurants();

    void openWeather();

    void openDetailAttraction(Attraction attraction);

    void openDetailRestaurant(Restaurant restaurant);

    void openDetailMarker(Marker marker);

    void openDetailHotelFragment(Hotel hotel);

    void openGallery();

    void openHotelSearch();

    void setGuideLang(String lang);

    String getAdUnitId();

    void openGuideDetail(ZimMenu zimMenu);

    void openFavorites();

    void createGuideArray(boolean isNeedDownload);

    ZimMenu[] getGuideMenus();

    void updateGuideJsonArray();

    void setIsF(boolean isF);

    void updateWeather();
}
