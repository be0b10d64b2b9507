/*
 * Shows the purchase offer for premium access, picking at random between the helper's dialog and a
 * full-screen banner. onCreate resolves the signed-in Firebase user and the app id, creates a
 * BillingHelper whose server hook writes premium status under premium_users, and schedules the
 * ownership query. The Play purchase result comes back through onActivityResult and is passed to
 * the helper; the billing service binding is released in onDestroy once connected.
 */
package com.beldario.cityguides1268.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.Settings;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class BillingActivity extends Activity {

    private static final String LOG_TAG = "BillingActivity";

    BillingHelper billingHelper;

    private DatabaseReference mDatabase;
    private String userId = "";
    private String appId = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The caller's source tag; it becomes the parameter key of every logged buy event.
        final String from = getIntent().getStringExtra("from");

        mDatabase = FirebaseDatabase.getInstance().getReference();
        FirebaseUser currentUser = FirebaseAuth.getInstance().getCurrentUser();
        // Without a signed-in user, userId stays empty and saveUserOnServer writes nothing.
        if (currentUser != null) {
            userId = currentUser.getUid();
        }
        appId = new Settings().getAppId(this);

        // The anonymous subclass supplies the abstract server hook; true makes the helper's
        // cancel, already-owner, error and success dialogs finish this activity.
        billingHelper = new BillingHelper(this, true, from) {
            @Override
            public void saveUserStatusToServer(boolean isActive) {
                saveUserOnServer(isActive);
            }
        };
        billingHelper.makeNetworkQuery();

        Random r = new Random();
        // Even odds: either the dialog, which logs "show alert" and sets the ALERT buy type, or
        // the banner, which sets BANNER only when its buy button is pressed.
        boolean showAlert = r.nextBoolean();
        if (showAlert) {
            billingHelper.showBuyAlert();
        } else {
            showBuyBanner(from);
        }
    }

    private void saveUserOnServer(boolean isPremium) {
        if (!userId.isEmpty()) {
            if (isPremium) {
                // Stored at premium_users/<userId>/<appId>; a non-premium result deletes that node
                // rather than writing false.
                mDatabase.child("premium_users").child(userId).child(appId).setValue(true);
            } else {
                mDatabase.child("premium_users").child(userId).child(appId).removeValue();
            }

        }
    }

    public void showBuyBanner(final String from) {
        sendEvent("buy", from, "show banner");

        View view = getLayoutInflater().inflate(R.layout.buy_banner, null);
        setContentView(view);
        LinearLayout many_cities_in_one_map = findViewById(R.id.many_cities_in_one_map);
        many_cities_in_one_map.setVisibility(View.GONE);
        TextView buy_banner_articles = findViewById(R.id.buy_banner_articles);
        buy_banner_articles.setText(getString(R.string.many_articles_about_landmarks_with_photos));
        Button buy_banner_buy = findViewById(R.id.buy_banner_buy);
        buy_banner_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                billingHelper.setStartBuyType(BillingHelper.StartBuyType.BANNER);
                // false selects the regular product, not the sale one.
                billingHelper.buyPressed(false);
            }
        });
        TextView buy_banner_close = findViewById(R.id.buy_banner_close);
        buy_banner_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code startBuy passes when launching the Play purchase flow.
        if (requestCode == 1001) {
            billingHelper.activityGetResult(resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mService is set only by the connection callback, so this unbinds only once connected.
        if (billingHelper.mService != null) {
            unbindService(billingHelper.mServiceConn);
        }
    }

    public void sendEvent(String eventId, String paramsKey, String paramsValue) {
        // Null or empty values become "load", so each event carries exactly one key-value pair.
        if (paramsValue == null || paramsValue.isEmpty()) {
            paramsValue = "load";
        }
        Map<String, String> params = new HashMap<String, String>();
        params.put(paramsKey, paramsValue);
        FlurryUtil.logEvent(eventId, params);
    }

}
