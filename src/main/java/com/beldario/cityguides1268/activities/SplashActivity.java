package com.beldario.cityguides1268.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.helper.MyContextWrapper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.start.StartActivity;
import com.beldario.cityguides1268.view.SplashView;
import com.google.android.gms.common.SignInButton;
import com.google.firebase.auth.FirebaseAuth;

/**
 * The launcher. A signed-out user who has not agreed yet agrees to the privacy terms by tapping
 * them, then signs in or goes on signed out. A signed-in user, or one who agreed before, sees the
 * splash for "time_seconds" and goes on to StartActivity. Opened from inside the app without that
 * extra (the sign-in snack), a signed-out user always gets the sign-in screen.
 */
public class SplashActivity extends AppCompatActivity {
    public static final String PRIVACY_AGREED_PREF = "privacy_agreed";
    static final int DEFAULT_TIME_SECONDS = 2;

    private MyPreferencesManager myPreferencesManager;
    private SplashView splashView;
    private boolean isAgreed;

    @Override
    protected void attachBaseContext(Context base) {
        // The language chosen in the settings, as StartActivity does.
        super.attachBaseContext(MyContextWrapper.wrap(base, new MyPreferencesManager(base).loadStringPreferences("user_lang_pref")));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);
        myPreferencesManager = new MyPreferencesManager(this);
        isAgreed = myPreferencesManager.loadBooleanPreferences(PRIVACY_AGREED_PREF);

        splashView = new SplashView(this);
        TextView privacyTv = findViewById(R.id.splash_privacy);
        SignInButton signInButton = findViewById(R.id.splash_sign_in);
        splashView.setUpAuthScreen(signInButton, privacyTv, findViewById(R.id.splash_agree),
                findViewById(R.id.splash_container1), findViewById(R.id.splash_container2),
                findViewById(R.id.splash_progress));

        Intent intent = getIntent();
        boolean isLaunch = Intent.ACTION_MAIN.equals(intent.getAction()) || intent.hasExtra("time_seconds");
        if (FirebaseAuth.getInstance().getCurrentUser() != null || (isAgreed && isLaunch)) {
            splashView.hideAll();
            int seconds = intent.getIntExtra("time_seconds", DEFAULT_TIME_SECONDS);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openStart();
                }
            }, seconds * 1000L);
            return;
        }

        showAgreement(Color.BLACK);
        privacyTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAgreed = !isAgreed;
                myPreferencesManager.saveBooleanPreferences(PRIVACY_AGREED_PREF, isAgreed);
                showAgreement(Color.BLACK);
            }
        });
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Signing in needs the agreement; without it the hint shows in red.
                if (!isAgreed) {
                    showAgreement(Color.RED);
                    return;
                }
                splashView.hideAll();
                FirebaseAuth.getInstance().signInLocally();
                splashView.showToast(getString(R.string.splash_signed_in));
                openStart();
            }
        });
        findViewById(R.id.splash_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStart();
            }
        });
    }

    private void showAgreement(int uncheckedColor) {
        if (isAgreed) {
            splashView.checkPrivacy();
        } else {
            splashView.uncheckPrivacy(uncheckedColor);
        }
    }

    private void openStart() {
        startActivity(new Intent(this, StartActivity.class));
        finish();
    }
}
