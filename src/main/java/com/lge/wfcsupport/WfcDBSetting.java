/*
 * The app's key/value settings, one table per operator, kept behind WfcDBProvider so that the
 * settings screens of other apps read and write the same values. The trailing int of each call
 * is the table: 1 common, 2 ATT, 3 TMUS, 4 Canada, 5 SPR, 6 VZW, 7 Telus. A call without one uses
 * the table of the operator stored in WFC_OPERATOR of table 1. Each write notifies
 * Uri.withAppendedPath(table uri, key).
 */
package com.lge.wfcsupport;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

public final class WfcDBSetting {
    public static final String AUTHORITY = "com.lge.wfcsupport";
    public static final Uri CONTENT_URI = getTableUri(1);
    public static final Uri CONTENT_URI_ATT = getTableUri(2);
    public static final Uri CONTENT_URI_TMUS = getTableUri(3);
    public static final Uri CONTENT_URI_CANADA = getTableUri(4);
    public static final Uri CONTENT_URI_CANADA_TELUS = getTableUri(7);

    public static final String NAME = "name";
    public static final String VALUE = "value";

    private WfcDBSetting() {
    }

    public static Uri getTableUri(int table) {
        return Uri.parse("content://" + AUTHORITY + "/" + table);
    }

    /**
     * Always reads table 1, where the operator code that selects the per-operator table is kept;
     * returns 0 when it is unset or not a number.
     */
    public static int getWfcOperatorFromDB(Context context) {
        return getInt(context, "WFC_OPERATOR", 0, 1);
    }

    private static int currentTable(ContentResolver resolver) {
        int operator = getInt(resolver, "WFC_OPERATOR", 0, 1);
        return operator > 1 ? operator : 1;
    }

    /**
     * Returns def when the provider gives no cursor, when no row matches, or when the stored value
     * is SQL NULL. try-with-resources closes the cursor and skips a null one.
     */
    public static String getString(ContentResolver resolver, String key, String def, int table) {
        try (Cursor c = resolver.query(Uri.withAppendedPath(getTableUri(table), key),
                new String[] { VALUE }, null, null, null)) {
            return (c != null && c.moveToFirst() && !c.isNull(0)) ? c.getString(0) : def;
        }
    }

    /**
     * Inserts always go to the table URI, where the provider replaces any existing row for the
     * same table and key. Returns true only when the provider returned a key URI.
     */
    public static boolean putString(ContentResolver resolver, String key, String value, int table) {
        ContentValues values = new ContentValues();
        values.put(NAME, key);
        values.put(VALUE, value);
        return resolver.insert(getTableUri(table), values) != null;
    }

    /**
     * Behaves the same as putString, except that the success flag is dropped.
     */
    public static void updateString(ContentResolver resolver, String key, String value, int table) {
        putString(resolver, key, value, table);
    }

    /**
     * Every type is stored as text. A missing value, or one that does not parse as an int (such as
     * "abc" or "1.5"), returns def instead of throwing.
     */
    public static int getInt(ContentResolver resolver, String key, int def, int table) {
        String value = getString(resolver, key, null, table);
        try {
            return value != null ? Integer.parseInt(value) : def;
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public static boolean putInt(ContentResolver resolver, String key, int value, int table) {
        return putString(resolver, key, Integer.toString(value), table);
    }

    /**
     * Booleans are stored as 1 or 0, and any nonzero int reads as true, so a stored "2" is true.
     * def is passed on as 1 or 0, so a missing key yields def.
     */
    public static boolean getBoolean(ContentResolver resolver, String key, boolean def, int table) {
        return getInt(resolver, key, def ? 1 : 0, table) != 0;
    }

    public static boolean putBoolean(ContentResolver resolver, String key, boolean value, int table) {
        return putInt(resolver, key, value ? 1 : 0, table);
    }

    public static String getString(Context context, String key, String def, int table) {
        return getString(context.getContentResolver(), key, def, table);
    }

    /**
     * The Context overloads without a table look it up through currentTable on every call. A
     * change to WFC_OPERATOR therefore redirects later calls, and values written before the change
     * stay in the old table.
     */
    public static String getString(Context context, String key, String def) {
        return getString(context, key, def, currentTable(context.getContentResolver()));
    }

    public static boolean putString(Context context, String key, String value, int table) {
        return putString(context.getContentResolver(), key, value, table);
    }

    public static boolean putString(Context context, String key, String value) {
        return putString(context, key, value, currentTable(context.getContentResolver()));
    }

    public static void updateString(Context context, String key, String value, int table) {
        putString(context, key, value, table);
    }

    public static void updateString(Context context, String key, String value) {
        putString(context, key, value);
    }

    public static int getInt(Context context, String key, int def, int table) {
        return getInt(context.getContentResolver(), key, def, table);
    }

    public static int getInt(Context context, String key, int def) {
        return getInt(context, key, def, currentTable(context.getContentResolver()));
    }

    public static boolean putInt(Context context, String key, int value, int table) {
        return putInt(context.getContentResolver(), key, value, table);
    }

    public static boolean putInt(Context context, String key, int value) {
        return putInt(context, key, value, currentTable(context.getContentResolver()));
    }

    public static void updateInt(Context context, String key, int value, int table) {
        putInt(context, key, value, table);
    }

    public static void updateInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    public static boolean getBoolean(Context context, String key, boolean def, int table) {
        return getBoolean(context.getContentResolver(), key, def, table);
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return getBoolean(context, key, def, currentTable(context.getContentResolver()));
    }

    public static boolean putBoolean(Context context, String key, boolean value, int table) {
        return putBoolean(context.getContentResolver(), key, value, table);
    }

    public static boolean putBoolean(Context context, String key, boolean value) {
        return putBoolean(context, key, value, currentTable(context.getContentResolver()));
    }

    public static void updateBoolean(Context context, String key, boolean value, int table) {
        putBoolean(context, key, value, table);
    }
}
