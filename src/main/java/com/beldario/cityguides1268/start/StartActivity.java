/*
 * Shows the launch screen, gets storage access and the system download manager ready, then starts
 * the data work. attachBaseContext applies any saved interface language before onCreate runs.
 * onCreate tints the screen and, on Android 6.0 and later, sends control through
 * checkStoragePermission and onRequestPermissionsResult before startWork; older versions go
 * straight to startWork. startWork either blocks on a dialog about a disabled download manager or
 * creates the storage folder, starts BinderService and calls the inherited loadMainMenu. The
 * preferences manager, appId, oldHash, launchStatus and firebaseUtil come from the superclass and
 * are shared with it.
 */
package com.beldario.cityguides1268.start;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.binder_module.BinderService;
import com.beldario.cityguides1268.helper.FlurryUtil;
import com.beldario.cityguides1268.helper.MyContextWrapper;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.utils.ColorsManager;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StartActivity extends StartJsonActivity {
    final String LOG_TAG = "StartActivity";

    @Override
    protected void attachBaseContext(Context base) {
        // The framework calls attachBaseContext before onCreate, so the preferences manager is
        // built here and is already set when onCreate and the inherited code read it.
        myPreferencesManager = new MyPreferencesManager(base);
        String langPref = myPreferencesManager.loadStringPreferences("user_lang_pref");
        // A saved language wraps the base context so that resources resolve in that language; an
        // empty preference keeps the system context unchanged.
        if (!langPref.isEmpty()) {
            super.attachBaseContext(MyContextWrapper.wrap(base, langPref));
        } else {
            super.attachBaseContext(base);
        }
    }

    private String sqLiteHashName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        firebaseUtil.logEvent("start_onCreate", new Bundle());

        // Built after super.onCreate has run, so appId is read from there; an appId of 1268 gives
        // "sqlite_hash_1268".
        sqLiteHashName = "sqlite_hash_" + appId;

        RelativeLayout layout = findViewById(R.id.start_main_layout);
        int titleColor = new ColorsManager(this).getTitleColor(myPreferencesManager);
        // A stored color of 0 counts as unset, and the layout keeps the background it declares.
        if (titleColor != 0) {
            layout.setBackgroundColor(titleColor);
        }

        TextView appNameTV = findViewById(R.id.start_text);
        appNameTV.setText(getString(R.string.app_name));

        // Runtime permissions exist only from API 23, so older devices skip the request and start
        // at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            sendEvent("start", "permission", "first");
            checkStoragePermission();
        } else {
            startWork();
        }
    }

    private void startWork() {
        // An empty oldHash picks the plain event name; any other value picks the "start_old_"
        // variant, so the two cases can be told apart in analytics.
        if (oldHash.equals("")) {
            firebaseUtil.logEvent("start_startWork", new Bundle());
        } else {
            firebaseUtil.logEvent("start_old_startWork", new Bundle());
        }

        // Everything after this point depends on the system download manager, so a disabled one
        // stops the start sequence until the user acts.
        if (!isDownloadManagerAvailable()) {
            sendEvent("start", "download manager", "not active");
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setMessage("Download Manager not active. Activate?");
            alertDialog.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEvent("start", "download manager", "try active");
                    tryEnableDownloadManager();
                    // The activity closes after opening the settings page, so the user has to
                    // launch the app again once the download manager is enabled.
                    finish();
                }
            });
            alertDialog.setNegativeButton(getString(R.string.start_close_app), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendEvent("start", "download manager", "close app");
                    finish();
                }
            });
            // With no cancel, the user has to pick one of the two buttons, and both of them finish
            // the activity.
            alertDialog.setCancelable(false);
            alertDialog.show();
        } else {
            // Order: the folder on external storage is created first, then the download service is
            // started, then the status text is set and the main menu is loaded.
            createMobotexDirectory();
            downloadMapRelations();
            launchStatus.setText(R.string.start_begin_receive_data);
            loadMainMenu();
        }
    }

    private void downloadMapRelations() {
        Intent downloadService = new Intent(this, BinderService.class);
        startService(downloadService);
    }

    private void tryEnableDownloadManager() {
        String downloadManagerPackageName = "com.android.providers.downloads";
        try {
            // Opens the details page of the downloads provider; if no activity can handle that
            // intent, it falls back to the general list of applications.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + downloadManagerPackageName));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }

    }

    private boolean isDownloadManagerAvailable() {
        String downloadManagerPackageName = "com.android.providers.downloads";

        int setting = getPackageManager().getApplicationEnabledSetting(downloadManagerPackageName);
        // Only the three disabled states count as unavailable, so COMPONENT_ENABLED_STATE_DEFAULT
        // and COMPONENT_ENABLED_STATE_ENABLED both return true.
        return !(setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED ||
                setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED ||
                setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER);
    }

    public void sendEvent(String category, String key, String action) {
        // A null or empty value becomes "load", so sendEvent("start", "permission", null) logs
        // {permission: load} under "start".
        action = (action == null || action.isEmpty()) ? "load" : action;
        Map<String, String> params = new HashMap<String, String>();
        params.put(key, action);
        FlurryUtil.logEvent(category, params);
    }

    private boolean createMobotexDirectory() {
        String path = android.os.Environment.getExternalStorageDirectory() + "/mobotex/";
        File dir = new File(path);
        // Gives true only when the folder was missing and mkdirs created it; a folder that already
        // exists, or a failed mkdirs, gives false.
        return !dir.isDirectory() && dir.mkdirs();
    }

    private final int REQUEST_CODE_STORAGE_PERMISSIONS = 165;

    private void checkStoragePermission() {

        // checkSelfPermission and requestPermissions exist only from API 23, which is why they sit
        // behind this check.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            List<String> permissionsNeeded = new ArrayList<String>();
            // Only WRITE_EXTERNAL_STORAGE is checked here; if it is already granted, the list
            // stays empty and work starts without a prompt.
            int hasStoragePermission = checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED)
                permissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (permissionsNeeded.size() > 0) {
                Log.d(LOG_TAG, "hasStoragePermission = " + hasStoragePermission);
                final String[] permissions = permissionsNeeded.toArray(new String[permissionsNeeded.size()]);
                // The request code 417 is what routes the user's answer to the matching case in
                // onRequestPermissionsResult.
                requestPermissions(permissions, REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            } else
                startWork();
        } else {
            startWork();
        }
    }

    private static final int REQUEST_APP_SETTINGS = 446;

    private void goToPermissionSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // Builds a "package:" URI for this app, so the settings screen opens on this app's
        // permission details.
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, REQUEST_APP_SETTINGS);
    }

    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 417;

    /**
     * Any result other than granted counts as a denial, and so does an empty grantResults array,
     * which an interrupted request gives.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
                boolean isDenied = grantResults.length == 0;

                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A single result that is not granted marks the whole request as denied, even
                    // if the other results were granted.
                    for (int i : grantResults) {
                        if (i != PackageManager.PERMISSION_GRANTED) {
                            isDenied = true;
                            break;
                        }
                    }
                }

                if (isDenied) {
                    // A rationale flag of false for both permissions after a denial means the
                    // system will no longer show the prompt, so the alert offers the settings
                    // page; true means a plain retry can still prompt.
                    boolean shouldShowRationale = shouldShowRequestPermissionRationale(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            shouldShowRequestPermissionRationale(android.Manifest.permission.ACCESS_FINE_LOCATION);

                    if (!shouldShowRationale) {
                        sendEvent("start", "permission", "alert 1");
                        showPermissionAlert(true);
                    }
                    else {
                        sendEvent("start", "permission", "alert 2");
                        showPermissionAlert(false);
                    }
                    return;
                }
                sendEvent("start", "permission", "last");
                startWork();
                return;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showPermissionAlert(boolean isDontShowAgainSelected) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        String lang = Locale.getDefault().getLanguage();
        boolean isRu = lang.equals("ru");
        // Picks the Russian text when the default locale language is "ru" and the English text
        // otherwise.
        String message = isRu?
                "Вы не можете пользоваться приложением, если не разрешите доступ к диску и к GPS" :
                "You can not use the application if you do not allow access to the disk and to the GPS";
        alertDialog.setMessage(message);

        // The settings button goes with the path where the prompt can no longer appear; the retry
        // button goes with the path where it still can.
        String buttonTitle = isDontShowAgainSelected? getString(R.string.settings)
                : getString(R.string.default_try_again);
        alertDialog.setPositiveButton(buttonTitle, new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) {
            //code for starting Settings Activity
            if (isDontShowAgainSelected) {
                // Sends the user to this app's settings page and closes the activity, so granting
                // the permission means the user starts the app again.
                goToPermissionSettings();
                finish();
            }
            else {
                // Retrying runs the check again, which either re-prompts and returns to
                // onRequestPermissionsResult, or starts work if the permission was granted in the
                // meantime.
                checkStoragePermission();
            }
        }});

        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }
}
