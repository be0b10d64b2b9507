/*
 * Has the same signature as SubActivity.sendEvent, which logs a category and action.
 */
package com.beldario.cityguides1268.interfaces;

public interface OnEventSend {
    void sendEvent(String category, String action);
}
