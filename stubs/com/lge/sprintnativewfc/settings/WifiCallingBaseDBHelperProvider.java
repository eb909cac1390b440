/*
 * Stand-in for the Wi-Fi calling settings app's access-point table,
 * content://com.lge.sprintnativewfc.settings.WifiCallingBaseDBHelperProvider/wificalling:
 * rows (id, ap_name, mac_address, is_checked_ap, is_ap_enabled), id given on insert. Rows live
 * in memory: what is inserted, updated or deleted is what a query returns.
 */
package com.lge.sprintnativewfc.settings;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class WifiCallingBaseDBHelperProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE wificalling (id INTEGER PRIMARY KEY AUTOINCREMENT, ap_name TEXT,"
                + " mac_address TEXT, is_checked_ap TEXT, is_ap_enabled TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(uri.getLastPathSegment(), projection, selection, selectionArgs, null, null,
                sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insert(uri.getLastPathSegment(), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return mDb.update(uri.getLastPathSegment(), values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(uri.getLastPathSegment(), selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
