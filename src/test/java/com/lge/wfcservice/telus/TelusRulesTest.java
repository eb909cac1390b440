/*
 * Drives the TLS Wi-Fi calling service under Robolectric and checks what the user would see. Each
 * test first calls TlsPhone.start. It then causes an event: a settings-switch flip through
 * request, an IMS registration or SIM broadcast, a Global setting write, or a connectivity
 * broadcast. Afterwards it reads the latest toast or dialog, notification 1001, the user-enabled
 * flag and values in database table 7. TlsPhone.calls lists the connectivity-service steps that
 * ran, in order, so an empty list shows a request was refused before any of them. The helpers
 * below call TestPhone.idle after each event they send, so the assertions see its effects.
 */
package com.lge.wfcservice.telus;

import static com.lge.wfcservice.telus.TlsPhone.calls;
import static com.lge.wfcservice.telus.TlsPhone.get;
import static com.lge.wfcservice.telus.TlsPhone.getString;
import static com.lge.wfcservice.telus.TlsPhone.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class TelusRulesTest {
    /**
     * Resolves the resource through the app, so assertions compare against the same text the
     * service loads rather than a copied literal.
     */
    private static String str(int id) {
        return TestPhone.app().getString(id);
    }

    /**
     * Returns the most recently created AlertDialog even after it has been dismissed, which is why
     * tests dismiss a checked dialog before expecting no new one to show.
     */
    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String dialogMessage() {
        return shadowOf(dialog()).getMessage().toString();
    }

    private static boolean wfcOn() {
        return WfcFeatureUtil.isWfcEnabledByUser(TestPhone.app());
    }

    /**
     * Null means no notification with id 1001 is currently posted; the registration test uses this
     * to tell which reasons post one and which clear it.
     */
    private static Notification notification() {
        return shadowOf(TestPhone.app().getSystemService(NotificationManager.class)).getNotification(1001);
    }

    /**
     * The three extras are sent exactly as given; an empty reason is a distinct case from a named
     * one.
     */
    private static void registration(String state, String rat, String reason) {
        TestPhone.app().sendBroadcast(new Intent("com.lge.ims.action.REGISTRATION_STATE")
                .putExtra("state", state).putExtra("rat", rat).putExtra("reason", reason));
        TestPhone.idle();
    }

    /**
     * Writes a Global integer and then idles, so observers of that key run before the caller
     * asserts.
     */
    private static void global(String key, int value) {
        Settings.Global.putInt(TestPhone.app().getContentResolver(), key, value);
        TestPhone.idle();
    }

    @Test
    public void enableChecksStopARequestBeforeTheConnectivityApp() throws Exception {
        // Three refusals in order: no SIM, a ready SIM with no subscriber ID, then a change
        // attempted during a call. Each replaces the latest toast, so each assertion reads only
        // the refusal just caused.
        TlsPhone.start(true);
        calls.clear();
        TlsPhone.sim(TelephonyManager.SIM_STATE_ABSENT, null);
        request(1);
        assertEquals(str(R.string.sp_no_sim), ShadowToast.getTextOfLatestToast());
        TlsPhone.sim(TelephonyManager.SIM_STATE_READY, null);
        request(1);
        assertEquals(str(R.string.sp_sim_is_not_ready), ShadowToast.getTextOfLatestToast());
        TlsPhone.sim(TelephonyManager.SIM_STATE_READY, "302220000000001");
        // The call-state toast is produced here with both Global values set together; the
        // registration network type is written as 18 before the call state.
        global("ims_reg_network_type", 18);
        global("ims_call_state", 1);
        request(1);
        assertEquals(str(R.string.sp_warning_not_change_setting_during_call), ShadowToast.getTextOfLatestToast());
        // Put back to 0 before the final checks, which confirm that nothing from the three refused
        // requests stuck.
        global("ims_call_state", 0);
        // None of the overridden connectivity methods ran, so each refusal happened before the
        // service reached the connectivity app.
        assertEquals(Collections.emptyList(), calls);
        assertFalse(wfcOn());
        assertEquals(0, get("IN_PROGRESS", 7));
    }

    @Test
    public void enabledEntitlementGoesStraightToActivation() throws Exception {
        TlsPhone.start(true);
        // With the entitlement already ENABLED in table 7, one request makes exactly two calls: a
        // state query and then activation, in that order.
        WfcDBSetting.putString(TestPhone.app(), "VOWIFI_STATUS", "ENABLED", 7);
        request(1);
        assertEquals(Arrays.asList("state", "activate"), calls);
        assertTrue(wfcOn());
    }

    @Test
    public void missingConnectivityAppReportsUnavailable() throws Exception {
        // With start(false), no service is bound for the connectivity component, so the request
        // has to fail on binding.
        TlsPhone.start(false);
        WfcDBSetting.putString(TestPhone.app(), "VOWIFI_STATUS", "ENABLED", 7);
        request(1);
        // The popup joins the resource text, a blank line made of CR LF, and a help link;
        // LAST_ERROR 108 is kept while IN_PROGRESS returns to 0.
        assertEquals(str(R.string.wfc_disabled_popup_msg_2) + "\n\r\nhttps://brand-a.example/Volte", dialogMessage());
        assertFalse(wfcOn());
        assertEquals(0, get("IN_PROGRESS", 7));
        assertEquals(108, get("LAST_ERROR", 7));
        dialog().dismiss();

        // Changing the SIM operator numeric and name alone switches the popup to two help links
        // separated by CR LF, so the link text depends on the SIM's operator.
        ShadowSystemProperties.override("gsm.sim.operator.numeric", "302220");
        ShadowSystemProperties.override("gsm.sim.operator.alpha", "Koodo");
        request(1);
        assertEquals(str(R.string.wfc_disabled_popup_msg_2)
                + "\n\r\nhttps://www.brand-b.example/help/voLTE\r\nhttps://www.brand-b.example/help/wifi-calling",
                dialogMessage());
    }

    @Test
    public void pendingResultKeepsTheRequestAndABusyServiceRefusesAnother() throws Exception {
        TlsPhone.start(true);
        // Error 109 leaves the request open: a progress dialog stays up, IN_PROGRESS is 1 and the
        // summary reads "enabling".
        TlsPhone.connectivity.setError(109);
        request(1);
        Dialog pending = ShadowDialog.getLatestDialog();
        assertTrue(pending instanceof ProgressDialog && pending.isShowing());
        assertEquals(1, get("IN_PROGRESS", 7));
        assertEquals(str(R.string.wifi_calling_status_enabling_common), getString("WFC_SETTINGS_SUMMARY", 1));

        // An off request while the first is still open is refused with a toast. The refusal also
        // clears IN_PROGRESS and closes the pending progress dialog, and Wi-Fi calling stays off.
        request(2);
        assertEquals(str(R.string.att_wfc_ses_progressing_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(0, get("IN_PROGRESS", 7));
        assertFalse(pending.isShowing());
        assertFalse(wfcOn());
    }

    @Test
    public void errorResultsByCause() throws Exception {
        TlsPhone.start(true);
        TlsPhone.connectivity.setError(100);
        request(1);
        // Error 100 shows the network-unavailable popup, yet both WFC_RESULT and LAST_ERROR stay
        // 0.
        assertEquals(str(R.string.sp_network_unavailable), dialogMessage());
        assertEquals(0, get("WFC_RESULT", 7));
        assertEquals(0, get("LAST_ERROR", 7));
        // Dismissing matters: without a newer dialog, dialog() keeps returning this one, and the
        // later isShowing checks would fail if it were still up.
        dialog().dismiss();

        // while provisioning is pending errors stay silent
        TlsPhone.connectivity.setProvisioningPending(true);
        TlsPhone.connectivity.setError(102);
        request(1);
        assertFalse(dialog().isShowing());
        assertEquals(0, get("IN_PROGRESS", 7));
        // Cleared again so the next request runs without the pending-provisioning silence.
        TlsPhone.connectivity.setProvisioningPending(false);

        // an error while turning off: no popup, Wi-Fi calling off
        request(1);
        assertTrue(wfcOn());
        TlsPhone.connectivity.setError(102);
        request(2);
        assertFalse(dialog().isShowing());
        assertFalse(wfcOn());
        assertEquals(0, get("IN_PROGRESS", 7));
    }

    @Test
    public void registrationBroadcastsPickTheNotification() throws Exception {
        TlsPhone.start(true);
        // Registration reasons give these results: NOTIFY_TERMINATED posts the error notification
        // with this title, and an empty reason still leaves one posted. DEREGISTERED removes it.
        // REG_FAILED 403 posts one over EPDG but clears it over LTE.
        registration("IDLE", "EPDG", "NOTIFY_TERMINATED");
        assertEquals(str(R.string.wificalling_error_notification_title_common),
                notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        registration("IDLE", "EPDG", "");
        assertNotNull(notification());
        registration("IDLE", "EPDG", "DEREGISTERED");
        assertNull(notification());
        registration("REG_FAILED", "EPDG", "403");
        assertNotNull(notification());
        registration("REG_FAILED", "LTE", "403");
        assertNull(notification());

        // registered over Wi-Fi, but the entitlement is not ENABLED: no ready notification
        WfcDBSetting.putInt(TestPhone.app(), "WFC_ACTIVATION", 2, 7);
        WfcDBSetting.putString(TestPhone.app(), "VOWIFI_STATUS", "PENDING", 7);
        global("ims_reg_network_type", 18);
        global("ims_reg_state", 1);
        assertNull(notification());

        // SIM removed: reset, daily alarm cancelled
        registration("REG_FAILED", "EPDG", "403");
        TestPhone.app().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "SIM_REMOVED"));
        TestPhone.idle();
        assertNull(notification());
        // An empty alarm list shows the daily alarm is cancelled on SIM removal.
        assertTrue(shadowOf(TestPhone.app().getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void summaryFollowsWifi() throws Exception {
        TlsPhone.start(true);
        // Wi-Fi calling is turned on first, so the summary reflects Wi-Fi state rather than a
        // switched-off feature.
        request(1);
        global(Settings.Global.WIFI_ON, 0);
        assertEquals(str(R.string.wifi_calling_status_wifi_off_common), getString("WFC_SETTINGS_SUMMARY", 1));
        global(Settings.Global.WIFI_ON, 1);
        assertEquals(str(R.string.wifi_calling_status_no_wifi_common), getString("WFC_SETTINGS_SUMMARY", 1));
        shadowOf(TestPhone.app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                        NetworkInfo.State.CONNECTED));
        // The broadcast makes the service read the connected Wi-Fi network info again, and then
        // the summary is the empty string.
        TestPhone.broadcast(ConnectivityManager.CONNECTIVITY_ACTION);
        assertEquals("", getString("WFC_SETTINGS_SUMMARY", 1));
    }
}
