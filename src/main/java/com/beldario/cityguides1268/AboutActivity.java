/*
 * Shows the about screen and, when the about_graphhopper text is tapped, copies a database file
 * from the public Downloads folder into the app's database folder. The file name comes from
 * Settings, and the target folder is the parent of the path Android gives for user_db.sqlite, so
 * the copy lands beside that database. A toast reports the outcome.
 */
package com.beldario.cityguides1268;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.beldario.cityguides1268.helper.Settings;
import com.beldario.cityguides1268.helper.SubActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AboutActivity extends SubActivity {

    static final String TAG = "AboutActivity";
    /**
     * Refilled from Settings on each copy attempt, so it always holds the name last used.
     */
    String dbFileNameIfDbNotExist = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setBarParams();
        TextView aboutHopper = findViewById(R.id.about_graphhopper);
        aboutHopper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                copyDb();
            }
        });
    }

    private void copyDb() {
        dbFileNameIfDbNotExist = new Settings().getDbFileNameIfDbNotExisting(this);
        // The file name is appended to the Downloads directory name, so this resolves to the file
        // itself, not to the folder.
        File src = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS + "/" + dbFileNameIfDbNotExist);
        String dbFolderName = getDatabasePath("user_db.sqlite").getParent();

        File dst = new File(dbFolderName + "/" + dbFileNameIfDbNotExist);

        // A failed copy shows no toast here because copyDbFromMobotex shows its own error toast.
        if (src.exists() && src.canRead()) {
            if (copyDbFromMobotex(src, dst)) Toast.makeText(this, "Db copied success", Toast.LENGTH_LONG).show();
        } else Toast.makeText(this, "Can't start copy", Toast.LENGTH_LONG).show();
    }

    private boolean copyDbFromMobotex(File src, File dst) {
        boolean result = true;

        // Try-with-resources closes both streams even on error; FileOutputStream creates the
        // target or overwrites an existing one.
        try (InputStream in = new FileInputStream(src);
             OutputStream out = new FileOutputStream(dst)) {

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, which ends the loop; only the bytes actually read
            // are written.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.flush();
            result = true;
        } catch (IOException e) {
            result = false;
            Toast.makeText(this, "Copy error. IOException.", Toast.LENGTH_LONG).show();
        }
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void setTag() {
        // Hands this class's tag to SubActivity's TAG field.
        super.TAG = AboutActivity.TAG;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setBarParams() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            // titleColor is inherited from SubActivity.
            ab.setBackgroundDrawable(new ColorDrawable(titleColor));
            ab.setTitle(getString(R.string.about));
            ab.setElevation(0);
        }
    }
}
