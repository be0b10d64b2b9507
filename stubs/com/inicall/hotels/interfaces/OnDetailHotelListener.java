// Stand-in for the hotels library's OnDetailHotelListener (com.inicall.hotels, not served): what the hotel page asks of its activity.
package com.inicall.hotels.interfaces;

public interface OnDetailHotelListener {
    void startNewSearch();

    void closeHotelDetailFragment();
}
