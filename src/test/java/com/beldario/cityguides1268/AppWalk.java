/*
 * A single test walks the app from its launch intent through splash, start and main screen, then
 * opens drawer items and menu sections one by one. The class keeps its own activity stack.
 * system() is the one step that moves everything forward: it advances the main looper and does the
 * operating system's part. run and steps repeat that step, tap finds a text and clicks it, and
 * shot, snap and draw render the top screen and check its texts.
 */
package com.beldario.cityguides1268;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.vending.billing.BillingStandIn;
import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.billing.BillingActivityTest;

import com.google.firebase.auth.FirebaseAuth;

import contentserver.ContentServer;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager.ShadowRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher activity on a fresh install and taps through it as a user, playing
 * the system: it runs what the app starts, does the DownloadManager's part, binds the billing stand-in
 * and grants what the app asks. Each screen goes to target/screens/NN-name.png, its texts to stdout.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h533dp-hdpi")
public class AppWalk {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Activity controllers in start order, with the top activity last. open pushes onto it and
     * system() pops finished activities.
     */
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * The permission request already answered. getLastRequestedPermission keeps returning the same
     * object, so this stops it from being granted twice.
     */
    private PermissionsRequest answered;
    /**
     * Numbers the PNG files in the order they are shot.
     */
    private int shots;

    @After
    public void tearDown() {
        // Stops the server and signs out so that a later test in the same JVM starts from a
        // signed-out state.
        ContentServer.stop();
        FirebaseAuth.getInstance().signOut();
    }

    @Test
    public void firstLaunchAndEveryScreen() throws Exception {
        // Clears old files so that numbering from 01 matches this run only.
        FileUtils.deleteDirectory(new File("target/screens"));
        // A fresh install in a fresh process: nobody signed in, no pop-up shown yet.
        FirebaseAuth.getInstance().signOut();
        // A static flag survives between tests in one JVM, so it is reset here.
        MainActivity.isPopupShowed = false;
        ContentServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app.getPackageManager()).addPackage("com.android.providers.downloads"); // installed, enabled
        BillingActivityTest.bindBilling(new BillingStandIn());

        // Opens the launch intent the way a launcher would; this puts the first activity on the
        // stack.
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        top().findViewById(R.id.splash_privacy).performClick();
        shot("splash");
        top().findViewById(R.id.splash_sign_in).performClick();
        // Steps until StartActivity is on top; run fails after 1500 steps.
        run(() -> top().getClass().getSimpleName().equals("StartActivity"));
        system(); // grants the storage permission
        // snap is used here, not shot, because shot would first run 10 steps and the start screen
        // might already have moved past this text.
        snap("start", "Receiving data"); // at once: the start goes on by itself
        run(() -> top().getClass().getSimpleName().equals("MainActivity"));
        shot("main-popup");
        tap(null, "Close");
        Activity main = top();
        shot("main");
        View scroll = main.findViewById(R.id.main_scroll);
        // A large offset brings the end of the menu into view; going back to 0 afterwards makes
        // later shots start at the top.
        scroll.scrollTo(0, 5000);
        shot("main-end", "Weather");
        scroll.scrollTo(0, 0);

        DrawerLayout drawer = main.findViewById(R.id.main_drawer);
        NavigationView nav = main.findViewById(R.id.main_nav_view);
        // false opens the drawer without animation.
        drawer.openDrawer(GravityCompat.START, false);
        shot("drawer");
        for (int item : new int[]{R.id.nav_settings, R.id.nav_about, R.id.nav_map, R.id.nav_premium, R.id.nav_restaurants, R.id.nav_weather}) {
            drawer.openDrawer(GravityCompat.START, false);
            String title = nav.getMenu().findItem(item).getTitle().toString();
            // The file name comes from the item title, so "Premium version" becomes
            // "premium-version"; back is true, so the walk returns to the main screen.
            screen(nav, title, title.toLowerCase().replace(' ', '-'), true);
        }

        ViewGroup menu = main.findViewById(R.id.main_center_menu);
        // back is false so that the list stays open for the tap on the attraction.
        screen(menu, "Sights", "attractions", false, "Burg"); // only in the downloaded database
        tap(null, "Belfry of Bruges");
        shot("attraction", "tickets: 15 EUR");
        tap(null, "Favorites");
        top().onBackPressed(); // the page
        top().onBackPressed(); // the list
        // The extra steps let system() pop the finished activities before the next section is
        // tapped.
        steps(5);
        screen(menu, "Photo gallery", "gallery", true);
        screen(menu, "Hotels", "hotels", true);
        tap(menu, "Hotel de Orangerie");
        shot("hotel", "190 USD");
        main.onBackPressed();
        screen(menu, "Favorites", "favorites", true, "Belfry of Bruges");
        tap(menu, "Belfry of Bruges");
        shot("favorite", "tickets: 15 EUR");
        main.onBackPressed();
        screen(menu, "Weather", "weather", true);
        screen(menu, "History", "guide", true);
        screen(menu, "Map", "menu-map", true);
    }

    /** Taps the text, plays the system until the screen it starts is on top, shoots it and may go back. */
    private void screen(View root, CharSequence text, String name, boolean back, String... shows) throws Exception {
        // Captured before the tap so that run can wait for a different activity on top. A section
        // that opens no activity fails that wait.
        final Activity from = top();
        tap(root, text);
        run(() -> top() != from);
        shot(name, shows);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An open dialog is dismissed first, so the back presses below go to the activity.
        if (back && dialog != null) dialog.dismiss();
        // At most 5 back presses, each followed by 5 steps so that finished activities are popped,
        // stopping as soon as the starting activity is on top again.
        for (int i = 0; back && i < 5 && top() != from; i++) {
            top().onBackPressed();
            steps(5);
        }
    }

    private Activity top() {
        return stack.get(stack.size() - 1).get();
    }

    private void run(Callable<Boolean> until) throws Exception {
        // 1500 steps come to 30 s of looper time and about 15 s of real time. The assert then
        // names the activity that is stuck.
        for (int i = 0; i < 1500 && !until.call(); i++) system();
        assertTrue("stuck on " + top().getClass().getSimpleName(), until.call());
    }

    private void steps(int count) throws Exception {
        for (int i = 0; i < count; i++) system();
    }

    /** One step of the system: 20 ms on the clock, about as much for the worker threads. */
    private void system() throws Exception {
        // idleFor moves the main looper's clock forward and runs the tasks that come due. The real
        // sleep gives worker threads such as network calls time to advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Thread.sleep(10);
        PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
        // The objects are compared by identity, so each new request is granted once. The results
        // array of zeros means PERMISSION_GRANTED for every permission asked.
        if (asked != null && asked != answered) { // the user allows it
            answered = asked;
            shadowOf(app).grantPermissions(asked.requestedPermissions);
            Intent request = app.getPackageManager().buildRequestPermissionsIntent(asked.requestedPermissions);
            // Delivers the permission result to the top activity, as if it came back from the
            // system's permission dialog.
            shadowOf(top()).receiveResult(request, Activity.RESULT_OK,
                    request.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[asked.requestedPermissions.length]));
        }
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        Cursor cursor = manager.query(new DownloadManager.Query());
        while (cursor.moveToNext()) { // the DownloadManager: new requests (the shadow starts them at 0) are fetched
            long id = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            // Entries that were already handled are skipped, so each download is fetched only
            // once.
            if (request.getStatus() != 0) continue;
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                // Fetches the URI through java.net.URL; commons-io creates missing parent
                // directories of the destination. Any IOException marks the request as failed.
                FileUtils.copyInputStreamToFile(in, new File(request.getDestination().getPath()));
                request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } catch (IOException e) {
                request.setStatus(DownloadManager.STATUS_FAILED);
            }
            // The broadcast is sent for both outcomes and carries the id, so receivers registered
            // for ACTION_DOWNLOAD_COMPLETE can look the request up.
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        cursor.close();
        Intent intent;
        // Drains the services that were started. An IntentService runs handleIntent on this thread
        // and is then destroyed; any other service of this package gets a single start command
        // with startId 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = ours(intent);
            if (type != null && IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
            } else if (type != null) { // (null: the billing bind, which the stand-in answers)
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
            }
        }
        // Only activities of this package are opened; intents to other packages are dropped.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if (ours(intent) != null) open(intent);
        }
        // Walks backwards so that remove(i) does not shift indices still to be visited. A finished
        // top is paused and stopped before it is destroyed, and the new top is then restarted and
        // resumed. A finished activity below the top is only destroyed.
        for (int i = stack.size() - 1; i >= 0; i--) {
            if (!stack.get(i).get().isFinishing()) continue;
            boolean wasTop = i == stack.size() - 1;
            if (wasTop) stack.get(i).pause().stop();
            stack.remove(i).destroy();
            if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
    }

    private Class<?> ours(Intent intent) throws ClassNotFoundException {
        // An intent with no component, or one for another package, gives null.
        boolean ours = intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName());
        return ours ? Class.forName(intent.getComponent().getClassName()) : null;
    }

    private void open(Intent intent) throws Exception {
        // Finished activities are only marked here; the next system() step destroys them.
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) { // the system ends the task's activities
            for (ActivityController<? extends Activity> below : stack) below.get().finish();
        }
        // The old top is paused and stopped before setup() takes the new activity through create,
        // start and resume.
        if (!stack.isEmpty()) stack.get(stack.size() - 1).pause().stop();
        stack.add(Robolectric.buildActivity(ours(intent).asSubclass(Activity.class), intent).setup());
    }

    /** Taps the text shown under root (null: the screen) as a finger would: its clickable view, or its list row. */
    private void tap(View root, CharSequence text) throws Exception {
        List<TextView> views = new ArrayList<>();
        shown(root != null ? root : top().getWindow().getDecorView(), views);
        View child = null;
        // Texts are gathered in tree order, and the first exact match wins.
        for (TextView view : views) if (child == null && view.getText().toString().equals(text.toString())) child = view;
        // Climbs from the text towards the root until some view can take the tap. With no such
        // view, the loop ends and an AssertionError follows.
        for (; child != null && child.getParent() instanceof View; child = (View) child.getParent()) {
            View parent = (View) child.getParent();
            // The centre in parent coordinates: a child at x = 0 that is 480 wide gives x = 240.
            float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
            long time = SystemClock.uptimeMillis();
            if (child.isClickable()) {
                child.performClick();
            } else if (parent instanceof AdapterView) {
                ((AdapterView<?>) parent).performItemClick(child, ((AdapterView<?>) parent).getPositionForView(child), 0);
            } else if (parent instanceof RecyclerView) {
                // A RecyclerView row gets a down and an up event 50 ms apart at its centre, the
                // way its item touch handling expects.
                parent.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
                parent.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
            } else {
                continue;
            }
            steps(5);
            return;
        }
        throw new AssertionError("can't tap " + text);
    }

    private static void shown(View view, List<TextView> views) {
        // isShown requires every ancestor to be visible, and empty texts are skipped; the
        // recursion stops at hidden groups.
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) views.add((TextView) view);
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            shown(((ViewGroup) view).getChildAt(i), views);
        }
    }

    /** Lets the screen settle (pictures, delayed posts), then snaps it. */
    private void shot(String name, String... shows) throws Exception {
        // 10 steps give 200 ms of looper time for images and delayed posts.
        steps(10);
        snap(name, shows);
    }

    /** Draws the top screen, and a dialog over it, to a PNG, prints the texts in view and checks them. */
    private void snap(String name, String... shows) throws Exception {
        // 480 x 800 px matches the qualifiers: 320 x 533 dp at hdpi (1.5) gives 480 x 799.5.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        List<TextView> views = new ArrayList<>();
        draw(top().getWindow().getDecorView(), canvas, views, false);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            // Alpha 0x99 is about 60 % black, which dims the screen behind the dialog.
            canvas.drawColor(0x99000000);
            draw(dialog.getWindow().getDecorView(), canvas, views, true);
        }
        // The third shot named "main" becomes target/screens/03-main.png.
        File file = new File("target/screens", String.format("%02d-%s.png", ++shots, name));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String texts = "";
        for (TextView view : views) {
            // Only texts with some visible rectangle are listed, so texts scrolled out of view do
            // not count; line breaks print as " / ".
            if (view.getGlobalVisibleRect(new Rect())) texts += "\n   " + view.getText().toString().replace("\n", " / ");
        }
        System.out.println("== " + file + " (" + top().getClass().getSimpleName() + ")" + texts);
        assertTrue(name + " shows no text", !texts.isEmpty());
        for (String text : shows) assertTrue(name + " lacks " + text, texts.contains(text));
    }

    /** Lays the screen out at 480 x 800 px (a dialog 440 px wide, centered), draws it and collects its texts. */
    private static void draw(View view, Canvas canvas, List<TextView> views, boolean dialog) {
        // The width is exactly 480, or 440 for a dialog. The height is exactly 800 for a screen
        // but at most 800 for a dialog, so a dialog keeps its own height.
        view.measure(View.MeasureSpec.makeMeasureSpec(dialog ? 440 : 480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, dialog ? View.MeasureSpec.AT_MOST : View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        // A first frame lets what moves frame by frame (the drawer's slide) end, as on a screen.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // Centres the view: a dialog 440 wide and 300 high is drawn at 20 px from the left and 250
        // px from the top.
        canvas.translate((480 - view.getWidth()) / 2f, (800 - view.getHeight()) / 2f);
        view.draw(canvas);
        // Moving back to the origin lets the dialog drawn next on the same canvas be centred on
        // its own.
        canvas.translate(-(480 - view.getWidth()) / 2f, -(800 - view.getHeight()) / 2f);
        shown(view, views);
    }
}
