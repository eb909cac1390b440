/*
 * Covers how the service handles Wi-Fi calling switch requests and what switch status it reports,
 * per operator. Each test boots the phone as one operator, writes a value to WFC_SWITCH in table 1
 * and idles. It then reads the user setting, the switch row and WFC_SETTINGS_STATUS. ATT and Telus
 * park requests in IN_PROGRESS rows, Canadian operators may record a WFC_SHOW_DIALOG code in table
 * 4 instead of changing the setting, and Sprint runs a chain of checks first. The manager
 * singleton can outlive a test, so setUp rebuilds it whenever it is not bound to the current
 * Application.
 */
package com.lge.wfcservice.core;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcservice.WfcServiceManager;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

/** C3 switch requests and C4 switch status, through the manager the Application builds. */
@RunWith(RobolectricTestRunner.class)
public class WfcSettingsControllerTest {
    /**
     * The Application and its resolver are refreshed in setUp, because each test runs with its own
     * Application.
     */
    private Application mApp;
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        mApp = TestPhone.app();
        mResolver = mApp.getContentResolver();
        // The Application made a manager for this test unless one was left from an earlier test.
        WfcServiceManager manager = WfcServiceManager.getInstance();
        // A manager bound to an earlier test's Application would observe the wrong resolver. So it
        // is dropped and onCreate runs again to build one on mApp.
        if (manager == null || manager.getBaseContext() != mApp) {
            TestPhone.resetManager();
            mApp.onCreate();
        }
    }

    /** The phone boots with the build's operator; its carrier config offers Wi-Fi calling. */
    private void startAs(String targetOperator) {
        // The boot broadcast goes before the carrier config change, so the config is handled by a
        // started service.
        TestPhone.setOperator(targetOperator, true);
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
    }

    private void request(int wfcSwitch) {
        // Writing the switch row is the request itself. Idling lets the observer act and reset the
        // row.
        WfcDBSetting.putInt(mApp, "WFC_SWITCH", wfcSwitch, 1);
        TestPhone.idle();
    }

    private int status() {
        // -1 separates a missing status row from the real status values.
        return WfcDBSetting.getInt(mApp, "WFC_SETTINGS_STATUS", -1, 1);
    }

    private boolean wfcOn() {
        return WfcFeatureUtil.isWfcEnabledByUser(mApp);
    }

    private void setWfc(boolean on) {
        WfcFeatureUtil.setWfcSetting(mApp, on);
        TestPhone.idle();
    }

    private void putGlobal(String key, int value) {
        Settings.Global.putInt(mResolver, key, value);
        TestPhone.idle();
    }

    private static void prop(String key, String value) {
        // System property overrides stay in effect for later reads until changed.
        ShadowSystemProperties.override(key, value);
    }

    private String lastDialogTitle() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
    }

    @Test
    public void tmusRequestChangesTheSettingAndResetsTheSwitch() {
        startAs("TMO");
        request(2);
        assertFalse(wfcOn());
        // For T-Mobile, request 2 turns the setting off and resets WFC_SWITCH to 0. The status
        // then follows the setting and becomes 0.
        assertEquals(0, WfcDBSetting.getInt(mApp, "WFC_SWITCH", -1, 1));
        assertEquals(0, status());
    }

    @Test
    public void statusFollowsTheSetting() {
        startAs("VZW");
        assertEquals(1, status());
        setWfc(false);
        assertEquals(0, status());
    }

    @Test
    public void attAndTelusRequestsWaitInProgressInTheirOwnTable() {
        startAs("ATT");
        setWfc(false);
        // ATT does not change the setting. It writes IN_PROGRESS 1 into table 2, resets the switch
        // and reports status 3 until IN_PROGRESS is cleared, then 0.
        request(1);
        assertEquals(1, WfcDBSetting.getInt(mApp, "IN_PROGRESS", 0, 2));
        assertEquals(0, WfcDBSetting.getInt(mApp, "WFC_SWITCH", -1, 1));
        assertFalse(wfcOn());
        assertEquals(3, status());
        WfcDBSetting.putInt(mApp, "IN_PROGRESS", 0, 2);
        TestPhone.idle();
        assertEquals(0, status());

        startAs("TLS");
        // Telus uses table 7 instead, leaves table 2 at 0 and reports status 2 while the setting
        // stays on.
        request(2);
        assertEquals(2, WfcDBSetting.getInt(mApp, "IN_PROGRESS", 0, 7));
        assertEquals(0, WfcDBSetting.getInt(mApp, "IN_PROGRESS", 0, 2));
        assertTrue(wfcOn());
        assertEquals(2, status());
    }

    @Test
    public void unsupportedOperatorOrOtherValueChangesNothing() {
        startAs("XYZ");
        // An unknown build operator is stored as operator 1. Its request is ignored apart from
        // resetting the switch, and the status is 2.
        assertEquals(1, WfcDBSetting.getWfcOperatorFromDB(mApp));
        request(1);
        assertFalse(wfcOn());
        assertEquals(0, WfcDBSetting.getInt(mApp, "WFC_SWITCH", -1, 1));
        assertEquals(2, status());

        startAs("TMO");
        // Any value other than 1 or 2 is consumed without changing the setting.
        request(3);
        assertTrue(wfcOn());
        assertEquals(0, WfcDBSetting.getInt(mApp, "WFC_SWITCH", -1, 1));
    }

    /** WFC_SHOW_DIALOG code of an "on" request from the SIM's operator, 0 when it turned on. */
    private int canadaOn(String simNumeric, String simName) {
        prop("gsm.sim.operator.numeric", simNumeric);
        prop("gsm.sim.operator.alpha", simName);
        WfcDBSetting.putInt(mApp, "WFC_SHOW_DIALOG", 0, 4);
        setWfc(false);
        request(1);
        int code = WfcDBSetting.getInt(mApp, "WFC_SHOW_DIALOG", -1, 4);
        assertEquals(code == 0, wfcOn());
        return code;
    }

    private void setWifi(boolean connected) {
        // The detailed state is left null, since only the connected or disconnected state matters
        // here.
        shadowOf(mApp.getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
                        ConnectivityManager.TYPE_WIFI, 0, true, connected
                                ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void canadaRecordsDialogCodesOrTurnsOn() {
        startAs("BELL");
        setWifi(false);
        assertEquals(2, canadaOn("302610", "Bell"));
        // Mobile data stays enabled for the rest of the test. After this, only Wi-Fi and GPS
        // change the result.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setDataEnabled(true);
        assertEquals(0, canadaOn("302610", "Virgin"));

        // Videotron returns 6, the info dialog, until WFC_READ_WFC_INFO is set. After that, it and
        // Rogers return 3 while Wi-Fi is down, and 0 once Wi-Fi is connected.
        assertEquals(6, canadaOn("302500", "Videotron"));
        WfcDBSetting.putBoolean(mApp, "WFC_READ_WFC_INFO", true, 4);
        assertEquals(3, canadaOn("302500", "Videotron"));
        assertEquals(3, canadaOn("302720", "Rogers"));
        setWifi(true);
        assertEquals(0, canadaOn("302500", "Videotron"));
        assertEquals(0, canadaOn("302720", "Rogers"));

        setWifi(false);
        shadowOf(mApp.getSystemService(LocationManager.class))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With Wi-Fi off and GPS off, a WIND SIM returns 1, the location dialog.
        assertEquals(1, canadaOn("302490", "WIND"));

        setWfc(true);
        // An off request turns the setting off.
        request(2);
        assertFalse(wfcOn());
    }

    @Test
    public void sprChecksRunInOrderBeforeTheChange() {
        startAs("SPR");
        setWfc(false);
        // TTY, location off and a verified first-use address are set together. The requests below
        // then show which check stops an on request first.
        Settings.Secure.putInt(mResolver, "preferred_tty_mode", 1);
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        Settings.System.putInt(mResolver, "def_vowifi_first_use_address_verified", 1);

        // With TTY on, callingplus 1 warns with a toast, while callingplus 2 opens a "TTY is on"
        // dialog.
        prop("persist.product.lge.ims.callingplus", "1");
        request(1);
        assertEquals(mApp.getString(R.string.calling_plus_tty_on),
                ShadowToast.getTextOfLatestToast());
        prop("persist.product.lge.ims.callingplus", "2");
        request(1);
        assertEquals("TTY is on", lastDialogTitle());

        Settings.Secure.putInt(mResolver, "preferred_tty_mode", 0);
        request(1);
        // Once TTY is off, location being off raises a dialog. That dialog is kept and clicked at
        // the end.
        AlertDialog location = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location services off", lastDialogTitle());

        prop("persist.product.lge.ims.callingplus", "1");
        // With callingplus 1 during an IMS call, the quick start activity opens. With callingplus
        // 0, a "Not available during a call" toast appears, the setting stays off and no
        // ENABLE_COMPLETED is sent.
        putGlobal("ims_call_state", 1);
        request(1);
        Intent quickStart = shadowOf(mApp).getNextStartedActivity();
        assertEquals("com.lge.sprintnativewfc.smf.WiFiCallingSMFSettingActivity",
                quickStart.getComponent().getClassName());

        prop("persist.product.lge.ims.callingplus", "0");
        request(1);
        assertEquals("Not available during a call", ShadowToast.getTextOfLatestToast());
        assertFalse(wfcOn());
        assertNull(lastBroadcast("com.lge.sprintnativewfc.settings.WFC_ENABLE_COMPLETED"));

        putGlobal("ims_call_state", 0);
        // After the call ends, the request turns the setting on and broadcasts ENABLE_COMPLETED
        // with enabled true.
        request(1);
        assertTrue(wfcOn());
        assertTrue(lastBroadcast("com.lge.sprintnativewfc.settings.WFC_ENABLE_COMPLETED")
                .getBooleanExtra("enabled", false));
        assertEquals(1, status());

        // The location dialog left open turns Wi-Fi calling on, then location.
        setWfc(false);
        // The kept location dialog still acts after the setting was turned off again. It turns
        // Wi-Fi calling on, sets high-accuracy location and confirms with a toast.
        location.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.idle();
        assertTrue(wfcOn());
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(mResolver, Settings.Secure.LOCATION_MODE, -1));
        assertEquals("Location services turned on", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sprFirstUseOpensQuickStartAndCallingPlusUsesItsOwnSetting() {
        startAs("SPR");
        setWfc(false);
        // Without a verified first-use address, the quick start activity opens and the setting
        // stays off.
        request(1);
        assertEquals("com.lge.sprintnativewfc.smf.WiFiCallingSMFSettingActivity",
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        assertFalse(wfcOn());

        // With callingplus 1, a shown quick start and a verified address, the request sets
        // def_calling_plus_enabled and broadcasts CALLING_PLUS_CHANGED. The Wi-Fi calling setting
        // stays off, yet the status reads 1.
        prop("persist.product.lge.ims.callingplus", "1");
        Settings.System.putInt(mResolver, "def_cp_displayed_calling_plus_quickstart", 1);
        Settings.System.putInt(mResolver, "def_vowifi_first_use_address_verified", 1);
        request(1);
        assertEquals(1, Settings.System.getInt(mResolver, "def_calling_plus_enabled", 0));
        assertTrue(lastBroadcast("com.lge.intent.action.CALLING_PLUS_CHANGED")
                .getBooleanExtra("enabled", false));
        assertFalse(wfcOn());
        assertEquals(1, status());
    }

    @Test
    public void attStatusIsDisabledWhileAnythingIsPendingAndWrittenOnlyOnChange() {
        startAs("ATT");
        // A one-element array lets the anonymous observer count writes while the captured variable
        // stays final.
        int[] writes = {0};
        // The observer watches only the WFC_SETTINGS_STATUS row. It runs on the main looper, so
        // putGlobal's idle delivers its changes.
        mResolver.registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI,
                "WFC_SETTINGS_STATUS"), false, new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        writes[0]++;
                    }
                });
        putGlobal("ims_call_state", 1);
        assertEquals(1, status());
        // A call without IWLAN registration leaves the status at 1 and causes no write, since the
        // value did not change.
        assertEquals(0, writes[0]);

        putGlobal("ims_call_state", 0);
        putGlobal("ims_reg_network_type", TelephonyManager.NETWORK_TYPE_IWLAN);
        // Once IMS is registered over IWLAN, a call gives status 3, and ending the call brings
        // back 1.
        putGlobal("ims_call_state", 1);
        assertEquals(3, status());
        putGlobal("ims_call_state", 0);
        assertEquals(1, status());

        // A pending SNT_STATUS in table 2 also gives 3. Turning the setting off gives 2 while it
        // is still pending, and clearing it gives 0.
        WfcDBSetting.putInt(mApp, "SNT_STATUS", 1, 2);
        TestPhone.idle();
        assertEquals(3, status());
        setWfc(false);
        assertEquals(2, status());
        WfcDBSetting.putInt(mApp, "SNT_STATUS", 0, 2);
        TestPhone.idle();
        assertEquals(0, status());

        PersistableBundle config = mApp.getSystemService(CarrierConfigManager.class).getConfig();
        // When the carrier config requires VoLTE provisioning and the SIM reports LOADED, the
        // status becomes 2.
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_VOLTE_PROVISIONING_REQUIRED_BOOL, true);
        shadowOf(mApp.getSystemService(CarrierConfigManager.class))
                .setConfigForSubId(SubscriptionManager.getDefaultSubscriptionId(), config);
        mApp.sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        TestPhone.idle();
        assertEquals(2, status());
    }

    @Test
    public void callsDisableTheSwitchPerOperator() {
        startAs("TMO");
        // For T-Mobile, a ringing call gives status 3 and an idle phone gives 1.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        TestPhone.idle();
        assertEquals(3, status());
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        TestPhone.idle();
        assertEquals(1, status());

        startAs("SPR");
        putGlobal("ims_call_state", 1);
        assertEquals(3, status());

        startAs("BELL");
        // ims_call_state is still 1 from the Sprint step, yet Bell reports 1. For Bell, only IWLAN
        // registration gives 3.
        assertEquals(1, status());
        putGlobal("ims_reg_network_type", TelephonyManager.NETWORK_TYPE_IWLAN);
        assertEquals(3, status());
        putGlobal("ims_reg_network_type", TelephonyManager.NETWORK_TYPE_LTE);
        assertEquals(1, status());
    }
}
