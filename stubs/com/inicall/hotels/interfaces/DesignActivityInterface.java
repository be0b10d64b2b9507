// Stand-in for the hotels library's DesignActivityInterface (com.inicall.hotels, not served): toolbar changes a detail page asks of its activity.
package com.inicall.hotels.interfaces;

public interface DesignActivityInterface {
    void changeHomeIndicatorToClose();

    void hideActionBarBackground();
}
