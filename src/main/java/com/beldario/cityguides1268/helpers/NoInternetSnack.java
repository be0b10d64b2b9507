package com.beldario.cityguides1268.helpers;

import android.support.design.widget.Snackbar;
import android.view.View;

import com.beldario.cityguides1268.R;

/**
 * Tells the user that the action needs the internet.
 */
public class NoInternetSnack {

    private View view;

    public NoInternetSnack(View view) {
        this.view = view;
    }

    public void show() {
        Snackbar.make(view, R.string.sections_no_internet, Snackbar.LENGTH_LONG).show();
    }
}
