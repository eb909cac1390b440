/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * Vendor properties looked up by number, each backed by a system property:
 *   2100  lock screen status   "sys.lge.lockscreen_status"
 * An unknown number gives the default.
 */
package com.lge.os;

import android.os.SystemProperties;

public final class PropertyUtils {
    private static final PropertyUtils sInstance = new PropertyUtils();

    private PropertyUtils() {
    }

    public static PropertyUtils getInstance() {
        return sInstance;
    }

    public String get(int key, String def) {
        switch (key) {
            case 2100:
                return SystemProperties.get("sys.lge.lockscreen_status", def);
            default:
                return def;
        }
    }
}
