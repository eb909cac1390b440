/*
 * The rules, branches and error paths the att/ jobs rest on.
 */
package com.lge.wfcservice.att;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static com.lge.wfcservice.att.AttPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.CellSignalStrengthTdscdma;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/**
 * Each test boots through AttPhone, drives the app by writing settings keys, sending broadcasts
 * and pressing dialog buttons, and checks what was recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class AttRulesTest {
    /**
     * Integer.MAX_VALUE is the platform's value for an unavailable signal field, so readings built
     * with it count as absent.
     */
    private static final int NONE = Integer.MAX_VALUE;

    /**
     * Returns the most recently shown dialog, or null when none was shown, as the retry test
     * asserts.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage() {
        return String.valueOf(shadowOf(dialog()).getMessage());
    }

    /**
     * A button click posts its work, so the looper is idled before assertions.
     */
    private static void click(int button) {
        dialog().getButton(button).performClick();
        TestPhone.idle();
    }

    @Test
    public void turnOnStopsAtSimAndBusyChecks() throws Exception {
        // Each case below asks for turn-on by writing IN_PROGRESS=1.
        Connectivity connectivity = startWithConnectivity(false);
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        // With the SIM absent, turn-on records LAST_ERROR 104 and shows the "No SIM card" toast.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        put("IN_PROGRESS", 1);
        assertEquals(104, get("LAST_ERROR"));
        assertEquals("No SIM card", ShadowToast.getTextOfLatestToast());

        // A ready SIM with no subscriber id gives 103 and the not-ready toast.
        shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
        shadowOf(tm).setSubscriberId(null);
        put("IN_PROGRESS", 1);
        assertEquals(103, get("LAST_ERROR"));
        assertEquals("SIM card is not ready", ShadowToast.getTextOfLatestToast());

        shadowOf(tm).setSubscriberId(IMSI);
        // Muted, the first activation never finishes, so the second request hits the busy check: a
        // single "activate" is logged, the wait toast shows and IN_PROGRESS returns to 0.
        connectivity.mute = true;
        put("IN_PROGRESS", 1);
        put("IN_PROGRESS", 1);
        assertEquals(List.of("activate"), connectivity.calls);
        assertEquals("Wi-Fi Calling setup is in progress. Please wait.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, get("IN_PROGRESS"));
    }

    @Test
    public void wifiOffDialogRemembersChoiceAndTurnsWifiOn() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        WifiManager wifi = app().getSystemService(WifiManager.class);
        // With Wi-Fi off, turn-on stops at a dialog before any connectivity call.
        wifi.setWifiEnabled(false);
        put("IN_PROGRESS", 1);

        assertEquals("Wi-Fi is off", shadowOf(dialog()).getTitle().toString());
        ((CheckBox) dialog().findViewById(R.id.remind_me)).performClick();
        // Ticking the checkbox stores WIFI_OFF_CHECKBOX=1 at once, while the dialog is still open.
        assertEquals(1, get("WIFI_OFF_CHECKBOX"));
        assertTrue(connectivity.calls.isEmpty());

        // In this dialog the negative button turns Wi-Fi on and continues: activation runs and the
        // setting ends up on.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(wifi.isWifiEnabled());
        assertEquals(List.of("activate"), connectivity.calls);
        assertTrue(wfcOn());
    }

    @Test
    public void connectivityErrorsShowTheirDialogs() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        // setError comes from WfcConnectivityService, and the next activation fails with that
        // code.
        connectivity.setError(106);
        put("IN_PROGRESS", 1);
        assertEquals("Wi-Fi Calling is not available right now.", dialogMessage());
        // The positive button on the 106 dialog retries, which logs a second "activate", and the
        // setting ends up on.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(List.of("activate", "activate"), connectivity.calls);
        assertTrue(wfcOn());

        // 1046 and 102 each show their own message; after both, Wi-Fi calling is off.
        connectivity.setError(1046);
        put("IN_PROGRESS", 1);
        assertEquals("The service name is not valid. Wi-Fi Calling cannot be turned on.", dialogMessage());
        connectivity.setError(102);
        put("IN_PROGRESS", 1);
        assertEquals("Network error. Try again later.", dialogMessage());
        assertFalse(wfcOn());
    }

    @Test
    public void withoutTheConnectivityServiceTurnOnReports108() throws Exception {
        // No bind target is registered, so the service runs without the connectivity app.
        start(boot(false), null);
        put("IN_PROGRESS", 1);

        // The failure shows up in four places: LAST_ERROR 108, WFC_RESULT 6, an enable-complete
        // broadcast with state false, and IN_PROGRESS cleared.
        assertEquals(108, get("LAST_ERROR"));
        assertEquals(6, get("WFC_RESULT"));
        assertFalse(enableCompleteState());
        assertEquals(0, get("IN_PROGRESS"));
    }

    @Test
    public void resultCodesDriveProgressAndDisable() throws Exception {
        Connectivity connectivity = startWithConnectivity(true);
        // WFC_RESULT 3 posts notification 1001 with the activating title.
        put("WFC_RESULT", 3);
        assertEquals("Activating Wi-Fi Calling…", notificationTitle(1001));

        // Result 8 opens a progress dialog and result 7 closes it; the dialog is held so the test
        // can check that it closed.
        put("WFC_RESULT", 8);
        AlertDialog progress = dialog();
        assertTrue(progress.isShowing());
        put("WFC_RESULT", 7);
        assertFalse(progress.isShowing());

        // Result 9 calls disable and switches the setting off.
        put("WFC_RESULT", 9);
        assertEquals(List.of("disable"), connectivity.calls);
        assertFalse(wfcOn());
    }

    @Test
    public void backgroundChecksFollowDailyTimerUserChoiceAndAidExpiry() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        Intent daily = new Intent("com.lge.wfcservice.action.WFC_DAILY_TIMER");
        // Two daily-timer broadcasts lead to a single background check with cause 2 and action 0.
        send(daily);
        send(daily);
        assertEquals(List.of("background 2/0"), connectivity.calls);

        // Once WFC_OFF_BY_USER is 1, further daily timers start nothing, so the call count stays
        // at 1.
        put("WFC_OFF_BY_USER", 1);
        send(daily);
        send(daily);
        assertEquals(1, connectivity.calls.size());

        setWfc(true);
        // Leaving airplane mode starts a check only when AID_EXP is in the past: the 2099 date
        // starts nothing, and the 2000 date gives "background 11/2".
        Intent airplaneOff = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false);
        put("AID_EXP", "2099-01-01T00:00:00Z");
        send(airplaneOff);
        assertEquals(1, connectivity.calls.size());
        put("AID_EXP", "2000-01-01T00:00:00Z");
        send(airplaneOff);
        assertEquals("background 11/2", connectivity.calls.get(1));
    }

    @Test
    public void backgroundNetworkErrorRetriesOnceAfterFiveMinutes() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        // Drains the alarm set during start, so the next alarm read is the retry.
        alarms.getNextScheduledAlarm();
        // The background check that SIM LOADED starts fails with 102.
        connectivity.setError(102);
        send(simState("LOADED"));

        // A failed background check shows no dialog and sets a retry alarm instead; 300000 ms is
        // five minutes after the current elapsed time.
        assertNull(dialog());
        ShadowAlarmManager.ScheduledAlarm retry = alarms.getNextScheduledAlarm();
        assertEquals("com.lge.wfcservice.action.WFC_BGRD_ENT_RETRY_TIMER",
                shadowOf(retry.operation).getSavedIntent().getAction());
        assertEquals(300000L, retry.triggerAtTime - SystemClock.elapsedRealtime());

        // Muted, the retried check stays pending, and WFC_ENT_STATUS reads 3 while it does.
        connectivity.mute = true;
        retry.operation.send();
        TestPhone.idle();
        assertEquals(2, connectivity.calls.size());
        assertEquals(3, get("WFC_ENT_STATUS"));
        // A second 102 failure, reported through LAST_ERROR and WFC_RESULT 6, leaves no alarm, so
        // only one retry is made.
        put("LAST_ERROR", 102);
        put("WFC_RESULT", 6);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void eligibilityRegainedStartsTheBootCheck() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        // While provisioning is required, neither an IMS config change nor SIM LOADED starts a
        // check.
        setProvisioningRequired(true);
        send(new Intent("com.android.intent.action.IMS_CONFIG_CHANGED"));
        send(simState("LOADED"));
        assertTrue(connectivity.calls.isEmpty());

        // Clearing the requirement and sending IMS_CONFIG_CHANGED again starts the check with
        // cause 2 and action 0.
        setProvisioningRequired(false);
        send(new Intent("com.android.intent.action.IMS_CONFIG_CHANGED"));
        assertEquals(List.of("background 2/0"), connectivity.calls);
    }

    @Test
    public void addressUpdateBeforeActivationActivates() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        // Opening the address activity before activation leads to an activation call rather than
        // an address call, and the setting turns on.
        Robolectric.buildActivity(UpdateAddressActivity.class).create();
        TestPhone.idle();

        assertEquals(List.of("activate"), connectivity.calls);
        assertTrue(wfcOn());
    }

    @Test
    public void poorCoverageOffersFollowSignalRulesAndStopAfterThree() throws Exception {
        // Wi-Fi is made connected between boot and start, because wifiConnected sends no
        // broadcast.
        Intent started = boot(false);
        wifiConnected();
        start(started, new Connectivity());
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        // This is the listener the service registered with TelephonyManager.
        PhoneStateListener listener = shadowOf(tm).getListener();

        // While a GSM reading of -90 is present, LTE -110 and -118 offer nothing and the count
        // stays -1 (unset); with GSM absent, -110 and -118 still offer nothing, and -120 brings
        // the count to 1.
        listener.onSignalStrengthsChanged(signal(-90, -110));
        listener.onSignalStrengthsChanged(signal(-90, -118));
        assertEquals(-1, get("WFC_ON_NOTI_COUNT"));
        listener.onSignalStrengthsChanged(signal(NONE, -110));
        listener.onSignalStrengthsChanged(signal(NONE, -118));
        listener.onSignalStrengthsChanged(signal(NONE, -120));
        assertEquals(1, get("WFC_ON_NOTI_COUNT"));

        // During an off-hook call on GSM, six alternating readings of -100 and -105 raise the
        // count to no more than 3.
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(tm).setVoiceNetworkType(TelephonyManager.NETWORK_TYPE_GSM);
        for (int i = 0; i < 3; i++) {
            listener.onSignalStrengthsChanged(signal(-100, -130));
            listener.onSignalStrengthsChanged(signal(-105, -130));
        }
        assertEquals(3, get("WFC_ON_NOTI_COUNT"));
    }

    /**
     * Only GSM RSSI and LTE RSRP are set; the other fields are NONE, and the other technologies
     * keep their defaults.
     */
    private static SignalStrength signal(int gsmRssi, int lteRsrp) {
        return new SignalStrength(new CellSignalStrengthCdma(), new CellSignalStrengthGsm(gsmRssi, NONE, NONE),
                new CellSignalStrengthWcdma(), new CellSignalStrengthTdscdma(),
                new CellSignalStrengthLte(NONE, lteRsrp, NONE, NONE, NONE, NONE), new CellSignalStrengthNr());
    }

    @Test
    public void versionQueryAfterServiceStopGetsTheIneligibleReply() throws Exception {
        // The service is destroyed before the query arrives.
        start(boot(true), new Connectivity()).destroy();
        send(versionQuery());

        // A reply still goes out after the service has stopped, with configured and eligible both
        // false and no SNT_TOKEN stored.
        Intent reply = lastBroadcast("com.example.REPLY");
        assertFalse(reply.getBooleanExtra("configured", true));
        assertFalse(reply.getBooleanExtra("eligible", true));
        assertNull(getString("SNT_TOKEN"));
    }

    @Test
    public void requesterGetsErrorCancelAndHomeReports() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        // SNT_STATUS is set to 1 before each case below, and each case ends with a report
        // broadcast to com.example.REPLY.
        send(versionQuery());
        put("SNT_STATUS", 1);
        connectivity.setError(106);
        // An activation error of 106 is reported as launchReason "Error" with the error "106 Wifi
        // Unavailable".
        put("IN_PROGRESS", 1);
        Intent reply = lastBroadcast("com.example.REPLY");
        assertEquals("Error", reply.getStringExtra("launchReason"));
        assertEquals("106 Wifi Unavailable", reply.getStringExtra("error"));

        put("SNT_STATUS", 1);
        app().getSystemService(WifiManager.class).setWifiEnabled(false);
        put("IN_PROGRESS", 1);
        // SNT_STATUS stays 1 while the Wi-Fi-off dialog is open; cancelling the dialog reports
        // "Cancel|backButton".
        assertEquals(1, get("SNT_STATUS"));
        dialog().cancel();
        TestPhone.idle();
        assertEquals("Cancel|backButton", lastBroadcast("com.example.REPLY").getStringExtra("launchReason"));

        put("SNT_STATUS", 1);
        // A settings-destroyed broadcast with state "home" reports "Cancel|homeButton" and clears
        // SNT_STATUS to 0.
        send(new Intent("com.lge.wfcsettings.action.WFC_SETTING_DESTROYED").putExtra("state", "home"));
        assertEquals("Cancel|homeButton", lastBroadcast("com.example.REPLY").getStringExtra("launchReason"));
        assertEquals(0, get("SNT_STATUS"));
    }
}
