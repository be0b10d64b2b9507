/*
 * Lets toolbar search code change the host's toolbar icons and menu, and show or hide the panels
 * around it.
 */
package com.beldario.cityguides1268.interfaces;

public interface OnToolbarSearch {
    void searchFinished();

    void showCatalog(boolean isShow);

    void hideTopCircles(boolean isHide);

    void showTopCircles(boolean isShow);

    void setArrowIconToBar();

    void setDefIconToBar();

    void showTouristMode(String from);

    void showRouteInfo();

    void setToolbarMenuVisibility(boolean isVisible);
}
