/*
 * Stand-in for the old Wi-Fi calling settings app (package com.lge.ipprovider), so the app's
 * migration from it runs under Robolectric. Its provider "ipprovider" holds the old settings as
 * rows (name, value) of table ipphonesettings: content://ipprovider/ipphonesettings answers
 * query, insert and delete (selection and arguments as given).
 */
package com.lge.ipprovider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class IpPhoneSettingsProvider extends ContentProvider {
    public static final String AUTHORITY = "ipprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://ipprovider/ipphonesettings");
    private static final String TABLE = "ipphonesettings";

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE " + TABLE + " (name TEXT PRIMARY KEY, value TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mDb.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, mDb.insertWithOnConflict(TABLE, null, values,
                SQLiteDatabase.CONFLICT_REPLACE));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete(TABLE, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
