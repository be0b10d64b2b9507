package com.beldario.cityguides1268.start;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.cityguides1268.R;
import com.beldario.cityguides1268.activities.MainActivity;
import com.beldario.cityguides1268.helper.DownloadHelper;
import com.beldario.cityguides1268.helper.FirebaseUtil;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;

/**
 * The start screen and the state the start steps share; the last step, checkIsDbUpdateNeed, either
 * downloads a newer main DB or opens MainActivity.
 */
public class StartInitActivity extends AppCompatActivity {
    private static final String TAG = "StartInitActivity";

    protected String appId = "";
    protected MyPreferencesManager myPreferencesManager;
    protected FirebaseUtil firebaseUtil;
    // The hash of the installed DB, "" on a new install.
    protected String oldHash = "";
    // The DB hash and url of the app config; "" until the config is loaded.
    protected String newHash = "";
    protected String dbUrl = "";
    protected TextView launchStatus;
    protected boolean isBadInternetConnection = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.start);
        appId = new Settings().getAppId(this);
        // StartActivity makes it in attachBaseContext already.
        if (myPreferencesManager == null) {
            myPreferencesManager = new MyPreferencesManager(this);
        }
        firebaseUtil = new FirebaseUtil();
        oldHash = myPreferencesManager.loadStringPreferences("sqlite_hash_" + appId);
        launchStatus = findViewById(R.id.start_launch_status);
    }

    /**
     * A config hash other than the installed one, or "is_db_need_update" = 1, downloads the DB to
     * <ext>/mobotex/main.sqlite; StartDownloadReceiver hands it to CopyDatabaseService. Offline,
     * the DB on board is kept.
     */
    protected void checkIsDbUpdateNeed() {
        boolean isNewHash = !newHash.isEmpty() && !newHash.equals(oldHash);
        boolean isNeedUpdate = myPreferencesManager.loadIntPreferences("is_db_need_update") == 1;
        Log.d(TAG, "checkIsDbUpdateNeed: new hash " + isNewHash + ", need update " + isNeedUpdate);
        if (isBadInternetConnection || dbUrl.isEmpty() || !(isNewHash || isNeedUpdate)) {
            openMainActivity();
            return;
        }
        DownloadHelper downloadHelper = new DownloadHelper(this);
        StartDownloadReceiver receiver = new StartDownloadReceiver(this, downloadHelper, myPreferencesManager);
        receiver.setNewHash(newHash);
        receiver.setOldHash(oldHash);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        registerReceiver(receiver, filter);
        if (launchStatus != null) launchStatus.setText(R.string.start_db_downloading);
        downloadHelper.beginDownload(myPreferencesManager.loadFloatPreferences("db_size_server"), dbUrl, "main.sqlite", 2, false);
    }

    /**
     * The DB download failed: the user is told and goes on with the DB on board.
     */
    public void installationDbErrorFound(String from) {
        Log.d(TAG, "installationDbErrorFound from " + from);
        Toast.makeText(this, R.string.start_db_error, Toast.LENGTH_LONG).show();
        openMainActivity();
    }

    private void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(oldHash.isEmpty() ? "is_new_from_start" : "is_old_from_start", true);
        startActivity(intent);
        finish();
    }
}
