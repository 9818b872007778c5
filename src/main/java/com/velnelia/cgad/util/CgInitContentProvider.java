/*
 * All the provider's work happens in onCreate; every data method does nothing and returns null or
 * 0.
 */
package com.velnelia.cgad.util;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Declared in the manifest so the system creates it at process start, before any activity: its
 * onCreate keeps the application context for the SDK, which reads it as appContext. It serves no
 * data.
 */
public class CgInitContentProvider extends ContentProvider {
    /**
     * Static, so it lives for the whole process; it holds the application context rather than an
     * activity's, and stays null until onCreate runs.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context appContext;

    @Override
    public boolean onCreate() {
        appContext = getContext().getApplicationContext();
        // Returning true reports that the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // A null cursor, so queries always find nothing.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
