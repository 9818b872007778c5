/*
 * Keeps one random identifier per install, stored both in private shared preferences and in a
 * one-line file, so it can be read back from either. init must run first: it picks the file
 * location, opens the preferences and, through its log call, already calls getUID, which creates
 * and saves an identifier when neither store holds one. Later getUID calls return the value from
 * preferences, falling back to the file's first line.
 */
package com.tds.common.android;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.UUID;

public enum GuidManager {

    INSTANCE;

    private static final String TAG = GuidManager.class.getSimpleName();

    private SharedPreferences mSp;
    private File mCacheFile;

    public void init(Context context) {
        // Setup is skipped only while the file still exists; if it was deleted, init runs again
        // and recreates it.
        if (mSp != null && mCacheFile != null && mCacheFile.exists()) {
            //已经初始化过了
            return;
        }
        String dir;
        // External storage is used only when both read and write are granted; otherwise the app's
        // private files directory is used.
        if (hasExternalStoragePermission(context)) {
            dir = Environment.getExternalStorageDirectory() + File.separator + TAG;
        } else {
            dir = context.getFilesDir() + File.separator + TAG;
        }
        mSp = context.getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        File cacheDir = new File(dir);
        try {
            if (cacheDir.mkdir() || cacheDir.exists()) {
                mCacheFile = new File(dir + File.separator + "GUID");
                if (mCacheFile.exists() || mCacheFile.createNewFile()) {
                    Log.i("GUID", "GUID File Create Success:" + getUID());
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean hasExternalStoragePermission(Context context) {
        if (context == null) return false;
        int writePermission = context.checkPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.os.Process.myPid(),
                android.os.Process.myUid());
        int readPermission = context.checkPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                android.os.Process.myPid(),
                android.os.Process.myUid());
        return writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED;
    }

    public String getUID() {
        String newGuid = "";
        try {
            // The file is read on every call because it is the default argument, even when
            // preferences hold a value; a freshly created empty file yields null here.
            String guid = mSp.getString("GUID", readGuidFile(mCacheFile.getAbsolutePath()));
            if (!TextUtils.isEmpty(guid)) {
                return guid;
            }

            newGuid = UUID.randomUUID().toString();
            saveGuidToPrefs(newGuid);
            writeGuidFile(mCacheFile.getAbsolutePath(), newGuid);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newGuid;
    }

    private String readGuidFile(String path) {
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            return reader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private void saveGuidToPrefs(String guid) {

        if (mSp != null) {
            mSp.edit().putString("GUID", guid).commit();
        }
    }

    private void writeGuidFile(String path, String guid) {
        try (FileWriter fw = new FileWriter(path)) {
            fw.write(guid);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
