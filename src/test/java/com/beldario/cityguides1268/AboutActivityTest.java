/*
 * Robolectric tests of the about_graphhopper tap in AboutActivity, which copies main_1268.sqlite
 * from the public Downloads directory to the app's database path and reports the outcome in a
 * toast. One test puts a file there and checks the copy byte for byte; the other leaves it out and
 * checks that nothing was made.
 */
package com.beldario.cityguides1268;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AboutActivityTest.PlainPublicDirectory.class)
public class AboutActivityTest {

    /** Robolectric makes a directory of every path asked for; a device makes none. */
    @Implements(Environment.class)
    public static class PlainPublicDirectory extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Returns the path without creating it, so in missingFileIsReported the directory
            // really does not exist.
            return new File(Environment.getExternalStorageDirectory(), type);
        }
    }

    @Test
    public void tapCopiesTheDbFromDownloads() throws Exception {
        File src = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "main_1268.sqlite");
        // The shadow makes no directories, so the test creates Downloads itself.
        src.getParentFile().mkdirs();
        Files.write(src.toPath(), new byte[]{1, 2, 3});
        // setup() runs create, start and resume, so the views exist before the click.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_graphhopper).performClick();
        assertEquals("Db copied success", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(about.getDatabasePath("main_1268.sqlite").toPath()));
    }

    @Test
    public void missingFileIsReported() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.about_graphhopper).performClick();
        assertEquals("Can't start copy", ShadowToast.getTextOfLatestToast());
        // With no source file, the database path must stay absent as well as the toast reporting
        // the failure.
        assertFalse(about.getDatabasePath("main_1268.sqlite").exists());
    }
}
