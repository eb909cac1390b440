/*
 * Diagnostic reporting (DRA) of Wi-Fi calling states: the values go to Settings.System, where the
 * diagnostic app reads them. Reporting runs only when that app is installed.
 */
package com.lge.wfcsupport;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.provider.Settings;

public final class IPDraSettings {
    public static final String DIAG_PACKAGE = "com.lge.diag";

    private IPDraSettings() {
    }

    public static boolean isLgeDiagInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(DIAG_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void putDraWfcSettingStatus(ContentResolver resolver, String name, int status) {
        Settings.System.putInt(resolver, name, status);
    }

    public static void putDraWfcPreference(ContentResolver resolver, String name, int preference) {
        Settings.System.putInt(resolver, name, preference);
    }
}
