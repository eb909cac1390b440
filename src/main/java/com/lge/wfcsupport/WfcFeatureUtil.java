/*
 * Which Wi-Fi calling part runs, and the user's Wi-Fi calling settings. Operator codes: 0 none,
 * 1 supported by the carrier config on no listed operator, 2 ATT, 3 TMUS, 4 Canada, 5 SPR, 6 VZW,
 * 7 Telus. The settings are the platform's Settings.Global keys of the first subscription.
 */
package com.lge.wfcsupport;

import android.content.Context;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;

public final class WfcFeatureUtil {
    private static final String[] OPERATOR_NAMES = {
        "NONE", "COMMON", "ATT", "TMUS", "CANADA", "SPR", "VZW", "TELUS"
    };

    private WfcFeatureUtil() {
    }

    /** The operator this build is made for, from ro.vendor.lge.build.target_operator. */
    public static int getCurrentOperator() {
        switch (SystemProperties.get("ro.vendor.lge.build.target_operator", "")) {
            case "ATT":
                return 2;
            case "TMO":
            case "MPCS":
            case "TRF":
            case "NAO":
                return 3;
            case "BELL":
            case "RGS":
            case "VTR":
            case "FRD":
                return 4;
            case "SPR":
                return 5;
            case "VZW":
                return 6;
            case "TLS":
                return 7;
            default:
                return 0;
        }
    }

    /** The build's operator where the carrier config allows Wi-Fi calling, 1 for another, else 0. */
    public static int getWfcSupportedOperator(Context context) {
        if (!isWfcSupported(context)) {
            return 0;
        }
        int operator = getCurrentOperator();
        return operator > 1 ? operator : 1;
    }

    public static String getOperatorString(int operator) {
        return (operator >= 0 && operator < OPERATOR_NAMES.length) ? OPERATOR_NAMES[operator] : "UNKNOWN(" + operator + ")";
    }

    /** The Canadian brand group of the SIM, or "" when the SIM is of none. */
    public static String getSubOperator(Context context) {
        if (WfcUtil.checkBellVirgin(context)) {
            return "BELL";
        } else if (WfcUtil.checkVideotron(context)) {
            return "VTR";
        } else if (WfcUtil.checkRogersFido(context)) {
            return "RGS";
        } else if (WfcUtil.checkTelusKoodo(context)) {
            return "TLS";
        } else if (WfcUtil.checkFreedom(context)) {
            return "FRD";
        }
        return "";
    }

    public static boolean isWfcSupported(Context context) {
        return WfcCarrierConfigUtil.getBooleanCarrierConfig(context,
                CarrierConfigManager.KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL);
    }

    public static boolean isWfcSupportedForOp(Context context, int operator) {
        return getWfcSupportedOperator(context) == operator;
    }

    /** Provisioned unless the carrier requires provisioning. */
    public static boolean isWfcProvisionedOnDevice(Context context) {
        return !WfcCarrierConfigUtil.getBooleanCarrierConfig(context,
                CarrierConfigManager.KEY_CARRIER_VOLTE_PROVISIONING_REQUIRED_BOOL);
    }

    /** A FirstNet SIM of the Pacific region, where Wi-Fi calling is not offered. */
    public static boolean isAttFirstNetPacific(Context context) {
        return "313110".equals(WfcUtil.getOperatorNumeric());
    }

    public static boolean isGoogleFi() {
        return SystemProperties.get("gsm.sim.operator.alpha", "").equalsIgnoreCase("Google Fi");
    }

    public static String getBuildVersion() {
        return android.os.Build.DISPLAY;
    }

    public static String getKeyForWfcEnabled(int slot) {
        return slot == 0 ? Settings.Global.WFC_IMS_ENABLED : Settings.Global.WFC_IMS_ENABLED + slot;
    }

    public static String getKeyForWfcMode(int slot) {
        return slot == 0 ? Settings.Global.WFC_IMS_MODE : Settings.Global.WFC_IMS_MODE + slot;
    }

    public static boolean isWfcEnabledByUser(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), getKeyForWfcEnabled(0), 0) == 1;
    }

    public static void setWfcSetting(Context context, boolean enabled) {
        Settings.Global.putInt(context.getContentResolver(), getKeyForWfcEnabled(0), enabled ? 1 : 0);
    }

    /** The stored mode, -1 when none is stored. */
    public static int getWfcMode(Context context) {
        return Settings.Global.getInt(context.getContentResolver(), getKeyForWfcMode(0), -1);
    }

    public static void setWfcMode(Context context, int mode) {
        Settings.Global.putInt(context.getContentResolver(), getKeyForWfcMode(0), mode);
    }

    public static void setWfcRoamingSetting(Context context, boolean enabled) {
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.WFC_IMS_ROAMING_ENABLED,
                enabled ? 1 : 0);
    }
}
