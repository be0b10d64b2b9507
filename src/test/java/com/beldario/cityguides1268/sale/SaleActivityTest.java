/*
 * Checks that the sale screen's buy button asks billing for the offline-map sale sku. When billing
 * answers without a purchase, the screen must show the billing error alert. Binding and alert
 * waiting come from BillingActivityTest.
 */
package com.beldario.cityguides1268.sale;

import android.os.Bundle;

import com.android.vending.billing.BillingStandIn;
import com.beldario.cityguides1268.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static android.os.Looper.getMainLooper;
import static com.beldario.cityguides1268.billing.BillingActivityTest.bindBilling;
import static com.beldario.cityguides1268.billing.BillingActivityTest.waitForAlert;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SaleActivityTest {

    @Test
    public void buyClickAsksForTheSaleItemAndIsAnsweredUnpaid() throws Exception {
        // A one-element array lets the anonymous billing class record the sku, because a captured
        // local cannot be reassigned from inside it.
        final String[] asked = {null};
        bindBilling(new BillingStandIn() {
            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
                asked[0] = sku;
                return super.getBuyIntent(apiVersion, packageName, sku, type, payload);
            }
        });
        SaleActivity sale = Robolectric.buildActivity(SaleActivity.class).setup().get();
        // Idling lets the activity finish its setup work before the button is clicked.
        shadowOf(getMainLooper()).idle();
        sale.findViewById(R.id.sale_button).performClick();
        waitForAlert("Billing error!");
        assertEquals("offline_map_access_sale", asked[0]);
    }
}
