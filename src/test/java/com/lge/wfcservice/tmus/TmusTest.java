/*
 * tmus/ jobs (T1..T8 of JOBS.md): one test per job from its own trigger, then the rules,
 * branches and error paths the jobs rest on.
 */
package com.lge.wfcservice.tmus;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static com.lge.wfcservice.tmus.TmusPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.AvailableRatInfo;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

/**
 * Every test builds the phone first and then starts the service with an operator code, except the
 * dialog tests, which build IPDialog directly.
 */
@RunWith(RobolectricTestRunner.class)
public class TmusTest {
    /**
     * Holds the started service so tearDown can destroy it even when an assertion fails, which
     * keeps its receivers from carrying over into the next test.
     */
    private ServiceController<IPService_tmus> mService;

    @After
    public void tearDown() {
        if (mService != null) mService.destroy();
    }

    @Test
    public void t1StartReadsPolicyAndRegistersReceiversDestroyCleansUp() throws Exception {
        // Wi-Fi is already connected before start, so starting alone puts registration in progress
        // with IN_PROGRESS 1.
        phone(true);
        mService = start("TMO");
        // Wi-Fi is ON in xml/ims_policy: the connected Wi-Fi starts registration
        assertEquals("Turning on Wi-Fi Calling…", summary());
        assertEquals(1, inProgress());
        assertTrue(shadowOf(app()).hasReceiverForIntent(new Intent(REG)));

        // Destroyed here and mService set to null, so tearDown does not destroy the service a
        // second time.
        mService.destroy();
        mService = null;
        idle();
        assertFalse(shadowOf(app()).hasReceiverForIntent(new Intent(REG)));
        assertEquals("Wi-Fi Calling is off", summary());
        assertEquals(0, inProgress());
    }

    @Test
    public void t2SwitchAndModeDriveRegistrationRadioAndSwitchBroadcast() throws Exception {
        phone(true);
        mService = start("TMO");
        // Switching off sends the switch broadcast with false and shows "Turning off". It also
        // asks for the mobile radio to be on, and the summary reaches "off" within the next 5
        // seconds of looper time.
        setting(Settings.Global.WFC_IMS_ENABLED, 0);
        assertFalse(lastBroadcast("IMS_WFC_SWITCH").getBooleanExtra("IMS_WFC_SWITCH_STATUS", true));
        assertEquals("Turning off Wi-Fi Calling…", summary());
        assertEquals(Boolean.TRUE, sRadioPower);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals("Wi-Fi Calling is off", summary());

        setting(Settings.Global.WFC_IMS_ENABLED, 1);
        assertTrue(lastBroadcast("IMS_WFC_SWITCH").getBooleanExtra("IMS_WFC_SWITCH_STATUS", false));
        assertEquals("Turning on Wi-Fi Calling…", summary());

        // Wi-Fi only: the mobile radio goes off
        setting(Settings.Global.WFC_IMS_MODE, 0);
        assertEquals(Boolean.FALSE, sRadioPower);
    }

    @Test
    public void t3RegistrationEventsSetStatusBroadcastAndErrorText() throws Exception {
        phone(true);
        mService = start("TMO");
        // REGISTERED is published as a sticky broadcast with status true and type 1.
        ims("REGISTERED", null);
        assertEquals("Wi-Fi Calling is on", summary());
        Intent reg = sticky("com.lge.wfc.action.WFC_REGISTRATION");
        assertTrue(reg.getBooleanExtra("IMS_REG_STATUS", false));
        assertEquals(1, reg.getIntExtra("IMS_REG_TYPE", 0));

        // Reason 403 gives the REG90 error text and the tap-for-details summary, and the sticky
        // registration status turns false.
        ims("REG_FAILED", "403");
        assertEquals("Error: REG90 Wi-Fi Calling is not allowed in this country.", error());
        assertEquals("Wi-Fi Calling error. Tap for details.", summary());
        assertFalse(registered());
    }

    @Test
    public void t4WifiEventsChangeState() throws Exception {
        phone(true);
        mService = start("TMO");
        // Wi-Fi is reported as off three ways: WifiManager disabled, a disconnected network at
        // -127, and the state-changed broadcast. The summary is then "Wi-Fi is off".
        app().getSystemService(WifiManager.class).setWifiEnabled(false);
        wifi(false, -127);
        send(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        assertEquals("Wi-Fi is off", summary());

        app().getSystemService(WifiManager.class).setWifiEnabled(true);
        // Re-enabling and reconnecting starts registration again.
        wifi(true, -60);
        assertEquals("Turning on Wi-Fi Calling…", summary());
    }

    @Test
    public void t5EpdgFailureAndRatLoss() throws Exception {
        phone(true);
        mService = start("TMO");
        ims("REGISTERED", null);
        // The RAT-availability broadcast arrives during an off-hook call with the ims APN; the
        // test expects dialog type 2 and tone type 28.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        send(new Intent("com.lge.intent.action.ACTION_SMOOTHED_RAT_AVAILABILITY_INFO")
                .putExtra("apnTypes", new String[] {"ims"})
                .putExtra("rats", new AvailableRatInfo(1)));
        assertEquals(2, startedDialog());
        // Waits up to 100 × 50 ms, about 5 s of real time, for the first tone to be recorded.
        for (int i = 0; i < 100 && ShadowToneGenerator.getPlayedTones().isEmpty(); i++) {
            Thread.sleep(50); // the tone plays on a thread of its own
        }
        assertEquals(28, ShadowToneGenerator.getPlayedTones().get(0).type());

        // The IKEv2 authentication fail cause on the ims APN gives the ER081 error.
        send("android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED",
                "apnType", "ims", "failCause", "IWLAN_S2B_IKEV2_AUTH_FAILURE");
        assertEquals("Error: ER081 Unable to connect to the Wi-Fi Calling server.", error());
    }

    @Test
    public void epdgAndPlatformFailCausesGiveTheirErrors() throws Exception {
        phone(true);
        mService = start("TMO");
        String[][] cases = {{"IWLAN_S2B_PDN_CONN_REJ", "Error: ER082 "},
                {"IWLAN_S2B_DNS_RESOLUTION_TIMEOUT", "Error: ER041 "},
                {"INSUFFICIENT_RESOURCES", "Error: REG99 "}};
        for (String[] c : cases) {
            // Each case goes back to REGISTERING before its failure, so every fail cause is judged
            // from the same state; the assertion message names the cause and the text actually
            // stored.
            ims("REGISTERING", null);
            send("android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED",
                    "apnType", "ims", "failCause", c[0]);
            assertTrue(c[0] + ": " + error(), error().startsWith(c[1]));
        }
    }

    @Test
    public void t6EmergencyCallHidesWfcIconUntilCallEnds() throws Exception {
        phone(true);
        mService = start("TMO");
        ims("REGISTERED", null);
        // The call is off-hook, the outgoing number is 911, and then an INVITE over LTE is
        // processed. Only after all three is registration reported false; returning to
        // CALL_STATE_IDLE reports it true again.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
                .putExtra(Intent.EXTRA_PHONE_NUMBER, "911"));
        send("com.lge.ims.service.uc.processingINVITEMsg", "rat", "lte");
        assertFalse(registered());

        callState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(registered());
    }

    @Test
    public void t7RoamingSwitchesPreferenceToWifiAndBack() throws Exception {
        phone(true);
        mService = start("TMO");
        // Starting from mode 1, roaming in service changes the mode to 2 with a toast, and leaving
        // roaming puts it back to 1.
        setting(Settings.Global.WFC_IMS_MODE, 1);
        serviceState(ServiceState.STATE_IN_SERVICE, true);
        assertEquals(2, setting(Settings.Global.WFC_IMS_MODE));
        assertEquals("Wi-Fi Calling preference changed automatically.",
                ShadowToast.getTextOfLatestToast());

        serviceState(ServiceState.STATE_IN_SERVICE, false);
        assertEquals(1, setting(Settings.Global.WFC_IMS_MODE));
    }

    @Test
    public void t8DialogShowsItsTypeAndOpensWifiSettings() {
        // Built directly with dialog_type 6 and no service; button1 opens the Wi-Fi picker and
        // finishes the dialog.
        IPDialog dialog = Robolectric.buildActivity(IPDialog.class,
                new Intent(app(), IPDialog.class).putExtra("dialog_type", 6)).setup().get();
        assertEquals("The call ended because the Wi-Fi signal was lost.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(dialog).getNextStartedActivity();
        assertEquals("com.android.settings.wifi.WifiPickerActivity",
                settings.getComponent().getClassName());
        assertTrue(dialog.isFinishing());
    }

    // The rules, branches and error paths the jobs rest on

    @Test
    public void withoutImsStackSimErrorInMetroPcsText() throws Exception {
        // Without the IMS stack and with operator "MPCS", startup alone stores the ER05 text for
        // that operator.
        phone(false);
        mService = start("MPCS");
        assertEquals("Error: ER05 SIM card error. Please contact MetroPCS.", error());
    }

    @Test
    public void deregistrationAndFailureReasonsGiveTheirTexts() throws Exception {
        phone(true);
        mService = start("TMO");
        ims("REGISTERED", null);
        // The shutdown broadcast alone clears the registration status.
        send("com.movial.ACTION_SHUTDDOWN");
        assertFalse(registered());
        send("com.lge.ims.action.REGISTRATION_NOT_READY", "reason", "NO_USER_INFO");
        assertEquals("Error: ER05 SIM card error. Please contact T-Mobile.", error());
        ims("REG_FAILED", "500");
        assertEquals("Error: REG91 Wi-Fi Calling is not available for this line.", error());
        ims("REGISTERING", null);
        assertEquals("Turning on Wi-Fi Calling…", summary());
        // no text of its own: the default code's
        ims("REG_FAILED", "TRANSACTION_TIMEOUT");
        assertEquals("Error: REG99 Unable to connect. Please try again later.", error());
    }

    @Test
    public void lostWifiDuringWifiCallShowsTheDialogOfTheCase() throws Exception {
        phone(true);
        mService = start("TMO");
        // The call is both off-hook and marked in the ims_call_state setting, so losing
        // registration in each case counts as a drop during a call.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        setting("ims_call_state", 1);
        TelephonyManager tm = TelephonyManager.getDefault();
        // no LTE to hand over to (CD04), LTE that fails (CD05), Wi-Fi only (lost signal)
        int[][] cases = {{2, TelephonyManager.NETWORK_TYPE_UMTS, 10},
                {2, TelephonyManager.NETWORK_TYPE_LTE, 9}, {0, 0, 6}};
        for (int[] c : cases) {
            setting(Settings.Global.WFC_IMS_MODE, c[0]);
            shadowOf(tm).setNetworkType(c[1]);
            // Registering and then going IDLE in each round gives the case's dialog type, c[2], as
            // the next started activity.
            ims("REGISTERED", null);
            ims("IDLE", null);
            assertEquals(c[2], startedDialog());
        }
    }

    @Test
    public void phoneStatesGiveTheirWfcStates() throws Exception {
        phone(true);
        mService = start("TMO");
        // Mode 1 with home service, not roaming, gives the mobile-preferred summary.
        setting(Settings.Global.WFC_IMS_MODE, 1);
        serviceState(ServiceState.STATE_IN_SERVICE, false);
        assertEquals("Mobile network preferred", summary());

        // Wi-Fi only, Wi-Fi off, radio off, then airplane mode
        setting(Settings.Global.WFC_IMS_MODE, 0);
        // Wi-Fi is turned off and disconnected at -127, and the service state becomes power off,
        // before airplane mode is set and broadcast.
        app().getSystemService(WifiManager.class).setWifiEnabled(false);
        wifi(false, -127);
        serviceState(ServiceState.STATE_POWER_OFF, false);
        setting(Settings.Global.AIRPLANE_MODE_ON, 1);
        send(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        assertEquals("Airplane mode is on. Turn on Wi-Fi to use Wi-Fi Calling", summary());

        // no SIM: Wi-Fi coming back starts no registration
        send("android.intent.action.SIM_STATE_CHANGED", "ss", "ABSENT");
        app().getSystemService(WifiManager.class).setWifiEnabled(true);
        wifi(true, -60);
        assertEquals(0, inProgress());
    }

    @Test
    public void missingE911AddressAsksForLocationWhichTurnsWfcBackOn() throws Exception {
        // An empty providers list means location is off before the service starts, so the E911
        // failure has to ask for it.
        Settings.Secure.putString(app().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "");
        phone(true);
        mService = start("TMO");
        ims("REG_FAILED", "SUBSCRIBE_FORBIDDEN_TERMINATE");
        assertEquals("Turn on location to set your emergency address.",
                ShadowToast.getTextOfLatestToast());
        assertEquals("Error: REG09 Unable to connect. Please try again later.", error());

        // Wi-Fi calling is switched off and allowed 5 s of looper time to settle; allowing gps
        // afterwards turns WFC_IMS_ENABLED back to 1.
        setting(Settings.Global.WFC_IMS_ENABLED, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        Settings.Secure.putString(app().getContentResolver(),
                Settings.Secure.LOCATION_PROVIDERS_ALLOWED, "gps");
        idle();
        assertEquals(1, setting(Settings.Global.WFC_IMS_ENABLED));
    }

    @Test
    public void diagAppGetsStatesAndLowSignalIsBroadcast() throws Exception {
        // With the com.lge.diag package installed, CallSettingWFC is 2 right after start, and
        // CallSettingWFCPreference is 2 after 30 s of looper time.
        PackageInfo diag = new PackageInfo();
        diag.packageName = "com.lge.diag";
        shadowOf(app().getPackageManager()).installPackage(diag);
        phone(true);
        mService = start("TMO");
        assertEquals(2, Settings.System.getInt(app().getContentResolver(), "CallSettingWFC", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, Settings.System.getInt(app().getContentResolver(),
                "CallSettingWFCPreference", -1));

        // Wi-Fi on but not connected, mobile out of service: the periodic check tells, and
        // clears it when Wi-Fi is back, each time
        for (int round = 0; round < 2; round++) {
            wifi(false, -127);
            assertTrue(lowSignalBecomes(true));
            wifi(true, -60);
            assertTrue(lowSignalBecomes(false));
        }
    }

    /**
     * Polls up to 100 times, 100 ms apart, about 10 s of real time. Each pass sleeps so work
     * outside the main looper can post, then idles to run it. The !status default means a
     * broadcast without the extra never counts as a match.
     */
    private static boolean lowSignalBecomes(boolean status) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            idle();
            Intent low = sticky("IMS_LOWSIGNAL");
            if (low != null && low.getBooleanExtra("IMS_LOWSIGNAL_STATUS", !status) == status) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void dialogTypes() {
        // 2: closes itself after 10 s
        ActivityController<IPDialog> weak = Robolectric.buildActivity(IPDialog.class,
                new Intent().putExtra("dialog_type", 2)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(weak.get().isFinishing());

        // 3: the caller's title; a new type restarts the activity
        IPDialog titled = Robolectric.buildActivity(IPDialog.class, new Intent()
                .putExtra("dialog_type", 3).putExtra("dialog_title", "Title")).setup().get();
        TextView title = titled.findViewById(
                titled.getResources().getIdentifier("alertTitle", "id", "android"));
        assertEquals("Title", title.getText().toString());
        titled.onNewIntent(new Intent().putExtra("dialog_type", 3));
        assertFalse(titled.isFinishing());
        titled.onNewIntent(new Intent().putExtra("dialog_type", 7));
        assertTrue(titled.isFinishing());
        assertEquals(7, shadowOf(titled).getNextStartedActivity().getIntExtra("dialog_type", 0));

        // 4: T-Mobile's E911 text; on MetroPCS its own, and OK opens Wi-Fi settings
        IPDialog tmoE911 = Robolectric.buildActivity(IPDialog.class,
                new Intent().putExtra("dialog_type", 4)).setup().get();
        assertEquals(app().getString(com.lge.wfcservice.R.string.missing_e911_msg_tmo),
                ((TextView) tmoE911.findViewById(com.lge.wfcservice.R.id.topmsg)).getText()
                        .toString());
        // Overriding the build's target operator to "MPCS" changes the type-4 text, and OK then
        // opens WifiSettingsActivity instead of the Wi-Fi picker.
        ShadowSystemProperties.override("ro.vendor.lge.build.target_operator", "MPCS");
        IPDialog e911 = Robolectric.buildActivity(IPDialog.class,
                new Intent().putExtra("dialog_type", 4)).setup().get();
        assertEquals("Your emergency address is missing. Add it in Wi-Fi settings.",
                ((TextView) e911.findViewById(com.lge.wfcservice.R.id.topmsg)).getText()
                        .toString());
        e911.findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.android.settings.Settings$WifiSettingsActivity",
                shadowOf(e911).getNextStartedActivity().getComponent().getClassName());
    }
}
