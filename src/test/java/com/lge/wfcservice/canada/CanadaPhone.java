/*
 * Test helpers for canada/: a phone with a Canadian SIM whose app starts IPService_canada as on a
 * phone (manager, CARRIER_CONFIG_CHANGED), with the vendor's TelephonyManagerEx as the telephony
 * service (the code casts it), and the phone's own events.
 */
package com.lge.wfcservice.canada;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;
import android.telephony.TelephonyManagerEx;

import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;

import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * Static helpers on the TestPhone application; the private constructor keeps the class from being
 * instantiated.
 */
final class CanadaPhone {
    /**
     * SIM operator numerics passed to sim() and start().
     */
    static final String ROGERS = "302720", FIDO = "302370", WIND = "302490", TELUS = "302220",
            BELL = "302610", VIDEOTRON = "302500";

    private CanadaPhone() {
    }

    static Application app() {
        return TestPhone.app();
    }

    /**
     * Returns whatever is registered under TELEPHONY_SERVICE, which after start() is the
     * TelephonyManagerEx set there; the cast holds for both.
     */
    static TelephonyManager telephony() {
        return (TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE);
    }

    static void sim(String numeric, String name) {
        // The SIM is described by system properties rather than by the TelephonyManager shadow.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", numeric);
        ShadowSystemProperties.override("gsm.sim.operator.alpha", name);
    }

    /** Boots a Canadian build with the given SIM and WFC switch and creates the service the app starts. */
    static void start(String numeric, boolean wfcOn) throws Exception {
        // mIPPolicy is a static field and is cleared, so the service built below does not start
        // with a value an earlier test left in it.
        Field policy = IPService_canada.class.getDeclaredField("mIPPolicy");
        policy.setAccessible(true);
        policy.set(null, null);
        ((ShadowContextImpl) Shadow.extract(app().getBaseContext()))
                .setSystemService(Context.TELEPHONY_SERVICE, new TelephonyManagerEx(app()));
        // SIM properties and manager state are set before the app is created.
        sim(numeric, "");
        TestPhone.resetManager();
        // The operator passed is "BELL" for every SIM, so the carrier under test is set only by
        // the numeric property.
        TestPhone.setOperator("BELL", true);
        app().onCreate();
        // CARRIER_CONFIG_CHANGED must make the app start IPService_canada, and this is asserted
        // before the service is built by hand below.
        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        assertEquals(IPService_canada.class.getName(), TestPhone.startedService());
        // The switch is written before the service is created, so the service starts with it
        // already set.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.WFC_IMS_ENABLED, wfcOn ? 1 : 0);
        TestPhone.idle();
        // Built without an Intent, and only create() runs.
        Robolectric.buildService(IPService_canada.class).create();
        TestPhone.idle();
    }

    static String summary() {
        // Read from store 1, unlike the store 4 used for most keys in these tests.
        return WfcDBSetting.getString(app(), "WFC_SETTINGS_SUMMARY", null, 1);
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        TestPhone.idle();
    }

    /** The connected access point's signal, as WifiManager reports it. */
    static void wifiSignal(int rssi) {
        // The supplicant state is COMPLETED, and the RSSI is given, e.g. -60 in the tests.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
    }

    /** Wi-Fi connected with the given signal, as the connectivity service reports it. */
    static void wifiConnected(int rssi) {
        // WifiManager and ConnectivityManager are both updated before CONNECTIVITY_ACTION is sent,
        // so a receiver that queries either one sees Wi-Fi connected.
        wifiSignal(rssi);
        NetworkInfo wifi = connected(ConnectivityManager.TYPE_WIFI);
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
    }

    static NetworkInfo connected(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true,
                NetworkInfo.State.CONNECTED);
    }

    /**
     * Sends only NETWORK_STATE_CHANGED; ConnectivityManager state is left as it was.
     */
    static void wifiNetworkConnected() {
        send(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected(ConnectivityManager.TYPE_WIFI)));
    }

    /** The IMS stack's registration report. */
    static void ims(String rat, String state) {
        send(new Intent("com.lge.ims.action.REGISTRATION_STATE").putExtra("rat", rat).putExtra("state", state));
    }

    static void simState(String state) {
        send(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state));
    }

    static void later(int seconds) {
        // Runs main-looper tasks that fall due within the given seconds, which lets delayed work
        // fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static Notification notification() {
        // Reads the notification posted under id 429260781.
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(429260781);
    }

    /** dialog_type of the next IPDialog the app started. */
    static int nextDialogType() {
        // Takes the next started activity from the queue and fails unless it is IPDialog; returns
        // -1 if there is no dialog_type extra.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(IPDialog.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("dialog_type", -1);
    }
}
