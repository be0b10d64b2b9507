/*
 * Lets route code hand over its route items and ask for an adapter refresh.
 */
package com.beldario.cityguides1268.interfaces;

import com.beldario.cityguides1268.objects.RouteItem;

import java.util.ArrayList;

public interface OnRoute {
    void setRouteItems(ArrayList<RouteItem> routeItems);

    void updateAdapter();
}
