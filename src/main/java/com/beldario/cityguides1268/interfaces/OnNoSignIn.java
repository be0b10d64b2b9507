/*
 * Lets a view ask its host to show the not-signed-in snackbar.
 */
package com.beldario.cityguides1268.interfaces;

public interface OnNoSignIn {
    void showNoEnterSnackBar();
}
