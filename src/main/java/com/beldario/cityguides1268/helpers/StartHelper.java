/*
 * Prepares a guide's offline data from the app's expansion files on external storage. The main
 * expansion file is read as a zip and unpacked under <external>/mobotex/, and the server's map
 * build date is then recorded as the device's. The patch expansion file is copied byte for byte
 * into the app database directory. Other methods check whether the unpacked map, the expansion
 * files or the local database are present, whether the database version is new enough, and whether
 * there is enough free space. Subclasses supply updateZipStatus, which is called for each file
 * extracted.
 */
package com.beldario.cityguides1268.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.beldario.cityguides1268.database.DbManager;
import com.beldario.cityguides1268.database.VersionTable;
import com.beldario.cityguides1268.helper.MyPreferencesManager;
import com.beldario.cityguides1268.helper.Settings;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public abstract class StartHelper {
    private Context context;
    public static final String TAG = "StartHelper";
    public static final String PATCH = "patch";
    private static final String MAIN = "main";
    private String appId = "";
    /**
     * Source of the expected map size and of the server and device map build dates.
     */
    private  MyPreferencesManager myPreferencesManager;

    public StartHelper(Context context, String appId, MyPreferencesManager myPreferencesManager) {
        this.appId = appId;
        this.context = context;
        this.myPreferencesManager = myPreferencesManager;
    }

    /**
     * True only when both the folder and the .map file named after appId exist; a folder without
     * the file counts as missing.
     */
    public boolean checkIsMapExists() {
        String path = Environment.getExternalStorageDirectory() + "/mobotex/offlineMap" + appId + "-gh";
        String fileName = path + "/offlineMap" + appId + ".map";
        boolean isDirectory = new File(path).isDirectory();

        if (isDirectory && new File(fileName).exists()) {
            Log.d(TAG, "Map exist");
            return true;
        }

        return false;
    }

    /**
     * Unpacks the main expansion file when it is found; the device map date is updated only after
     * every entry was extracted without error.
     */
    public void copyMap() {
        String path = getAPKExpansionFiles(MAIN);
        Log.d(TAG, "expansionPath: " + path);
        File expansionFileZip = new File(path);

        if (expansionFileZip.exists()) {
            if (startUnZip(expansionFileZip)) {
                setMapDate();
                Log.d(TAG, "Map copied success");
            }
        }

        Log.d(TAG, "Map not copied");

    }

    //function gets path to the patch obb of the apk
    public String getObbDBPath() {
        // Builds the patch file path without checking that it exists, unlike
        // getAPKExpansionFiles(PATCH), which returns an empty string when the file is missing.
        String packageName = context.getPackageName();
        String path = Environment.getExternalStorageDirectory().toString() + "/Android/obb/"
                + packageName;

        path = path + File.separator + "patch.152." + packageName + ".obb";

        return path;
    }

    public boolean isObbMapExist() {
        // getAPKExpansionFiles returns an empty path when the main file is absent, and a File for
        // that path does not exist, so this yields false.
        String path = getAPKExpansionFiles(MAIN);
        final File expansionFile = new File(path);
        Log.d(TAG, "expansionFile: " + expansionFile);
        Log.d(TAG, "expansionFile.exists(): " + expansionFile.exists());

        if (expansionFile.exists()) {
            return true;
        }
        return false;
    }

    private boolean startUnZip(File expansionFileZip) {
        String dirName = Environment.getExternalStorageDirectory() + "/mobotex/";

        if (unzipFile(expansionFileZip, dirName)) {
            return true;
        }
        return false;
    }

    public boolean isHaveFreeSpace() {
        float dataSize = getMapDataSize();

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            StatFs fsAfterDownload = new StatFs(Environment.getExternalStorageDirectory().getPath());
            long bytesOneBlock = fsAfterDownload.getBlockSize();
            long freeBlocks = fsAfterDownload.getAvailableBlocks();
            long freeSpaceBytes = bytesOneBlock * freeBlocks;
            Log.d(TAG, "Всего места: " + freeSpaceBytes / 1024 / 1024);
            Log.d(TAG, "Нужно места: " + (dataSize / 1024 / 1024) * 1.5);

            // Needs free space of at least one and a half times the expected size, e.g. an
            // expected 100 MB requires 150 MB free; with no stored size the expected size is 0 and
            // the check always passes.
            return !(freeSpaceBytes < dataSize * 1.5);
        } else {
            Toast.makeText(context, "Error. SD card is disconnected", Toast.LENGTH_LONG).show();
        }

        return false;
    }

    /**
     * Returns 0 when the preference is missing, empty or not a number, so a failed parse never
     * stops the caller.
     */
    private float getMapDataSize() {
        String remoteSize = myPreferencesManager.loadStringPreferences("offline_map_file_size_v3");
        float def = 0;
        if (remoteSize != null && !remoteSize.equals("")) {
            try {
                def = Float.parseFloat(remoteSize);
            } catch (NumberFormatException ignored) {
            }
        }

        return def;
    }

    private void setMapDate() {
        // Copies the server build date for this appId into the device build date; when the server
        // value is empty the device value is left unchanged.
        String mapVersion = myPreferencesManager.loadStringPreferences("map_build_date_v3_server_" + appId);
        if (!mapVersion.isEmpty()) {
            myPreferencesManager.saveStringPreferences("map_build_date_v3_device_" + appId, mapVersion);
        }
    }

    /**
     * pathId - id of apk EXPANSION will be found
     * @param pathId main or patch
     * @return path to obb files
     */
    public String getAPKExpansionFiles(String pathId) {
        // Returns <external>/Android/obb/<package>/<pathId>.152.<package>.obb when storage is
        // mounted and that path is a regular file, otherwise an empty string; pathId is MAIN or
        // PATCH.
        String packageName = context.getPackageName();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String EXP_PATH = "/Android/obb/";
            File root = Environment.getExternalStorageDirectory();
            File expPath = new File(root.toString() + EXP_PATH + packageName);
            Log.d(TAG, "expPath =  " + expPath);

            if (expPath.exists()) {
                String strMainPath = expPath + File.separator + pathId
                        + ".152." + packageName + ".obb";
                File main = new File(strMainPath);
                if (main.isFile()) {
                    return strMainPath;
                }
            }
        }
        return "";
    }

    //unzips the given zip file into targetDirectory
    private boolean unzipFile(File filepath, String targetDirectory) {
        //if path to unzip null - use current dir
        if (targetDirectory == null) {
            targetDirectory = filepath.getParent();
        }

        // The zip is closed on every path. Any failure, including the RuntimeException from
        // createDir or the IOException for an entry outside the target, returns false, and entries
        // extracted before the failure stay on disk.
        try (ZipFile zip = new ZipFile(filepath)) {
            Enumeration<? extends ZipEntry> e = zip.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze = e.nextElement();
                unzipEntry(zip, ze, targetDirectory);
            }

            return true;

        } catch (IOException e) {
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public void copyDbFromExpansion() {
        String patchPath = getAPKExpansionFiles(PATCH);
        File expansionFile = new File(patchPath);

        if (expansionFile.exists()) {
            // The parent of the database path is the app's database directory; the file name comes
            // from Settings, and the expansion file's bytes become that database file.
            String path = context.getDatabasePath("user_db.sqlite").getParent();
            Settings settings = new Settings();

            String dbFileName = settings.getDbFileNameIfDbNotExisting(context);

            dbFileName = path + "/" + dbFileName;
            //The streams are closed on success and on error
            try (FileInputStream is = new FileInputStream(expansionFile);
                 OutputStream os = new FileOutputStream(dbFileName)) {
                byte[] buffer = new byte[1024];
                int length;
                // read returns -1 at end of stream, which ends the loop; the 1 KB buffer copies
                // the file in chunks.
                while ((length = is.read(buffer)) > 0) {
                    os.write(buffer, 0, length);
                }
                os.flush();
            } catch (IOException e) {
                // A failed copy is only logged; nothing is returned or rethrown.
                Log.d(TAG, "IOException");
            }
        }
    }

    /**
     * Returns true when the stored version is at least the given one, e.g. stored 5 and version 3
     * gives true. With no version table or no rows the stored version counts as 0, so any positive
     * version gives false.
     */
    public boolean isDbExistAndVersionOlder(int version, String appId) {
        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(context, appId, TAG);
        DbManager versionTable = new VersionTable(context, dbFileName);
        SparseArray<HashMap<String, String>> ret;
        int dbVersion = 0;

        if (versionTable.isTableExistsWithoutCreating()) {
            // Only the first row's sqlite column is read.
            ret = versionTable.select(new String[]{"sqlite"});

            if (ret != null && ret.size() != 0) {
                dbVersion = Integer.valueOf(ret.get(0).get("sqlite"));
            }
        }

        versionTable.closeDatabase();
        return (dbVersion >= version);
    }

    public boolean isDbExist(String appId) {

        // From Android 6.0 on, a missing write permission makes the method report no database
        // without opening it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int result = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        Settings settings = new Settings();
        String dbFileName = settings.getDbFileName(context, appId, TAG);
        DbManager versionTable = new VersionTable(context, dbFileName);

        // The version table marks a usable database, and the database is closed on both outcomes.
        if (versionTable.isTableExistsWithoutCreating()) {
            versionTable.closeDatabase();
            return true;
        }

        versionTable.closeDatabase();
        return false;
    }

    /**
     * Unzip an entry in a zip file to a given path
     *
     * @param zipfile         The zip file containing the file
     * @param entry           The entry representing the file
     * @param targetDirectory the path where the file will be unzipped
     * @throws IOException if an I/O exception occurs or the entry leads out of targetDirectory
     */
    private void unzipEntry(final ZipFile zipfile,
                            final ZipEntry entry,
                            final String targetDirectory) throws IOException {
        //An entry whose name leads out of targetDirectory is refused
        if (!new File(targetDirectory, entry.getName()).getCanonicalPath()
                .startsWith(new File(targetDirectory).getCanonicalPath() + File.separator)) {
            throw new IOException("Zip entry outside of the target directory: " + entry.getName());
        }
        // Directory entries only create their folder and produce no status update.
        if (entry.isDirectory()) {
            File dir = new File(targetDirectory, entry.getName());
            if (!dir.exists()) {
                createDir(dir);
            }
            return;
        }

        final File file = new File(targetDirectory, entry.getName());
        // Parent folders are created for file entries too, because a zip need not list a directory
        // entry before the files inside it.
        if (!file.getParentFile().exists()) {
            createDir(file.getParentFile());
        }

        //Сообщение о текущем файле
        updateZipStatus(entry.toString());

        //Вывод
        try (BufferedInputStream bufInputStream = new BufferedInputStream(zipfile.getInputStream(entry));
             BufferedOutputStream bufOutputStream = new BufferedOutputStream(
                     new FileOutputStream(file))) {
            // IOUtils.copy streams the entry into the file, replacing any existing file of that
            // name; both streams close when the block ends.
            IOUtils.copy(bufInputStream, bufOutputStream);
        }
    }

    /**
     * Called once for each file entry with the entry name, before its bytes are written.
     */
    public abstract void updateZipStatus(String msg);

    /**
     * Creates the given directory, throwing a runtime exception if unsuccessful
     *
     * @param dir the path of the folder to create
     */
    private void createDir(final File dir) {
        Log.d(TAG, "Creating dir " + dir.getName());
        // mkdirs also returns false when the folder already exists, which is why both callers
        // check exists() first.
        if (!dir.mkdirs()) {
            //Невозможно создать папку
            throw new RuntimeException("Can not create dir " + dir);
        }
    }
}
