/*
 * Lets a pop-up ask its host to close it, optionally as declined.
 */
package com.beldario.cityguides1268.interfaces;

public interface OnPopUp {
    void closeFragment();

    void closePopUpFragment(boolean decline);
}
