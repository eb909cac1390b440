/*
 * Reads values of the default subscription's carrier config.
 */
package com.lge.wfcsupport;

import android.content.Context;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;

public final class WfcCarrierConfigUtil {
    private WfcCarrierConfigUtil() {
    }

    /**
     * Falls back to the platform's default config when the service is missing or returns no
     * bundle, so the getters below never see null.
     */
    private static PersistableBundle getConfig(Context context) {
        CarrierConfigManager manager = context.getSystemService(CarrierConfigManager.class);
        PersistableBundle config = manager != null ? manager.getConfig() : null;
        return config != null ? config : CarrierConfigManager.getDefaultConfig();
    }

    /**
     * A key missing from the bundle reads as false here and as 0 in getIntCarrierConfig, which are
     * PersistableBundle's defaults.
     */
    public static boolean getBooleanCarrierConfig(Context context, String key) {
        return getConfig(context).getBoolean(key);
    }

    public static int getIntCarrierConfig(Context context, String key) {
        return getConfig(context).getInt(key);
    }
}
