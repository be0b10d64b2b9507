/*
 * Drives SplashActivity under Robolectric to check when it hands over to StartActivity. A sign-in
 * click is refused until the privacy agreement is saved. An agreed user launched with a
 * time_seconds extra is forwarded once that delay has passed on the main looper. The skip button
 * moves on without signing in. Each test starts signed out, and agree() writes the same preference
 * that tapping the privacy view saves.
 */
package com.beldario.cityguides1268.activities;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.start.StartActivity;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Runs before every test, so a user signed in by an earlier test, such as the first one here,
     * cannot make a current-user assertion pass or fail.
     */
    @Before
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
    }

    private void agree() {
        new MyPreferencesManager(RuntimeEnvironment.getApplication()).saveBooleanPreferences(SplashActivity.PRIVACY_AGREED_PREF, true);
    }

    /**
     * setup() takes the activity through create, start and resume, so its views and click
     * listeners exist before the test touches them.
     */
    private SplashActivity launch(Intent intent) {
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void signInNeedsTheAgreementThenOpensStart() {
        SplashActivity splash = launch(new Intent(Intent.ACTION_MAIN));
        View hint = splash.findViewById(R.id.splash_agree);
        // With no saved agreement, the click must only reveal the hint; the null current user
        // confirms that no sign-in began.
        splash.findViewById(R.id.splash_sign_in).performClick();
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());

        // Tapping the privacy view both hides the hint and saves PRIVACY_AGREED_PREF, so the
        // second sign-in click gets past the check.
        splash.findViewById(R.id.splash_privacy).performClick();
        assertEquals(View.INVISIBLE, hint.getVisibility());
        assertTrue(new MyPreferencesManager(splash).loadBooleanPreferences(SplashActivity.PRIVACY_AGREED_PREF));
        splash.findViewById(R.id.splash_sign_in).performClick();
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void agreedUserGoesOnAfterTimeSeconds() {
        agree();
        // As the settings restart the app after a language change.
        SplashActivity splash = launch(new Intent().putExtra("time_seconds", 3));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_progress).getVisibility());
        // With time_seconds at 3, nothing has started after 2900 ms of idle main looper. The last
        // 100 ms reaches 3000 ms and StartActivity starts, which pins the delay to time_seconds ×
        // 1000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInRequestFromTheAppShowsTheScreenAndMayGoOnSignedOut() {
        agree();
        // A plain intent with no action, for a user who has already agreed.
        SplashActivity splash = launch(new Intent());
        splash.findViewById(R.id.splash_skip).performClick();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(StartActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }
}
