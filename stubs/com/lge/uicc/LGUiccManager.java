/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * UICC properties, each the system property of the same name (e.g. "proxy.sim_state.intent").
 */
package com.lge.uicc;

import android.os.SystemProperties;

public final class LGUiccManager {
    private LGUiccManager() {
    }

    public static String getProperty(String key, String def) {
        return SystemProperties.get(key, def);
    }
}
