/*
 * Test helpers for telus/: the service started as the app starts it (stored operator 7, the
 * build's operator TLS), with the connectivity app's stand-in bound and its calls recorded.
 */
package com.lge.wfcservice.telus;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.lge.wfcconnectivity.WfcConnectivityService;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The two statics are shared by every test in the package and are replaced only by start, so a
 * test has to call start before it reads calls or configures connectivity.
 */
final class TlsPhone {
    /**
     * Names of the overridden connectivity steps in the order they ran, such as "state" then
     * "activate".
     */
    static final List<String> calls = new ArrayList<>();
    static WfcConnectivityService connectivity;

    private TlsPhone() {
    }

    /** Starts WfcServiceTLS; with bound false the connectivity app is missing. */
    static WfcServiceTLS start(boolean bound) throws Exception {
        Application app = TestPhone.app();
        TestPhone.resetManager();
        // Nulls the two static singletons through reflection so this start creates fresh instances
        // instead of reusing ones a previous test left behind.
        for (Field f : new Field[] { WfcServiceTLS.class.getDeclaredField("mInstance"),
                NetworkHandlerApi.class.getDeclaredField("sNetworkHandlerApi") }) {
            f.setAccessible(true);
            f.set(null, null);
        }
        TestPhone.setOperator("TLS", true);
        WfcDBSetting.putInt(app, "WFC_OPERATOR", 7, 1);
        sim(TelephonyManager.SIM_STATE_READY, "302220000000001");
        // Cleared before the service exists, so only calls made during and after this start are
        // recorded.
        calls.clear();
        // Each override records its name and then calls super, so the real processing still runs
        // after it is logged.
        connectivity = new WfcConnectivityService(app) {
            @Override public void OnActivationProcess() { calls.add("activate"); super.OnActivationProcess(); }
            @Override public void OnGetEntitlementsStateProcess() { calls.add("state"); super.OnGetEntitlementsStateProcess(); }
            @Override public void onLocationUpdateProcess() { calls.add("location"); super.onLocationUpdateProcess(); }
            @Override public void onTNCReviewProcess() { calls.add("tnc"); super.onTNCReviewProcess(); }
            @Override public void onE911AddressUpdateProcess() { calls.add("e911"); super.onE911AddressUpdateProcess(); }
            @Override public void OnDisableProcess() { calls.add("disable"); super.OnDisableProcess(); }
        };
        // Registers the binding for the connectivity component, so bindService to it connects to
        // this subclass; with bound false no binding is registered.
        if (bound) {
            Intent intent = new Intent().setComponent(new ComponentName("com.lge.wfcconnectivity",
                    "com.lge.wfcconnectivity.WfcConnectivity"));
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    intent.getComponent(), connectivity);
        }
        // Runs the application's startup to check which service it starts, then builds and creates
        // that service class directly through Robolectric.
        app.onCreate();
        assertEquals(WfcServiceTLS.class.getName(), TestPhone.startedService());
        WfcServiceTLS service = Robolectric.buildService(WfcServiceTLS.class).create().get();
        TestPhone.idle();
        return service;
    }

    /**
     * A null imsi makes the SIM report no subscriber ID, the case the enable checks refuse.
     */
    static void sim(int state, String imsi) {
        TelephonyManager tm = TestPhone.app().getSystemService(TelephonyManager.class);
        shadowOf(tm).setSimState(state);
        shadowOf(tm).setSubscriberId(imsi);
    }

    /** The settings app's switch: 1 on, 2 off. */
    static void request(int wfcSwitch) {
        // Written to table 1 as the settings app does, then idled so the service's observer acts
        // on it before the caller asserts.
        WfcDBSetting.putInt(TestPhone.app(), "WFC_SWITCH", wfcSwitch, 1);
        TestPhone.idle();
    }

    /**
     * The -1 default tells a missing key apart from a stored 0.
     */
    static int get(String key, int table) {
        return WfcDBSetting.getInt(TestPhone.app(), key, -1, table);
    }

    static String getString(String key, int table) {
        return WfcDBSetting.getString(TestPhone.app(), key, null, table);
    }
}
