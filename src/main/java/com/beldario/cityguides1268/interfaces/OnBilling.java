/*
 * Lets billing code ask its host to hide the buy entry and close ads.
 */
package com.beldario.cityguides1268.interfaces;

public interface OnBilling {
    void hideBuyFromDrawer();

    void closeAds();
}
