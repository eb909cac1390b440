/*
 * Phone state checks shared by the Wi-Fi calling parts: the Canadian operator of the SIM (by its
 * operator numeric and, where two brands share one, its name), data, Wi-Fi, GPS and Wi-Fi calls.
 */
package com.lge.wfcsupport;

import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;

import com.android.ims.ImsStateProvider;

public final class WfcUtil {
    private WfcUtil() {
    }

    /** MCC+MNC of the SIM's operator. */
    public static String getOperatorNumeric() {
        // Read from the system property on each call, so it follows the SIM that is loaded now. It
        // is an empty string when the property is unset, and that matches none of the numeric
        // checks below.
        return SystemProperties.get("gsm.sim.operator.numeric", "");
    }

    private static boolean isSimOperatorName(String name) {
        // Only the SIM's name is lowercased, so name must be given in lowercase, as both callers
        // here ("koodo" and "virgin") do.
        return SystemProperties.get("gsm.sim.operator.alpha", "").toLowerCase().contains(name);
    }

    public static boolean isRogers(Context context) {
        return "302720".equals(getOperatorNumeric());
    }

    public static boolean isFido(Context context) {
        return "302370".equals(getOperatorNumeric());
    }

    public static boolean isWIND(Context context) {
        return "302490".equals(getOperatorNumeric());
    }

    /**
     * This method and the next test the same numeric and split it by whether the SIM name contains
     * "koodo", so exactly one of them is true on that numeric. The pair below that tests for
     * "virgin" works the same way, so checkBellVirgin and checkTelusKoodo each reduce to a plain
     * numeric match.
     */
    public static boolean isTelus(Context context) {
        return "302220".equals(getOperatorNumeric()) && !isSimOperatorName("koodo");
    }

    public static boolean isKoodo(Context context) {
        return "302220".equals(getOperatorNumeric()) && isSimOperatorName("koodo");
    }

    public static boolean isBell(Context context) {
        return "302610".equals(getOperatorNumeric()) && !isSimOperatorName("virgin");
    }

    public static boolean isVirgin(Context context) {
        return "302610".equals(getOperatorNumeric()) && isSimOperatorName("virgin");
    }

    public static boolean isVideotron(Context context) {
        return "302500".equals(getOperatorNumeric());
    }

    /**
     * The check methods group the brands that getSubOperator reports under one code. The order of
     * the tests in getSubOperator does not matter, because no numeric appears in two groups.
     */
    public static boolean checkRogersFido(Context context) {
        return isRogers(context) || isFido(context);
    }

    public static boolean checkBellVirgin(Context context) {
        return isBell(context) || isVirgin(context);
    }

    public static boolean checkTelusKoodo(Context context) {
        return isTelus(context) || isKoodo(context);
    }

    public static boolean checkFreedom(Context context) {
        return isWIND(context);
    }

    public static boolean checkVideotron(Context context) {
        return isVideotron(context);
    }

    /**
     * Reports the user's mobile-data switch, not whether a data connection exists (for that, see
     * isMobileNetworkavailable). Returns false when the service is unavailable.
     */
    public static boolean isMobileDataEnabled(Context context) {
        TelephonyManager tm = context.getSystemService(TelephonyManager.class);
        return tm != null && tm.isDataEnabled();
    }

    /**
     * Uses the per-type NetworkInfo. A missing manager, no network of that type, or a network that
     * is not connected all give false.
     */
    private static boolean isConnected(Context context, int type) {
        ConnectivityManager cm = context.getSystemService(ConnectivityManager.class);
        NetworkInfo info = cm != null ? cm.getNetworkInfo(type) : null;
        return info != null && info.isConnected();
    }

    public static boolean isMobileNetworkavailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isWiFiNetworkavailable(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    /**
     * Reports whether the GPS provider is switched on, not whether a location fix exists.
     */
    public static boolean isGPSEnabled(Context context) {
        LocationManager lm = context.getSystemService(LocationManager.class);
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** An IMS call while registered over IWLAN. */
    public static boolean isInWifiCall(Context context) {
        // Both conditions must hold: the IMS call state equals 1 and the registration network type
        // is IWLAN. A call over cellular IMS, or Wi-Fi registration with no call, gives false.
        return ImsStateProvider.CallState.getState(context.getContentResolver()) == 1
                && ImsStateProvider.RegState.getNetworkType(context.getContentResolver())
                        == TelephonyManager.NETWORK_TYPE_IWLAN;
    }
}
