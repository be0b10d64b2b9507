/*
 * Runs BillingActivity against a BillingStandIn bound where the Play billing service is expected.
 * It covers the two ways the screen opens (alert or banner) and a buy answered with a billing
 * error. It also covers an owned offline_map_access purchase that grants premium, and
 * onActivityResult for request code 1001 with no data, another product id and the premium id.
 * Premium is read back as the int offline_map_access in the default shared preferences.
 * bindBilling and waitForAlert are public and static for reuse.
 */
package com.beldario.cityguides1268.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.android.vending.billing.IInAppBillingService;
import com.beldario.cityguides1268.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingActivityTest {

    /** Binds the billing service the app asks for to the given one. */
    public static void bindBilling(IInAppBillingService.Stub service) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingStandIn"), service);
    }

    /** Idles the main looper until the latest alert says the message (the buy runs on a worker thread). */
    public static AlertDialog waitForAlert(String message) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about 3 s plus idle time, because the buy
        // answers on a worker thread. Matching the message skips an older alert that is still
        // reported as latest.
        for (int i = 0; i < 300; i++) {
            shadowOf(getMainLooper()).idle();
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && message.equals(shadowOf(alert).getMessage().toString())) return alert;
            Thread.sleep(10);
        }
        throw new AssertionError("no alert " + message);
    }

    private static int access() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("offline_map_access", 0);
    }

    /**
     * Idling after setup runs work the activity posts while opening, so the screen is settled
     * before it is inspected.
     */
    private static BillingActivity open() {
        BillingActivity activity = Robolectric.buildActivity(BillingActivity.class,
                new Intent().putExtra("from", "drawer")).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void coinShowsAlertOrBannerAndBuyingIsAnsweredUnpaid() throws Exception {
        bindBilling(new BillingStandIn());
        BillingActivity banner = null;
        AlertDialog alert = null;
        // The screen picks an alert or the banner on each open in a way the test cannot set, so it
        // opens up to 64 times. A changed latest alert means that open chose the alert; otherwise
        // the activity is kept as the banner. If either never appears, the assertions below fail
        // on null.
        for (int i = 0; i < 64 && (banner == null || alert == null); i++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            BillingActivity activity = open();
            if (ShadowAlertDialog.getLatestAlertDialog() != before) alert = ShadowAlertDialog.getLatestAlertDialog();
            else banner = activity;
        }
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("With premium you get"));
        assertEquals(View.GONE, banner.findViewById(R.id.many_cities_in_one_map).getVisibility());
        assertEquals("Many articles about landmarks, with photos",
                ((TextView) banner.findViewById(R.id.buy_banner_articles)).getText().toString());

        // Buying from the banner ends in "Billing error!", and accepting that alert finishes the
        // activity.
        banner.findViewById(R.id.buy_banner_buy).performClick();
        waitForAlert("Billing error!").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(banner.isFinishing());

        // Clearing the recorded alerts ensures waitForAlert matches the alert raised by this
        // second buy, not the earlier one with the same message.
        ShadowAlertDialog.reset();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForAlert("Billing error!");
        // After another second of main-looper time, access is still 0: a billing error grants
        // nothing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, access());
    }

    @Test
    public void ownedItemMakesThePremium() {
        // Adds offline_map_access as an owned item with "{}" as its purchase data, on top of the
        // bundle the superclass returns.
        bindBilling(new BillingStandIn() {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle bundle = super.getPurchases(apiVersion, packageName, type, token);
                bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("offline_map_access")));
                bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList("{}")));
                return bundle;
            }
        });
        open();
        // The owned item must be turned into premium within one second of main-looper time.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, access());
    }

    @Test
    public void purchaseResultPaidInvalidSkuOrNoData() throws Exception {
        bindBilling(new BillingStandIn());
        BillingActivity activity = open();
        // With a null intent for request code 1001, the only visible result is the toast.
        activity.onActivityResult(1001, Activity.RESULT_OK, null);
        assertEquals("Error. Try again.", ShadowToast.getTextOfLatestToast());

        // Purchase data naming another product id is answered with the billing error alert, not
        // premium.
        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"other\"}"));
        waitForAlert("Billing error!");

        activity.onActivityResult(1001, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"offline_map_access\"}"));
        waitForAlert("Now you have premium. Thank you!");
        assertEquals(1, access());
    }
}
