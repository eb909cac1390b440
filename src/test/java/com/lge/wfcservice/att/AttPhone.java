/*
 * Test helpers for att/: an ATT phone with a SIM, the app started as a phone starts it, and the
 * connectivity app's stand-in handed to the bind, recording the calls it gets.
 */
package com.lge.wfcservice.att;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lge.wfcconnectivity.WfcConnectivityService;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers only, since the private constructor keeps the class from being instantiated; the
 * helpers act on the Application from TestPhone.app(), so whatever one helper writes is what the
 * app under test sees.
 */
final class AttPhone {
    /**
     * boot() gives this subscriber id to the telephony shadow; the turn-on test clears it and then
     * puts it back.
     */
    static final String IMSI = "310410000000001";

    /** The stand-in, recording each call; with mute set it records without answering. */
    static class Connectivity extends WfcConnectivityService {
        /**
         * Holds the overridden entry points in the order they were called, with cause and action
         * for background checks, e.g. "background 2/0"; tests compare the whole list.
         */
        final List<String> calls = new ArrayList<>();
        /**
         * When true, calls are still logged but the superclass work is skipped, so the request is
         * never answered.
         */
        boolean mute;

        /**
         * Built on the test Application, so the superclass has a context.
         */
        Connectivity() {
            super(app());
        }

        /**
         * Records before it decides, so a muted call still shows up in calls.
         */
        private boolean call(String name) {
            calls.add(name);
            return !mute;
        }

        @Override public void OnActivationProcess() { if (call("activate")) super.OnActivationProcess(); }
        @Override public void onLocationUpdateProcess() { if (call("address")) super.onLocationUpdateProcess(); }
        @Override public void OnDisableProcess() { if (call("disable")) super.OnDisableProcess(); }
        /**
         * Cause and action are joined with a slash so a test can assert exactly which background
         * check was asked for.
         */
        @Override public void backGroundEntitlement(int cause, int action) {
            if (call("background " + cause + "/" + action)) super.backGroundEntitlement(cause, action);
        }
    }

    private AttPhone() {
    }

    static Application app() {
        return TestPhone.app();
    }

    /** Boots an ATT phone with a SIM and Wi-Fi calling set to wfcOn; returns the service start asked for. */
    static Intent boot(boolean wfcOn) throws Exception {
        set(WfcServiceGlobal.class, "sBootEntitlementRequired", true);
        // These statics outlive a single test, so they are reset before app().onCreate(); without
        // this the app would start from the state the previous test left behind.
        for (String name : new String[] {"sUiccLoaded", "sNetworkServiceConnected", "sSkipWifiOffDialog"}) {
            set(WfcServiceGlobal.class, name, false);
        }
        set(WfcServiceGlobal.class, "mInstance", null);
        set(NetworkHandlerApi.class, "sNetworkHandlerApi", null);
        // The manager and operator are set before the app is created, so it starts as an ATT
        // phone.
        TestPhone.resetManager();
        TestPhone.setOperator("ATT", true);
        // The subscriber id is in place before the app is created and booted.
        shadowOf(app().getSystemService(TelephonyManager.class)).setSubscriberId(IMSI);
        app().onCreate();
        // The boot broadcast comes after onCreate, and getNextStartedService below returns the
        // Intent the app asked to start; start() builds the service from it later.
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // The Wi-Fi calling setting is written after boot, with the looper idled so that observers
        // run.
        setWfc(wfcOn);
        return shadowOf(app()).getNextStartedService();
    }

    /** Creates the service the app asked for, binding to the connectivity app when one is given. */
    static ServiceController<WfcServiceGlobal> start(Intent started, Connectivity connectivity) {
        // With no connectivity object, nothing is registered for the bind;
        // withoutTheConnectivityServiceTurnOnReports108 relies on that.
        if (connectivity != null) {
            // The bind is matched on this component, and the recording object is what the bind
            // returns.
            ComponentName name = new ComponentName("com.lge.wfcconnectivity",
                    "com.lge.wfcconnectivity.WfcConnectivity");
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent().setComponent(name), name, connectivity);
        }
        // Built from the Intent that boot() captured; only create() is run, so onCreate runs but
        // no start command follows.
        ServiceController<WfcServiceGlobal> service =
                Robolectric.buildService(WfcServiceGlobal.class, started).create();
        // Idling the main looper lets the bind and any work posted by onCreate finish before the
        // test checks state.
        TestPhone.idle();
        return service;
    }

    /**
     * Boot with the given Wi-Fi calling state, then start with a fresh recording object, which is
     * returned for its calls list.
     */
    static Connectivity startWithConnectivity(boolean wfcOn) throws Exception {
        Connectivity connectivity = new Connectivity();
        start(boot(wfcOn), connectivity);
        return connectivity;
    }

    /**
     * Passing null as the receiver to f.set works only for static fields; setAccessible is what
     * opens private ones.
     */
    private static void set(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * Stored as a decimal string, e.g. 1 becomes "1".
     */
    static void put(String key, int value) {
        put(key, Integer.toString(value));
    }

    static void put(String key, String value) {
        // The last argument 2 selects the same store that get and getString read; the app reacts
        // to the write, so the looper is idled before returning.
        WfcDBSetting.putString(app(), key, value, 2);
        TestPhone.idle();
    }

    static int get(String key) {
        // Returns -1 when the key is missing, which the poor-coverage test asserts.
        return WfcDBSetting.getInt(app(), key, -1, 2);
    }

    static String getString(String key) {
        // Returns null when the key is missing, as the version-query test expects for SNT_TOKEN.
        return WfcDBSetting.getString(app(), key, null, 2);
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        TestPhone.idle();
    }

    /**
     * The state travels in the "ss" extra, e.g. "LOADED".
     */
    static Intent simState(String state) {
        return new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", state);
    }

    /** The version query of a requester that wants its reply as com.example.REPLY. */
    static Intent versionQuery() {
        // Tests read the answer back with lastBroadcast("com.example.REPLY").
        return new Intent("com.att.wificalling.r2ggetVersion")
                .putExtra("responseReceiver", "com.example.REPLY").putExtra("token", "t1");
    }

    /** The carrier config as setOperator("ATT", true) makes it, with provisioning required or not. */
    static void setProvisioningRequired(boolean required) {
        // setOperator writes the carrier config, so it runs first, and only the provisioning flag
        // is changed on top of the bundle it made.
        TestPhone.setOperator("ATT", true);
        CarrierConfigManager ccm = app().getSystemService(CarrierConfigManager.class);
        // The config is read and written back for the default subscription.
        int subId = SubscriptionManager.getDefaultSubscriptionId();
        PersistableBundle config = ccm.getConfigForSubId(subId);
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_PROVISIONING_REQUIRED_BOOL, required);
        shadowOf(ccm).setConfigForSubId(subId, config);
    }

    static void wifiConnected() {
        // Sets ConnectivityManager's answer for TYPE_WIFI to connected without sending any
        // broadcast, so it has to be set before the service starts, as the poor-coverage test
        // does.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED));
    }

    static void setWfc(boolean on) {
        // Writes 1 for on and 0 for off, then idles so that observers of the setting run.
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.WFC_IMS_ENABLED, on ? 1 : 0);
        TestPhone.idle();
    }

    static boolean wfcOn() {
        // A missing setting reads as 0, so it counts as off.
        return Settings.Global.getInt(app().getContentResolver(), Settings.Global.WFC_IMS_ENABLED, 0) == 1;
    }

    static Notification notification(int id) {
        return shadowOf(app().getSystemService(NotificationManager.class)).getNotification(id);
    }

    static String notificationTitle(int id) {
        // Throws NullPointerException if no notification has this id.
        return notification(id).extras.getString(Notification.EXTRA_TITLE);
    }

    /** The state extra of the last WFC_ENABLE_COMPLETE broadcast. */
    static boolean enableCompleteState() {
        // Returns false when the extra is absent.
        return TestPhone.lastBroadcast("com.lge.wfcservice.action.WFC_ENABLE_COMPLETE").getBooleanExtra("state", false);
    }
}
