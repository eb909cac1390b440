/*
 * Test helpers for tmus/: the phone, the app started on it, the events its jobs answer.
 */
package com.lge.wfcservice.tmus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.ILGImsPhoneProxy;
import com.android.internal.telephony.IPhoneSubInfo;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.LGImsPhoneService;
import com.lge.wfcservice.AppContext;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/**
 * All helpers are static and act on the shared test application; sRadioPower is the only state
 * they keep themselves, and phone resets it.
 */
final class TmusPhone {
    static final String REG = "com.lge.ims.action.REGISTRATION_STATE";

    /** The last radio request the phone's telephony service got (null: none). */
    static Boolean sRadioPower;

    private TmusPhone() {
    }

    static Application app() {
        return TestPhone.app();
    }

    /**
     * A SIM card and its IMPU as the telephony services report them (Robolectric's report none),
     * SIM loaded and Wi-Fi connected (sticky, as on a phone), the IMS stack if imsStack.
     */
    static void phone(boolean imsStack) {
        // Reset so a non-null value can only come from the current test.
        sRadioPower = null;
        ITelephony telephony = ReflectionHelpers.createDelegatingProxy(ITelephony.class,
                new Object() {
                    // Every slot reports a card present.
                    public boolean hasIccCardUsingSlotIndex(int slot) {
                        return true;
                    }

                    // Records the requested power state instead of changing anything; true means
                    // the mobile radio was asked to turn on.
                    public boolean setRadioPower(boolean on) {
                        sRadioPower = on;
                        return true;
                    }
                });
        // Installed both in TelephonyManager and as the "phone" binder, so the same proxy answers
        // either kind of lookup.
        TelephonyManager.setupITelephonyForTest(telephony);
        ShadowServiceManager.addBinderService("phone", ITelephony.class, telephony);
        // Returns one IMPU for any subscription ID.
        TelephonyManager.setupIPhoneSubInfoForTest(ReflectionHelpers.createDelegatingProxy(
                IPhoneSubInfo.class, new Object() {
                    public String[] getIsimImpu(int subId) {
                        return new String[] {"sip:user@ims.example.com"};
                    }
                }));
        // The IMS binder is added only with imsStack, but its availability is set in both cases,
        // so lookups see it as absent when imsStack is false.
        if (imsStack) {
            ShadowServiceManager.addBinderService(LGImsPhoneService.SERVICE_NAME,
                    ILGImsPhoneProxy.class, new LGImsPhoneService(app()));
        }
        ShadowServiceManager.setServiceAvailability(LGImsPhoneService.SERVICE_NAME, imsStack);
        // Sticky, so receivers registered later by the service still get the LOADED state when
        // they register.
        app().sendStickyBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED")
                .putExtra("ss", "LOADED"));
        wifi(true, -60);
    }

    /** Wi-Fi (dis)connected at that RSSI: connection info, network info, sticky broadcast. */
    static void wifi(boolean connected, int rssi) {
        // The RSSI goes into the WifiManager connection info, while the connected or disconnected
        // state goes into both the NetworkInfo and the broadcast. Readers of either source
        // therefore agree.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setRssi(rssi);
        shadowOf(app().getSystemService(WifiManager.class)).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected
                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(app().getSystemService(ConnectivityManager.class))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        // Sticky for the same reason as the SIM broadcast: a receiver registered after this call
        // still sees the latest Wi-Fi state.
        app().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, ni));
        idle();
    }

    /** The build's operator set; the app starts the tmus service, which is created. */
    static ServiceController<IPService_tmus> start(String operator) throws Exception {
        // the only static of IPPolicy its constructor leaves as the last test left it
        Field simState = IPPolicy.class.getDeclaredField("sSimState");
        simState.setAccessible(true);
        simState.set(null, IPPolicy.SimState.SIM_ABSENT);
        TestPhone.resetManager();
        TestPhone.setOperator(operator, true);
        app().onCreate();
        // Sent after onCreate, so the app handles carrier config with its operator already set.
        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        Intent started = null;
        // Drains the started-service queue and keeps the last intent, so the service is built from
        // the final one the app started; with none, started stays null.
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            started = next;
        }
        ServiceController<IPService_tmus> service =
                Robolectric.buildService(IPService_tmus.class, started).create();
        idle();
        return service;
    }

    /**
     * Idles the main looper, then the app's own looper, then the main looper again, so work the
     * second looper posts back to the main thread also runs before the caller asserts.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(AppContext.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void send(Intent intent) {
        app().sendBroadcast(intent);
        idle();
    }

    /** An action with string extras given as name, value pairs. */
    static void send(String action, String... extras) {
        Intent intent = new Intent(action);
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        send(intent);
    }

    /** The IMS stack's registration state over ePDG. */
    static void ims(String state, String reason) {
        // For example, ims("REG_FAILED", "403") sends REG with rat EPDG, state REG_FAILED and
        // reason 403.
        send(REG, "rat", "EPDG", "state", state, "reason", reason);
    }

    /**
     * Fills the extras the way the platform does for its broadcast, so the receiver rebuilds the
     * same state and roaming flag from the intent.
     */
    static void serviceState(int state, boolean roaming) {
        ServiceState ss = new ServiceState();
        ss.setState(state);
        ss.setVoiceRoaming(roaming);
        Bundle extras = new Bundle();
        ss.fillInNotifierBundle(extras);
        send(new Intent("android.intent.action.SERVICE_STATE").putExtras(extras));
    }

    static void setting(String key, int value) {
        Settings.Global.putInt(app().getContentResolver(), key, value);
        idle();
    }

    /**
     * The -1 default tells an unset key apart from a real 0.
     */
    static int setting(String key) {
        return Settings.Global.getInt(app().getContentResolver(), key, -1);
    }

    /** dialog_type of the next activity the app started. */
    static int startedDialog() {
        return shadowOf(app()).getNextStartedActivity().getIntExtra("dialog_type", 0);
    }

    static void callState(int state) {
        shadowOf(app().getSystemService(TelephonyManager.class)).setCallState(state);
        idle();
    }

    static String summary() {
        // The summary and error text are both read from table 1.
        return WfcDBSetting.getString(app(), "WFC_SETTINGS_SUMMARY", null, 1);
    }

    static String error() {
        return WfcDBSetting.getString(app(), "WFC_ENABLER_ERROR_SUMMARY", null, 1);
    }

    /** IMS_REG_STATUS of the sticky WFC_REGISTRATION broadcast. */
    static boolean registered() {
        return sticky("com.lge.wfc.action.WFC_REGISTRATION")
                .getBooleanExtra("IMS_REG_STATUS", false);
    }

    static int inProgress() {
        // IN_PROGRESS is read from table 3 with a -1 default.
        return WfcDBSetting.getInt(app(), "IN_PROGRESS", -1, 3);
    }

    /** The sticky broadcast of that action, or null. */
    static Intent sticky(String action) {
        // registerReceiver with a null receiver registers nothing and only returns the current
        // sticky intent for the action.
        return app().registerReceiver(null, new IntentFilter(action));
    }
}
