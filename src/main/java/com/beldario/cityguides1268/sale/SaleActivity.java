/*
 * Shows the sale screen and drives an in-app purchase through BillingHelper. Opening the screen
 * logs a "show" event and starts the helper's network query. Tapping the sale button logs a click
 * and starts the purchase. The purchase result comes back through onActivityResult, and the
 * helper's premium status is mirrored to the Firebase database when a user id is set.
 */
package com.beldario.cityguides1268.sale;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import com.google.firebase.database.DatabaseReference;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.billing.BillingHelper;
import com.beldario.cityguides1268.helper.FlurryUtil;

import java.util.HashMap;
import java.util.Map;

public class SaleActivity extends AppCompatActivity implements View.OnClickListener {

    final static String TAG = "SaleActivity";

    BillingHelper billingHelper;
    protected DatabaseReference mDatabase;
    protected String userId = "";
    protected String appId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale);

        Button btn = findViewById(R.id.sale_button);

        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // An anonymous subclass routes the helper's status callback into saveUserOnServer, so the
        // Firebase write stays in this activity.
        billingHelper = new BillingHelper(this, true, "sale") {
            @Override
            public void saveUserStatusToServer(boolean isPremium) {
                saveUserOnServer(isPremium);
            }
        };

        sendEvent("buy", "sale", "show");
        billingHelper.makeNetworkQuery();
    }

    private void startBuy() {
        billingHelper.buyPressed(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1001 is handed to the billing helper, and results with any other code
        // are ignored here.
        if (requestCode == 1001) {
            billingHelper.activityGetResult(resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.sale_button) {
            sendEvent("sale", "buy click", "loads");
            startBuy();
        }
    }

    /**
     * Logs one event whose parameter map has a single entry, the action mapped to the label. A
     * null or empty label becomes "load". For example, sendEvent("buy", "sale", "show") logs
     * category "buy" with {sale=show}.
     */
    public void sendEvent(String cat, String action, String label) {

        String filterLabel;

        if (label == null || label.isEmpty()) {
            filterLabel = "load";
        } else {
            filterLabel = label;
        }

        Map<String, String> params = new HashMap<>();
        params.put(action, filterLabel);
        FlurryUtil.logEvent(cat, params);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Writes true at premium_users/<userId>/<appId>, or removes that node when not premium.
     * Nothing is written while userId is empty, which is its starting value.
     */
    private void saveUserOnServer(boolean isPremium) {
        if (!userId.isEmpty()) {
            if (isPremium) {
                mDatabase.child("premium_users").child(userId).child(appId).setValue(true);
            } else {
                mDatabase.child("premium_users").child(userId).child(appId).removeValue();
            }
        }
    }
}
