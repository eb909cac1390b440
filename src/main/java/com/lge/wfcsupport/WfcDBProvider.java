/*
 * Stores WfcDBSetting's values: one SQLite table of (tbl, name, value) rows. A query on
 * content://com.lge.wfcsupport/<table>/<name> returns the value; an insert on
 * content://com.lge.wfcsupport/<table> with name and value replaces the row and notifies
 * content://com.lge.wfcsupport/<table>/<name>.
 */
package com.lge.wfcsupport;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

public class WfcDBProvider extends ContentProvider {
    private static final String TABLE = "settings";

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The (tbl, name) primary key allows one row per key per table, which lets insert's
        // CONFLICT_REPLACE act as an upsert. Because onUpgrade is empty, existing databases keep
        // the old table until the version passed here rises.
        mHelper = new SQLiteOpenHelper(getContext(), "wfc_settings.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (tbl INTEGER, name TEXT, value TEXT,"
                        + " PRIMARY KEY (tbl, name))");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return mHelper.getReadableDatabase().query(TABLE, new String[] { WfcDBSetting.VALUE },
                "tbl=? AND name=?", new String[] { uri.getPathSegments().get(0),
                        uri.getLastPathSegment() }, null, null, null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // The table number comes from the URI's last segment, so writes go to the table URI itself
        // (for example …/7) and not to a key URI; a segment that is not numeric throws
        // NumberFormatException.
        row.put("tbl", Integer.parseInt(uri.getLastPathSegment()));
        // A row with the same tbl and name is replaced. A negative id means the insert failed, and
        // the null return makes WfcDBSetting.putString report false.
        if (mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, row,
                SQLiteDatabase.CONFLICT_REPLACE) < 0) {
            return null;
        }
        // Observers of the key URI, such as …/1/WFC_OPERATOR, are told of each successful write.
        Uri keyUri = Uri.withAppendedPath(uri, values.getAsString(WfcDBSetting.NAME));
        getContext().getContentResolver().notifyChange(keyUri, null);
        return keyUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
