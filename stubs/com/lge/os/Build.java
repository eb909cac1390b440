/*
 * Stand-in for the phone's platform, so the app builds and runs under Robolectric.
 * LG UI version of the build, read once from the system property "ro.lge.lguiversion"
 * (0 when unset); a run sets that property before the class is first used.
 */
package com.lge.os;

import android.os.SystemProperties;

public final class Build {
    private Build() {
    }

    public static final class LGUI_VERSION {
        public static final int RELEASE = SystemProperties.getInt("ro.lge.lguiversion", 0);

        private LGUI_VERSION() {
        }
    }
}
