/*
 * One test a job of att/ (JOBS.md A1-A12), each started from its trigger.
 */
package com.lge.wfcservice.att;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static com.lge.wfcservice.att.AttPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.telephony.CarrierConfigManager;
import android.telephony.PreciseCallState;
import android.telephony.TelephonyManager;

import com.lge.wfcservice.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AttJobsTest {
    /**
     * The a1 test checks for a receiver of this action both while the service runs and after it is
     * destroyed.
     */
    private static final Intent ENABLE_REQUEST = new Intent("com.lge.wfcservice.action.WFC_ENABLE_REQUEST");

    /**
     * Keys left nonzero before the start (IN_PROGRESS 2, SNT_STATUS 1, WFC_ENT_STATUS 3) must read
     * 0 afterwards. destroy must then cancel every alarm, unregister the receiver and unbind the
     * single connection, so start and teardown are checked as a pair.
     */
    @Test
    public void a1_startResetsKeysRegistersBindsAndSetsDailyAlarm() throws Exception {
        Intent started = boot(true);
        put("IN_PROGRESS", 2);
        put("SNT_STATUS", 1);
        put("WFC_ENT_STATUS", 3);
        ServiceController<WfcServiceGlobal> service = start(started, new Connectivity());

        assertEquals(List.of(0, 0, 0, 0), List.of(get("IN_PROGRESS"), get("SNT_STATUS"),
                get("WFC_ENT_STATUS"), get("WFC_OFF_BY_USER")));
        assertTrue(shadowOf(app()).hasReceiverForIntent(ENABLE_REQUEST));
        assertEquals(1, shadowOf(app()).getBoundServiceConnections().size());
        ShadowAlarmManager alarms = shadowOf(app().getSystemService(AlarmManager.class));
        assertEquals("com.lge.wfcservice.action.WFC_DAILY_TIMER",
                shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getAction());

        service.destroy();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertFalse(shadowOf(app()).hasReceiverForIntent(ENABLE_REQUEST));
        assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
    }

    /**
     * Writing IN_PROGRESS 1 is the trigger. It must produce exactly one activate call and leave
     * WFC_ACTIVATION at 2, the SIM's IMSI stored, notification 1001 titled as activated, and
     * IN_PROGRESS back at 0.
     */
    @Test
    public void a2_turnOnActivatesThroughTheConnectivityApp() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        put("IN_PROGRESS", 1);

        assertEquals(List.of("activate"), connectivity.calls);
        assertTrue(wfcOn());
        assertEquals(2, get("WFC_ACTIVATION"));
        assertEquals(IMSI, getString("DEVICE_IMSI"));
        assertEquals("Wi-Fi Calling is activated", notificationTitle(1001));
        assertTrue(enableCompleteState());
        assertEquals(0, get("IN_PROGRESS"));
    }

    /**
     * IN_PROGRESS 2 must make exactly one disable call, record WFC_OFF_BY_USER 1, turn Wi-Fi
     * calling off and return IN_PROGRESS to 0.
     */
    @Test
    public void a3_turnOffDisablesThroughTheConnectivityApp() throws Exception {
        Connectivity connectivity = startWithConnectivity(true);
        put("IN_PROGRESS", 2);

        assertEquals(List.of("disable"), connectivity.calls);
        assertEquals(1, get("WFC_OFF_BY_USER"));
        assertFalse(wfcOn());
        assertFalse(enableCompleteState());
        assertEquals(0, get("IN_PROGRESS"));
    }

    /**
     * A WFC_RESULT of 4 on its own, with no IN_PROGRESS write, must turn Wi-Fi calling off and
     * post the failure title under the same notification id, 1001.
     */
    @Test
    public void a4_failedActivationResultNotifiesAndTurnsOff() throws Exception {
        startWithConnectivity(true);
        put("WFC_RESULT", 4);

        assertEquals("Wi-Fi Calling activation failed", notificationTitle(1001));
        assertFalse(wfcOn());
        assertFalse(enableCompleteState());
    }

    /**
     * Two SIM LOADED broadcasts must yield exactly one background entitlement call. The run then
     * leaves WFC_RESULT at 5, which convertReasonToString names NO_CHANGE, and WFC_ENT_STATUS at
     * 0.
     */
    @Test
    public void a5_bootEntitlementRunsOnceSimAndConnectivityAreReady() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        send(simState("LOADED"));
        send(simState("LOADED"));

        assertEquals(List.of("background 2/0"), connectivity.calls);
        assertEquals(5, get("WFC_RESULT"));
        assertEquals(0, get("WFC_ENT_STATUS"));
    }

    /**
     * With activation at 2, the address-update broadcast must cause exactly one address call and
     * end with WFC_RESULT 5 and WFC_ENT_STATUS 0, the same as a5.
     */
    @Test
    public void a6_addressUpdateGoesToTheConnectivityApp() throws Exception {
        Connectivity connectivity = startWithConnectivity(true);
        put("WFC_ACTIVATION", 2);
        send(new Intent("com.lge.wfcsettings.action.WFC_UPDATE_ADDRESS"));

        assertEquals(List.of("address"), connectivity.calls);
        assertEquals(5, get("WFC_RESULT"));
        assertEquals(0, get("WFC_ENT_STATUS"));
    }

    /**
     * A stored IMSI that differs from the SIM's makes LOADED count as a SIM swap. The stored IMSI
     * is replaced by the current one, activation drops to 0, AID is cleared to "", and Wi-Fi
     * calling turns off.
     */
    @Test
    public void a7_simSwapResetsActivationAndCleansUp() throws Exception {
        startWithConnectivity(true);
        put("WFC_ACTIVATION", 2);
        put("DEVICE_IMSI", "310410999999999");
        put("AID", "aid");
        send(simState("LOADED"));

        assertEquals(IMSI, getString("DEVICE_IMSI"));
        assertEquals(0, get("WFC_ACTIVATION"));
        assertEquals("", getString("AID"));
        assertFalse(wfcOn());
    }

    /**
     * Provisioning becomes required before the config-change broadcast, so the turn-on that
     * follows must stop with LAST_ERROR 107 and IN_PROGRESS reset to 0. This shows that
     * eligibility comes from the latest carrier config.
     */
    @Test
    public void a8_carrierConfigChangeDecidesEligibility() throws Exception {
        startWithConnectivity(false);
        setProvisioningRequired(true);
        send(new Intent(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED));
        put("IN_PROGRESS", 1);

        assertEquals(107, get("LAST_ERROR"));
        assertEquals(0, get("IN_PROGRESS"));
    }

    /**
     * The URL extra must be stored in TESTSERVER_URL with TESTSERVER_USE set to 1;
     * CommonConfig.setURLSES_TLS writes these same two keys.
     */
    @Test
    public void a9_testServerUrlIsStored() throws Exception {
        startWithConnectivity(true);
        send(new Intent("com.lge.wfcservice.action.UPDATE_SERVER_URL").putExtra("url", "https://test.example/ses"));

        assertEquals(1, get("TESTSERVER_USE"));
        assertEquals("https://test.example/ses", getString("TESTSERVER_URL"));
    }

    /**
     * Wi-Fi is connected before the start so that the drop can qualify. The drop is a precise call
     * state with disconnect cause 18, delivered to the listener the service registered. One offer
     * must be counted, and sending the content intent of notification 1002 must open the settings
     * activity and leave Wi-Fi calling on.
     */
    @Test
    public void a10_callDropOnPoorCoverageOffersWifiCalling() throws Exception {
        Intent started = boot(false);
        wifiConnected();
        start(started, new Connectivity());
        shadowOf(app().getSystemService(TelephonyManager.class)).getListener()
                .onPreciseCallStateChanged(new PreciseCallState(0, 0, 0, 18, 0));

        assertEquals(1, get("WFC_ON_NOTI_COUNT"));
        notification(1002).contentIntent.send();
        TestPhone.idle();
        assertEquals("com.lge.wfcsettings.Settings",
                shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(wfcOn());
    }

    /**
     * The reply to the query must echo the token "t1" and carry configured and eligible as
     * booleans.
     */
    @Test
    public void a11_versionQueryIsAnswered() throws Exception {
        startWithConnectivity(true);
        send(versionQuery());

        Intent reply = lastBroadcast("com.example.REPLY");
        assertEquals("t1", reply.getStringExtra("token"));
        assertTrue(reply.getBooleanExtra("configured", false));
        assertTrue(reply.getBooleanExtra("eligible", false));
    }

    /**
     * A turn-on while SNT_STATUS is 1 must report configured "true" and launchReason "Complete" to
     * the requester and then clear SNT_STATUS to 0. Unlike in a11, these extras are strings.
     */
    @Test
    public void a12_resultIsReportedToTheRequester() throws Exception {
        startWithConnectivity(false);
        send(versionQuery());
        put("SNT_STATUS", 1);
        put("IN_PROGRESS", 1);

        Intent reply = lastBroadcast("com.example.REPLY");
        assertEquals("true", reply.getStringExtra("configured"));
        assertEquals("Complete", reply.getStringExtra("launchReason"));
        assertEquals(0, get("SNT_STATUS"));
    }

    /**
     * When the checking timer fires while provisioning is still pending, the requester is told
     * inProgress "true". The later WFC_RESULT 2 must still reach it as configured "true".
     */
    @Test
    public void a12_requesterToldInProgressAtTheTimerGetsTheFinalResult() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        send(versionQuery());
        put("SNT_STATUS", 1);
        connectivity.setProvisioningPending(true);
        send(new Intent("com.lge.wfcservice.action.WFC_SNT_CHECKING_TIMER"));
        assertEquals("true", lastBroadcast("com.example.REPLY").getStringExtra("inProgress"));

        connectivity.setProvisioningPending(false);
        put("WFC_RESULT", 2);
        assertEquals("true", lastBroadcast("com.example.REPLY").getStringExtra("configured"));
    }

    /**
     * With the connectivity double muted, WFC_RESULT 3 moves SNT_STATUS to 2. A later WFC_RESULT 6
     * (ERROR in convertReasonToString), with LAST_ERROR 106, must be reported as launchReason
     * "Error" with the code and its text joined, "106 Wifi Unavailable".
     */
    @Test
    public void a12_errorAfterInProgressIsReported() throws Exception {
        Connectivity connectivity = startWithConnectivity(false);
        send(versionQuery());
        put("SNT_STATUS", 1);
        connectivity.mute = true;
        put("IN_PROGRESS", 1);
        put("WFC_RESULT", 3);
        assertEquals(2, get("SNT_STATUS"));

        put("LAST_ERROR", 106);
        put("WFC_RESULT", 6);
        Intent reply = lastBroadcast("com.example.REPLY");
        assertEquals("Error", reply.getStringExtra("launchReason"));
        assertEquals("106 Wifi Unavailable", reply.getStringExtra("error"));
    }
}
