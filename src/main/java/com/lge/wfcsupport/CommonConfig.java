/*
 * Shared switches, names for logged codes, and server settings of the Wi-Fi calling parts.
 */
package com.lge.wfcsupport;

import android.content.Context;
import android.os.Build;

public final class CommonConfig {
    /** Verbose logging on debuggable builds only. */
    public static final boolean sDEBUG = Build.IS_DEBUGGABLE;

    /** Telus' entitlement (SES) server. */
    public static final String URL_SES_TLS = "https://entitlement.carrier.example/tls";

    /** Entitlement state of the service as the server reports it (VOWIFI_STATUS). */
    public enum ServiceStatus {
        UNKNOWN, ENABLED, PENDING
    }

    private static final String[] WFC_STATUS = {
        "ENABLED/OFF", "ENABLED/ON", "DISABLED/OFF", "DISABLED/ON"
    };

    private static final String[] REASON = {
        "NONE", "TURN_OFF", "TURN_ON", "ACTIVATED", "DEACTIVATED", "NO_CHANGE", "ERROR",
        "CANCELED", "PENDING", "DISABLE_REQUEST"
    };

    private CommonConfig() {
    }

    /** WFC_SETTINGS_STATUS 0..3 as switch state/setting. */
    public static String convertWfcStatusToString(int status) {
        return (status >= 0 && status < WFC_STATUS.length) ? WFC_STATUS[status] : "UNKNOWN(" + status + ")";
    }

    /** WFC_RESULT 1..9 by name. */
    public static String convertReasonToString(int reason) {
        return (reason >= 0 && reason < REASON.length) ? REASON[reason] : "UNKNOWN(" + reason + ")";
    }

    /** Points Telus' entitlement requests back at its own server, off any test server. */
    public static void setURLSES_TLS(Context context) {
        WfcDBSetting.putBoolean(context, "TESTSERVER_USE", false, 7);
        WfcDBSetting.putString(context, "TESTSERVER_URL", URL_SES_TLS, 7);
    }
}
