/*
 * Shows a long Snackbar on the given view with a sign-in action. Connectivity is checked when the
 * action is tapped, not when the bar appears; with a connection, SplashActivity is started from
 * the view's own context.
 */
package com.beldario.cityguides1268.views;

import android.content.Context;
import android.content.Intent;
import android.support.design.widget.Snackbar;
import android.view.View;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.SplashActivity;
import com.beldario.cityguides1268.helper.Helper;
import com.beldario.cityguides1268.helpers.NoInternetSnack;

/**
 * Asks a signed-out user to sign in; the action opens the splash screen, where sign-in happens.
 */
public class SignInSnackBar {

    /**
     * Both parameters are final because the action listener captures them and uses them later, at
     * tap time.
     */
    public void createAndShowSnack(final View coordinatorLayout, final Helper helper) {
        Snackbar.make(coordinatorLayout, R.string.sections_sign_in_text, Snackbar.LENGTH_LONG)
                .setAction(R.string.sections_sign_in, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Signing in needs the network.
                        if (!helper.isInternetAvailable()) {
                            new NoInternetSnack(coordinatorLayout).show();
                            // Without a connection, the splash screen is not opened at all.
                            return;
                        }
                        // Taking the context from the view means callers only need to pass the
                        // view and the helper.
                        Context context = coordinatorLayout.getContext();
                        context.startActivity(new Intent(context, SplashActivity.class));
                    }
                }).show();
    }
}
