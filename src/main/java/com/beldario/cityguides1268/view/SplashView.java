/*
 * Drives the sign-in splash screen. It keeps the views handed to setUpAuthScreen, styles the
 * sign-in button and the privacy text, switches between the content and a progress bar, and draws
 * the privacy checkbox as checked or unchecked. setUpAuthScreen must run before every other method
 * except showToast, because those methods use the views it stores.
 */
package com.beldario.cityguides1268.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.SignInButton;
import com.beldario.cityguides1268.R;

public class SplashView {

    private Context context;
    private TextView privacyTv;
    private TextView agreeTv;
    private LinearLayout container1;
    private LinearLayout container2;
    private ProgressBar pb;
    private SignInButton signInButton;

    public SplashView(Context context) {
        this.context = context;
    }

    /**
     * Stores the views before styling them, since setUpSignIn and setUpPrivacy read the fields. A
     * later call replaces every stored view.
     */
    public void setUpAuthScreen(SignInButton signInButton, TextView privacyTv, TextView agreeTextView, LinearLayout container1, LinearLayout container2, ProgressBar progressBar) {
        this.signInButton = signInButton;
        this.privacyTv = privacyTv;
        this.agreeTv = agreeTextView;
        this.container1 = container1;
        this.container2 = container2;
        this.pb = progressBar;
        setUpSignIn();
        setUpPrivacy();
    }

    /**
     * Hides both containers and shows the progress bar. showAll reverses exactly these three
     * changes.
     */
    public void hideAll() {
        container1.setVisibility(View.GONE);
        container2.setVisibility(View.GONE);
        pb.setVisibility(View.VISIBLE);
    }

    public void showAll() {
        container1.setVisibility(View.VISIBLE);
        container2.setVisibility(View.VISIBLE);
        pb.setVisibility(View.GONE);
    }

    /**
     * Joins the two text parts with a space and appends a link labelled with the more-info string.
     * LinkMovementMethod makes the link respond to taps instead of showing as inert text.
     */
    private void setUpPrivacy() {
        String startText = context.getString(R.string.privacy_start);
        String endText = context.getString(R.string.privacy_end);
        String moreInfoLink = context.getString(R.string.more_info);
        String link = "http://appmaker.example/ru/site/privacy";
        String html = startText + " " + endText + " <a href='" + link + "'>" + moreInfoLink + "</a>";
        privacyTv.setText(Html.fromHtml(html));
        privacyTv.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private void setUpSignIn() {
        signInButton.setSize(SignInButton.SIZE_WIDE);
        signInButton.setColorScheme(SignInButton.COLOR_DARK);
    }

    public void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the filled checkbox to the left of the privacy text and tints both the icon and the
     * text black. INVISIBLE hides the agree hint but keeps its space, so the layout does not
     * shift.
     */
    public void checkPrivacy() {
        agreeTv.setVisibility(View.INVISIBLE);
        // Context.getDrawable needs API 21, so older releases load the drawable through Resources.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            privacyTv.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_check_box_black_24dp), null, null, null);
        } else {
            privacyTv.setCompoundDrawablesWithIntrinsicBounds(context.getResources().getDrawable(R.drawable.ic_check_box_black_24dp), null, null, null);
        }
        int color = Color.BLACK;
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        privacyTv.getCompoundDrawables()[0].setColorFilter(porterDuffColorFilter);
        privacyTv.setTextColor(color);
    }

    /**
     * Shows the empty checkbox tinted with the given color. The agree hint appears only when color
     * equals Color.RED, so red shows it and any other color hides it.
     */
    public void uncheckPrivacy(int color) {
        if (color == Color.RED) {
            agreeTv.setVisibility(View.VISIBLE);
        } else {
            agreeTv.setVisibility(View.INVISIBLE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            privacyTv.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp), null, null, null);
        } else {
            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_check_box_outline_blank_black_24dp);
            privacyTv.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        }
        // Index 0 of getCompoundDrawables is the left drawable set just above. SRC_ATOP paints
        // color over the icon's opaque pixels only, so the shape is kept.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        privacyTv.getCompoundDrawables()[0].setColorFilter(porterDuffColorFilter);
        privacyTv.setTextColor(color);
    }
}
