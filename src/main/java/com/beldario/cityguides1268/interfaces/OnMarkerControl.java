/*
 * Lets a marker detail view ask its host to close it.
 */
package com.beldario.cityguides1268.interfaces;

public interface OnMarkerControl {
    void closeMarkerDetailFragment();
}
