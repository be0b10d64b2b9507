/*
 * Builds the settings screen for language, online map type and traffic, the offline vector map,
 * the database refresh, and ad and analytics consent. Most values are read from and written to
 * preferences through MyPreferencesManager, and consent values through Prefs. Build dates for the
 * map and the database are stored as seconds under prefix-plus-appId keys, and the server and
 * device values are compared to show update alerts. onCreate must run first because it sets appId,
 * the helpers and the map file name, which checkVectorButton and the version readers depend on.
 * onResume restarts download progress polling and refreshes the vector button state.
 */
package com.beldario.cityguides1268.preferences;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.SplashActivity;
import com.beldario.cityguides1268.activities.TLMainActivity;
import com.beldario.cityguides1268.helper.DownloadHelper;
import com.beldario.cityguides1268.helper.GDPR;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Prefs;
import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helper.SubActivity;
import com.beldario.cityguides1268.map_module.MapForgeDownloadReceiver;
import com.beldario.cityguides1268.menu.DownloadButton;
import com.beldario.cityguides1268.services.DownloadZimService;
import com.beldario.cityguides1268.start.StartActivity;
import com.beldario.cityguides1268.utils.ColorsManager;
import com.mobotex.zim.ZimFileHelper;
import com.mobotex.zim.objects.ZimLang;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends SubActivity {
    final String LOG_TAG = "SettingsActivity";
    MyPreferencesManager myPreferencesManager;
    ProgressBar vectorLoader;
    ProgressBar rasterLoader;
    public DownloadHelper downloadHelper;
    Thread showVectorProgressThread, showRasterProgressThread;
    /**
     * Each of these four prefixes is joined with appId to form a preference key, so every app id
     * keeps its own pair of server and device build dates for the map and for the database.
     */
    public static final String MAP_DATE_SERVER_PREFIX = "map_build_date_v3_server_";
    public static final String MAP_DATE_DEVICE_PREFIX = "map_build_date_v3_device_";
    public static final String DB_DATE_SERVER_PREFIX = "db_build_date_server_";
    public static final String DB_DATE_DEVICE_PREFIX = "db_build_date_device_";
    String[] mapTypes;
    String[] trafficStatuses;
    /**
     * Index into mapTypes, loaded from "map_type_online". It must stay within 0 to 3, since it is
     * used directly as an array index.
     */
    int savedType;
    /**
     * Index into trafficStatuses, so only 0 (off) or 1 (on) is valid. It shares the
     * "map_is_traffic_on" key with the traffic checkbox.
     */
    int isTraffic;
    DateHelper dateHelper;
    /**
     * Stays empty until onCreate fills it. Every prefixed key and the zim lookups need it to be
     * set.
     */
    private String appId = "";
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_STORAGE = 112;
    Button updateDb;
    public static final String USER_LANG_PREF = "user_lang_pref";
    String vectorMapUrl;
    public DownloadButton vectorDownloadButton;
    DownloadButton rasterDownloadButton;
    MapForgeDownloadReceiver mapForgeDownloadReceiver;
    /**
     * Base name of the offline map archive without ".zip". It is used for the download name, the
     * folder name and the .map file name.
     */
    String vectorMapFileName;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sendEvent("settings", "onCreate");
        setContentView(R.layout.settings);
        // setBarParams is overridden below to style the action bar and set its title.
        setBarParams();
        appId = new Settings().getAppId(this);
        dateHelper = new DateHelper();
        myPreferencesManager = new MyPreferencesManager(this);
        downloadHelper = new DownloadHelper(this);

        mapTypes = new String[]{getString(R.string.map_type_normal), getString(R.string.map_type_hybrid),
                getString(R.string.map_type_satellite), getString(R.string.map_type_terrain)};
        trafficStatuses = new String[]{getString(R.string.off), getString(R.string.on)};

        // The return value is ignored here. The call only sets the visibility of the map build
        // alert.
        isMapHaveUpdate();

        TextView tvLastTlDate = findViewById(R.id.settings_db_title);
        // A long press on the database title shows the timestamp of the last entry in the stored
        // path JSON array. An empty or missing preference shows "Empty" instead.
        tvLastTlDate.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                String dateStr = "Empty";
                String path = myPreferencesManager.loadStringPreferences(TLMainActivity.PATH_PREF);
                if (path != null && !path.isEmpty()) {
                    JsonElement pathElement = new JsonParser().parse(path);
                    if (pathElement != null) {
                        JsonArray pathArray = pathElement.getAsJsonArray();
                        if (pathArray.size() > 0) {
                            // Only the last array element is read, and its "ts" is treated as
                            // epoch milliseconds. The element must be an object with a numeric
                            // "ts", or the Gson accessors throw.
                            long ts = pathArray.get(pathArray.size() - 1).getAsJsonObject().get("ts").getAsLong();
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(ts);
                            dateStr = new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.getDefault()).format(calendar.getTime());
                        }
                    }
                }
                Toast.makeText(SettingsActivity.this, "Last Tl date:: " + dateStr, Toast.LENGTH_LONG).show();
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        TextView tvStoragePath = findViewById(R.id.settings_offline_map_title);
        Spinner spinnerLangs = this.findViewById(R.id.settings_langs_spinner);
        // The languages and languageAlias arrays are paired by position. The spinner shows
        // langs[i] and saves langsAlias[i].
        final String[] langs = getResources().getStringArray(R.array.languages);
        final String[] langsAlias = getResources().getStringArray(R.array.languageAlias);

        ArrayAdapter<String> adapterSpinnerLang = new ArrayAdapter<String>(getApplicationContext(),
                android.R.layout.simple_spinner_dropdown_item, langs);
        adapterSpinnerLang
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLangs.setAdapter(adapterSpinnerLang);
        // The spinner starts on the entry whose alias matches the device language.
        final int langPos = getIdByLangAlias(langsAlias);
        spinnerLangs.setSelection(langPos);
        spinnerLangs.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent,
                                       View view, int position, long id) {
                // Choosing the position that is already selected does nothing. This also covers
                // the spinner reporting its initial selection, which would otherwise restart the
                // app as soon as the screen opens.
                if (langPos != position) {
                    String langAlias = langsAlias[position];
                    myPreferencesManager.saveStringPreferences(USER_LANG_PREF, langAlias);
                    // The app is relaunched from the splash screen, and finishAffinity closes this
                    // task's activities, so the whole UI is rebuilt with the saved language.
                    Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                    intent.putExtra("time_seconds", 3);
                    startActivity(intent);
                    finishAffinity();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });



        ImageView imgBtnOfflineInfo = findViewById(R.id.settings_offline_map_info);
        if (imgBtnOfflineInfo != null) {
            imgBtnOfflineInfo.setOnClickListener(new View.OnClickListener() {
                // Holds the dialog returned by show() so the OK handler can dismiss it. OK can
                // only be tapped after show() has returned and assigned it.
                AlertDialog alertDialog;

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                    // The device version is shown first, then the server version. Each line comes
                    // from a seconds-based build date preference.
                    adb.setMessage(getMapVersionDevice() + "\n" + getMapVersionServer());
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (alertDialog != null) alertDialog.dismiss();
                        }
                    });
                    alertDialog = adb.show();
                }
            });
        }


        ImageView dbInfo = findViewById(R.id.settings_db_info);
        if (dbInfo != null) {
            dbInfo.setOnClickListener(new View.OnClickListener() {
                AlertDialog alertDialog;

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                    // Same dialog pattern as the map info button, fed by the database build dates.
                    adb.setMessage(getDbVersionDevice() + "\n" + getDbVersionServer());
                    adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (alertDialog != null) alertDialog.dismiss();
                        }
                    });
                    alertDialog = adb.show();
                }
            });
        }

        TextView dbBuildSize = findViewById(R.id.settings_db_build_size);
        float sizeFloat = myPreferencesManager.loadFloatPreferences("db_size_server");
        // The stored size is in bytes and is shown in megabytes with up to two decimals. For
        // example, 1572864 bytes becomes "1.5" and 5242880 becomes "5".
        String sizeMb = new DecimalFormat("#.##").format(sizeFloat / (1024 * 1024));
        if (dbBuildSize != null) {
            dbBuildSize.setText(String.format("%s %s Mb", getString(R.string.size_of_database) + ":", sizeMb));
        }

        String mapUrl = myPreferencesManager.loadStringPreferences("offline_map_name");
        // replace removes every ".zip" in the name. For example, "city.zip" becomes "city", which
        // later names both the folder and the .map file.
        mapUrl = mapUrl.replace(".zip", "");
        vectorMapFileName = mapUrl;
        mapUrl = myPreferencesManager.loadStringPreferences("offline_map_url");
        // The download URL is changed from ".../city.zip" to ".../city-v3.zip". The preference
        // must hold the plain archive URL.
        mapUrl = mapUrl.replace(".zip", "-v3.zip");
        vectorMapUrl = mapUrl;


        vectorDownloadButton = findViewById(R.id.settings_vector_button);
        vectorLoader = findViewById(R.id.settings_vector_loader);

        TextView tvSize = findViewById(R.id.setting_vector_map_size);
        if (tvSize != null) {
            // Formats the size stored under "offline_map_file_size_v3" in megabytes, or 0 when
            // that preference is missing or not a number.
            tvSize.setText(String.format("%s: %s Mb",
                    getString(R.string.map_type_map_size), getVectorMapSizeToString()));
        }
        TextView tvPath = findViewById(R.id.setting_vector_map_path);
        if (tvPath != null) {
            // Shows the parent folder used for offline maps. getVectorMapFile builds the actual
            // file path under the same root.
            tvPath.setText(String.format("%s/mobotex/", Environment.getExternalStorageDirectory()));
        }

        // Needs vectorDownloadButton, vectorLoader and vectorMapFileName to be set first, which
        // the lines above do.
        checkVectorButton();

        // When the screen was opened from a service, this button relaunches the app from the
        // splash screen instead of just closing settings.
        final boolean isFromService = getIntent().getBooleanExtra("is_from_service", false);

        Button button = findViewById(R.id.settings_open_close);
        if (button != null) {
            if (isFromService) button.setText(R.string.open_app);
            else button.setText(getString(R.string.close));
            ColorsManager colorsManager = new ColorsManager(this);
            button.setBackgroundColor(colorsManager.getTitleColor(myPreferencesManager));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isFromService) {
                        Intent intent = new Intent(SettingsActivity.this, SplashActivity.class);
                        startActivity(intent);
                    } else finish();
                }
            });
        }

        final LinearLayout mapType = findViewById(R.id.settings_map_type);
        final TextView mapTypeTv = findViewById(R.id.settings_map_type_tip);
        savedType = myPreferencesManager.loadIntPreferences("map_type_online");

        // mapTypes is indexed directly with the stored value, so an out-of-range preference throws
        // here.
        if (mapTypeTv != null) mapTypeTv.setText(mapTypes[savedType]);
        if (mapType != null) {
            mapType.setOnClickListener(new View.OnClickListener() {
                AlertDialog alertDialog;
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);
                    // The current savedType is preselected. Picking an item updates the field, the
                    // label and the preference, then closes the dialog.
                    adb.setSingleChoiceItems(mapTypes, savedType, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            savedType = which;
                            if (mapTypeTv != null) mapTypeTv.setText(mapTypes[savedType]);
                            myPreferencesManager.saveIntPreferences("map_type_online", which);
                            alertDialog.dismiss();
                        }
                    });


                    alertDialog = adb.show();
                }
            });
        }
        final LinearLayout mapTraffic = findViewById(R.id.settings_map_traffic);
        final TextView mapTrafficTv = findViewById(R.id.settings_map_traffic_tip);
        isTraffic = myPreferencesManager.loadIntPreferences("map_is_traffic_on");

        // Same pattern as the map type row, with a two-entry list indexed by the stored 0 or 1.
        if (mapTrafficTv != null) mapTrafficTv.setText(trafficStatuses[isTraffic]);
        if (mapTraffic != null) {
            mapTraffic.setOnClickListener(new View.OnClickListener() {
                AlertDialog alertDialog;

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder adb = new AlertDialog.Builder(SettingsActivity.this);


                    // Writes the same key the traffic checkbox below reads, so the row and the
                    // checkbox both control one setting.
                    adb.setSingleChoiceItems(trafficStatuses, isTraffic, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            myPreferencesManager.saveIntPreferences("map_is_traffic_on", which);
                            isTraffic = which;
                            if (mapTrafficTv != null)
                                mapTrafficTv.setText(trafficStatuses[isTraffic]);
                            alertDialog.dismiss();
                        }
                    });



                    alertDialog = adb.show();
                }
            });
        }

        // A second map type selector stored under the same "map_type_online" key as the dialog
        // above. Unlike the rows above, this view is used without a null check.
        Spinner spin = findViewById(R.id.settings_online_type);
        String[] types = new String[]{getString(R.string.map_type_normal), getString(R.string.map_type_hybrid),
                getString(R.string.map_type_satellite), getString(R.string.map_type_terrain)};
        ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this, R.layout.spinner_layout,
                types);
        spinnerArrayAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spin.setAdapter(spinnerArrayAdapter);
        // The spinner is positioned from the stored index, so it must stay within the four
        // entries.
        spin.setSelection(myPreferencesManager.loadIntPreferences("map_type_online"));

        spin.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                myPreferencesManager.saveIntPreferences(
                        "map_type_online", position);

            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        CheckBox traffic = findViewById(R.id.settings_online_traffic);
        // Any non-zero stored value shows the box as checked, and changes are written back as 1 or
        // 0.
        if(myPreferencesManager.loadIntPreferences("map_is_traffic_on") == 0)
            traffic.setChecked(false);
        else traffic.setChecked(true);
        traffic.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                    myPreferencesManager.saveIntPreferences(
                            "map_is_traffic_on", 1);
                else
                    myPreferencesManager.saveIntPreferences(
                            "map_is_traffic_on", 0);

            }
        });

        updateDb = findViewById(R.id.settings_update_db);
        if(updateDb != null){
            updateDb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These locals shadow the activity fields but resolve to the same preference
                    // store and app id.
                    MyPreferencesManager myPreferencesManager = new MyPreferencesManager(SettingsActivity.this);
                    String appId = new Settings().getAppId(SettingsActivity.this);
                    String sqliteHashKey = "sqlite_hash_" + appId;
                    // Flag the database as outdated and overwrite its stored hash before restarting the loader
                    myPreferencesManager.saveIntPreferences("is_db_need_update", 1);
                    myPreferencesManager.saveStringPreferences(sqliteHashKey, "123");
                    Intent intent = new Intent(SettingsActivity.this, StartActivity.class);
                    startActivity(intent);
                }
            });
        }
        // This runs after updateDb is assigned, so the button's visibility can follow the database
        // alert. The return value is ignored.
        isDbHaveUpdate();

        ((TextView) findViewById(R.id.settings_privacy)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.settings_ad_partners)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R.id.settings_analytic_partners)).setMovementMethod(LinkMovementMethod.getInstance());

        CheckBox cbTailorAds = findViewById(R.id.settings_tailor_ads);
        // Starts from the stored tailor-ads choice. Each change updates both the consent SDK
        // status and Prefs, so the two stay aligned.
        cbTailorAds.setChecked(Prefs.isTailorAds());
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        cbTailorAds.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                consentInformation.setConsentStatus(ConsentStatus.PERSONALIZED);
            } else {
                consentInformation.setConsentStatus(ConsentStatus.NON_PERSONALIZED);
            }
            Prefs.setTailorAds(isChecked);
        });

        CheckBox cbAnalytics = findViewById(R.id.settings_analytics);
        cbAnalytics.setChecked(Prefs.isCanSendAnalytics());
        cbAnalytics.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                // The values 1 and 2 are the ones Prefs stores for on and off. Firebase collection
                // is switched to match.
                Prefs.setAnalyticsConsentStatus(1);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true);
                // Crashlytics is started only when analytics is turned on. Turning it off does not
                // stop an instance that is already running.
                Fabric.with(this, new Crashlytics());
            } else {
                Prefs.setAnalyticsConsentStatus(2);
                FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(false);
            }
            // Saved after Prefs is updated, so it stores the new choice.
            GDPR.saveIsUseAnalyticsStatus();
        });

        // Requests write access last. A denial is handled in onRequestPermissionsResult, which
        // closes the screen.
        checkAndRequestPermission();
    }

    /**
     * Returns true and shows the alert when the device has no map build date or its date differs
     * from the server's. When the alert view is missing, it returns false without comparing.
     */
    public boolean isMapHaveUpdate() {
        TextView tvBuildFlag = findViewById(R.id.settings_map_build_alert);
        String mapBuildDateDeviceStr = myPreferencesManager.loadStringPreferences(MAP_DATE_DEVICE_PREFIX + appId);
        String mapBuildDateServerStr = myPreferencesManager.loadStringPreferences(MAP_DATE_SERVER_PREFIX + appId);
        if (tvBuildFlag != null) {
            // The dates are compared as strings, so any difference counts as an update, including
            // an older server date or an empty server value.
            if (mapBuildDateDeviceStr.isEmpty() || !mapBuildDateServerStr.equals(mapBuildDateDeviceStr)) {
                tvBuildFlag.setVisibility(View.VISIBLE);
                return true;
            } else {
                tvBuildFlag.setVisibility(View.GONE);
                return false;
            }
        }
        return false;
    }

    /**
     * Returns the index of the alias equal to the device's default language code, or 0 when none
     * matches. For example, aliases {"en","de","ru"} with a German locale return 1.
     */
    private int getIdByLangAlias(String[] langsAlias) {
        int i = 0;
        for (String langAlias : langsAlias) {
            if (langAlias.equals(Locale.getDefault().getLanguage())) return i;
            i++;
        }
        return 0;
    }



    /**
     * Reads the stored server database build date in seconds and formats it as a date line. The
     * result is "Unknown" for an empty or non-numeric value. A stored "0" yields an empty string,
     * because neither branch assigns res.
     */
    private String getDbVersionServer() {
        String res = "";
        String dbBuildDateServerStr = myPreferencesManager.loadStringPreferences(DB_DATE_SERVER_PREFIX + appId);
        if (dbBuildDateServerStr.isEmpty()) res = "DB version (Server): Unknown";
        else {
            long dbBuildDateServerInt = 0;
            try {
                // Seconds are converted to milliseconds for dateHelper. For example, "1500000000"
                // becomes 1500000000000.
                dbBuildDateServerInt = Long.parseLong(dbBuildDateServerStr) * 1000;
                Log.d(LOG_TAG, "mapBuildDateInt = " + dbBuildDateServerInt);
            } catch (NumberFormatException e) {
                res = "DB version (Server): Unknown";
            }
            if (dbBuildDateServerInt != 0)
                res = "DB version (Server): " + dateHelper.milSecondsToString(dbBuildDateServerInt);
        }
        return res;
    }

    /**
     * Same conversion for the device database date. res is reset to "" after a successful parse,
     * so a stored "0" also returns an empty string here.
     */
    private String getDbVersionDevice() {
        String res = "DB version (Device): Unknown";
        String dbBuildDateDeviceStr = myPreferencesManager.loadStringPreferences(DB_DATE_DEVICE_PREFIX + appId);
        if (dbBuildDateDeviceStr.isEmpty()) res = "DB version (Device): Unknown";
        else {
            long dbBuildDateDeviceInt = 0;
            try {
                dbBuildDateDeviceInt = Long.parseLong(dbBuildDateDeviceStr) * 1000;
                res = "";
            } catch (NumberFormatException e) {
                res = "DB version (Device): Unknown";
            }
            if (dbBuildDateDeviceInt != 0)
                res = "DB version (Device): " + dateHelper.milSecondsToString(dbBuildDateDeviceInt);
        }
        return res;
    }


    /**
     * Same seconds-to-date formatting for the server map build date.
     */
    private String getMapVersionServer() {
        String res = "";
        String mapBuildDateServerStr = myPreferencesManager.loadStringPreferences(MAP_DATE_SERVER_PREFIX + appId);
        if (mapBuildDateServerStr.isEmpty()) res = "Map version (Server): Unknown";
        else {
            long mapBuildDateInt = 0;
            try {
                mapBuildDateInt = Long.parseLong(mapBuildDateServerStr) * 1000;
                Log.d(LOG_TAG, "mapBuildDateInt = " + mapBuildDateInt);
            } catch (NumberFormatException e) {
                res = "Map version (Server): Unknown";
            }
            if (mapBuildDateInt != 0)
                res = "Map version (Server): " + dateHelper.milSecondsToString(mapBuildDateInt);
        }
        return res;
    }

    /**
     * Mirrors isMapHaveUpdate for the database and also shows or hides the update button along
     * with the alert. When the alert view is missing, this version returns true.
     */
    private boolean isDbHaveUpdate() {

        String dbBuildDateServerStr = myPreferencesManager.loadStringPreferences(DB_DATE_SERVER_PREFIX + appId);
        String dbBuildDateDeviceStr = myPreferencesManager.loadStringPreferences(DB_DATE_DEVICE_PREFIX + appId);
        TextView tvBuildFlag = findViewById(R.id.settings_db_build_alert);
        if (tvBuildFlag != null) {
            if (dbBuildDateDeviceStr.isEmpty() || !dbBuildDateServerStr.equals(dbBuildDateDeviceStr)) {
                tvBuildFlag.setVisibility(View.VISIBLE);
                if(updateDb != null)updateDb.setVisibility(View.VISIBLE);
                return true;
            } else {
                tvBuildFlag.setVisibility(View.GONE);
                if(updateDb != null)updateDb.setVisibility(View.GONE);
                return false;
            }
        }
        return true;
    }

    /**
     * Same seconds-to-date formatting for the device map build date.
     */
    private String getMapVersionDevice() {
        String res = "";
        String mapBuildDateDeviceStr = myPreferencesManager.loadStringPreferences(MAP_DATE_DEVICE_PREFIX + appId);
        if (mapBuildDateDeviceStr.isEmpty()) res = "Map version (Device): Unknown";
        else {
            long mapBuildDateDeviceInt = 0;
            try {
                mapBuildDateDeviceInt = Long.parseLong(mapBuildDateDeviceStr) * 1000;
                Log.d(LOG_TAG, "mapBuildDateDeviceInt = " + mapBuildDateDeviceInt);
            } catch (NumberFormatException e) {
                res = "Map version (Device): Unknown";
            }
            if (mapBuildDateDeviceInt != 0)
                res = "Map version (Device): " + dateHelper.milSecondsToString(mapBuildDateDeviceInt);
        }
        return res;
    }


    /**
     * Registers the completion receiver before starting the download, so a fast completion or a
     * notification tap is not missed. The receiver is registered on the application context, so it
     * does not depend on this activity's lifetime.
     */
    public void startVectorMapDownload() {
        mapForgeDownloadReceiver = new MapForgeDownloadReceiver(this, downloadHelper, vectorMapFileName);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        getApplicationContext().registerReceiver(mapForgeDownloadReceiver, intentFilter);
        downloadHelper.beginDownload(getVectorMapFileSize(), vectorMapUrl, vectorMapFileName + ".zip",
                0, true);
        // Progress slot 0 is the vector map. onResume uses slot 1 for the raster map.
        showVectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorDownloadButton, 0);
        // The button switches to cancel mode while the download runs.
        vectorDownloadButton.setType("cancel", 0);
    }

    private String getVectorMapSizeToString() {
        float sizeFloat = getVectorMapFileSize();
        return new DecimalFormat("#.##").format(sizeFloat / (1024 * 1024));
    }

    /**
     * Returns the size in bytes stored as text, or 0 when it is missing, empty or not a valid
     * float.
     */
    private float getVectorMapFileSize() {

        String sizeStr = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
        float sizeFloat = 0;
        if (sizeStr != null && !sizeStr.equals("")) {
            try {
                sizeFloat = Float.parseFloat(sizeStr);
            } catch (NumberFormatException ignored) {
            }
        }
        return sizeFloat;
    }

    /**
     * Resolves to <external storage>/…/<name>-gh/<name>.map, the unpacked map that
     * checkVectorButton checks for.
     */
    private File getVectorMapFile() {
        return new File(Environment.getExternalStorageDirectory() + "/mobotex/" + vectorMapFileName + "-gh/", vectorMapFileName + ".map");
    }

    /**
     * Picks the button mode from the state on disk. If the map file exists and the name is
     * non-empty, the mode is "update" when build dates differ and "delete" otherwise, with full
     * progress. If not, the mode is "startDownload" with empty progress.
     */
    public void checkVectorButton() {
        boolean isMapHaveUpdate = isMapHaveUpdate();
        if (getVectorMapFile().exists() && !vectorMapFileName.equals("")) {
            if (isMapHaveUpdate) vectorDownloadButton.setType("update", 0);
            else vectorDownloadButton.setType("delete", 0);
            vectorLoader.setProgress(100);
        } else {
            vectorDownloadButton.setType("startDownload", 0);
            vectorLoader.setProgress(0);
        }
        File pathToMap = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + vectorMapFileName + "-gh/");
        // The click listener receives the map folder so the button's handler can act on it. The
        // listener is set again on every call, including the one from onResume.
        vectorDownloadButton.setMyOnClickListener(this, this, pathToMap);


        // Long press starts downloading the zim files for the languages that need checking
        vectorDownloadButton.setOnLongClickListener(v -> {

            Intent downloadIntent = new Intent(SettingsActivity.this, DownloadZimService.class);
            ZimFileHelper zimFileHelper = new ZimFileHelper(SettingsActivity.this, appId);
            ZimLang[] zimLangsToCheck = zimFileHelper.getZimLangsToCheck(appId);
            List<String> list = new ArrayList<>();
            for (ZimLang zimLang : zimLangsToCheck) {
                list.add(zimLang.getLang());
            }
            String[] langs = list.toArray(new String[list.size()]);
            // Nothing is started when no zim languages need checking. Returning false in every
            // case leaves the long press unconsumed.
            if(langs.length == 0)return false;
            downloadIntent.putExtra("langs", langs);
            downloadIntent.putExtra("appId", appId);
            startService(downloadIntent);

            return false;
        });
    }

    @Override
    public void onResume() {
        Log.d(LOG_TAG, "onResume");
        super.onResume();

        // A polling thread is started only when none exists or the previous one has finished, so
        // resuming never runs two pollers for the same loader.
        if (showVectorProgressThread == null || (showVectorProgressThread != null && !showVectorProgressThread.isAlive())) {
            showVectorProgressThread = downloadHelper.showProgress(vectorLoader, null, vectorDownloadButton, 0);
        }
        if (showRasterProgressThread == null || (showRasterProgressThread != null && !showRasterProgressThread.isAlive())) {
            showRasterProgressThread = downloadHelper.showProgress(rasterLoader, null, rasterDownloadButton, 1);
        }

        // Refreshes the button after returning to the screen, for example when a download finished
        // or the map was removed in the meantime.
        checkVectorButton();
    }


    /**
     * On API 23 and above, requests write access when it is not yet granted, and returns false
     * when a request was made. Below API 23, the manifest grant applies and it returns true.
     */
    private boolean checkAndRequestPermission() {
        boolean res = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_STORAGE);
            res = false;
        }

        return res;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE: {
                // Only one permission is requested with this code, so index 0 holds its result. A
                // denial, or an interrupted request with no result, closes the screen.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, "No permission to read external storage.", Toast.LENGTH_SHORT).show();
                    finish();
                }
                return;
            }
        }
    }

    @Override
    public void setBarParams() {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setBackgroundDrawable(new ColorDrawable(titleColor));
            actionBar.setTitle(getString(R.string.settings));
            actionBar.setElevation(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void setTag() {
        TAG = "SettingsActivity";
    }
}
