/*
 * Checks the branches of the spr/ receiver and service. Each test sends broadcasts and writes
 * settings through SprPhone, then reads back what the app did: the status bar stub's icon, the
 * notification text, the last broadcast of an action, dialogs, toasts, alarms and the access-point
 * rows. setUp restores SprPhone's shared state before each test. Most tests then call started(),
 * which provisions the app, sets wfc_ims_enabled, connects to "Cafe" and sends boot completed.
 * Support type is switched inside a test with type() so that one test can compare branches, and
 * timed steps use later() to move the main looper's clock.
 */
package com.lge.wfcservice.spr;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static com.lge.wfcservice.spr.SprPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;

/** The rules, branches and error paths the spr/ jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SprPhone.GeocoderShadow.class)
public class SprRulesTest {
    /**
     * Used for all settings reads and writes; taken after SprPhone.setUp.
     */
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        SprPhone.setUp();
        mResolver = TestPhone.app().getContentResolver();
    }

    /** Provisioned, Wi-Fi calling on or off, Wi-Fi connected to "Cafe", booted. */
    private void started(int wfc) throws Exception {
        start("1");
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", wfc);
        wifi("Cafe");
        send(Intent.ACTION_BOOT_COMPLETED);
    }

    private void smf(int errCode) throws Exception {
        send(new Intent(ACTION + "WFC_SMF_STATUS").putExtra("errCode", errCode));
    }

    /**
     * Sends the connectivity change with the TYPE_WIFI entry (type 1) that wifi() last set, so the
     * receiver sees the new state.
     */
    private void wifiChanged() throws Exception {
        send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
                ConnectivityManager.EXTRA_NETWORK_INFO, TestPhone.app()
                        .getSystemService(ConnectivityManager.class).getNetworkInfo(1)));
    }

    @Test
    public void notProvisionedHandlesBootOnly() throws Exception {
        // With provisioning off, start writes "0" and the app records 0 in
        // def_vowifi_disable_enable_service.
        start("0");
        assertEquals(0, Settings.System.getInt(mResolver, "def_vowifi_disable_enable_service", -1));
        // While not provisioned, an RI request gets no RI_CHANGED answer.
        send(RI_REQUEST);
        assertNull(lastBroadcast(RI_CHANGED));
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        // Boot is still handled: with TTY mode on, it turns wfc_ims_enabled from 1 back to 0.
        Settings.Secure.putInt(mResolver, Settings.Secure.PREFERRED_TTY_MODE, 1);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, Settings.Global.getInt(mResolver, "wfc_ims_enabled", -1));
    }

    @Test
    public void statusBarIconPerSupportType() throws Exception {
        started(1);
        ims("REGISTERED", "LTE", null);
        // With support type "0", an LTE registration leaves the icon hidden.
        assertFalse(sIconVisible);
        Settings.Global.putInt(mResolver, "ims_call_state", 1);
        Settings.Global.putInt(mResolver, "ims_reg_network_type", 18);
        // Reset so that any setIcon made while handling ENABLE_COMPLETED would show up as a
        // non-zero value.
        sIcon = 0;
        send(ENABLE_COMPLETED);
        assertEquals("untouched in a Wi-Fi call", 0, sIcon);

        type("1");
        Settings.System.putInt(mResolver, "def_calling_plus_enabled", 1);
        // With support type "1" and def_calling_plus_enabled 1, a WIFI registration shows the
        // calling plus icon.
        ims("REGISTERED", "WIFI", null);
        assertEquals(R.drawable.stat_sys_calling_plus_spcs, sIcon);
        assertTrue(sIconVisible);
        Settings.System.putInt(mResolver, "def_calling_plus_enabled", 0);
        // After the setting is turned off and CALLING_PLUS_CHANGED is sent, the icon is hidden.
        send(ACTION + "CALLING_PLUS_CHANGED");
        assertFalse(sIconVisible);

        type("2");
        // Support type "2" picks the icon by network: LTE and WIFI give different drawables, and
        // IDLE hides the icon.
        ims("REGISTERED", "LTE", null);
        assertEquals(R.drawable.stat_sys_voicecall_volte, sIcon);
        ims("REGISTERED", "WIFI", null);
        assertEquals(R.drawable.stat_sys_voicecall_wfc, sIcon);
        ims("IDLE", null, null);
        assertFalse(sIconVisible);
    }

    @Test
    public void regFailedNotificationPerReason() throws Exception {
        started(1);
        ims("REG_FAILED", null, "GENERIC");
        // GENERIC maps to the connectivity message; IDLE then clears it and answers RI_CHANGED
        // with state false.
        assertEquals(text(R.string.noti_wfc_error_network_connectivity_message), noti());
        ims("IDLE", null, null);
        assertNull(noti());
        assertFalse(lastBroadcast(RI_CHANGED).getBooleanExtra("state", true));
        // Unlike the GENERIC message, the BLACKLISTED_COUNTRY message is still shown after IDLE.
        ims("REG_FAILED", null, "BLACKLISTED_COUNTRY");
        ims("IDLE", null, null);
        assertEquals(text(R.string.barred_country_internationalcall_error_message), noti());
        ims("REG_FAILED", null, "LOCATION_FAIL");
        assertEquals(text(R.string.noti_wfc_location_timeout_msg), noti());
        // The same LOCATION_FAIL reason gives another message under support type "2".
        type("2");
        ims("REG_FAILED", null, "LOCATION_FAIL");
        assertEquals(text(R.string.noti_volte_wfc_location_unavailable_msg), noti());
        // With Wi-Fi calling off, REG_FAILED leaves no notification at all, so the earlier one is
        // removed as well.
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 0);
        ims("REG_FAILED", null, "LOCATION_FAIL");
        assertNull("none while off", noti());
    }

    @Test
    public void smfStatusCodesPerSupportType() throws Exception {
        started(0);
        // Code -2 posts its message even while Wi-Fi calling is off.
        smf(-2);
        assertEquals(text(R.string.noti_wfc_smf_failed_msg), noti());
        // Code -3 while off leaves no notification, which also removes the one posted for -2.
        smf(-3);
        assertNull("network error only while on", noti());
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        smf(-3);
        assertEquals(text(R.string.noti_wfc_error_network_connectivity_message), noti());
        // Under support type "1", the same -3 gives the calling plus message, and a positive code
        // gives another one.
        type("1");
        smf(-3);
        assertEquals(text(R.string.noti_cp_smf_failed_msg), noti());
        smf(1);
        assertEquals(text(R.string.noti_cp_smf_for_ims_msg), noti());
    }

    @Test
    public void smfFailedNotificationCannotBeFilledIn() throws Exception {
        started(0);
        smf(-2);
        NotificationManager nm = TestPhone.app().getSystemService(NotificationManager.class);
        // The first posted notification's PendingIntent must be immutable.
        assertTrue(shadowOf(nm).getAllNotifications().get(0).contentIntent.isImmutable());
    }

    @Test
    public void retriesNotifyThenAsk() throws Exception {
        started(1);
        // After 1 s the trying message is shown but no user retry has been sent; by 2 s,
        // IMS_USER_RETRY has gone out.
        send(ACTION + "IMS_PRE_RETRY");
        later(1000);
        assertEquals(text(R.string.noti_wfc_error_network_connectivity_message_trying), noti());
        assertNull(lastBroadcast(ACTION + "IMS_USER_RETRY"));
        later(1000);
        assertNotNull(lastBroadcast(ACTION + "IMS_USER_RETRY"));

        // The authentication path shows its own trying message and asks for a hard check with
        // REQ_CODE 3; within a further 10 s the notification is removed.
        send(ACTION + "WFC_AUTH_USER_RETRY");
        later(1000);
        assertEquals(text(R.string.noti_wfc_error_authentication_notification_trying_message),
                noti());
        assertEquals(3, lastBroadcast(ACTION + "SMF_AUTH_HARD_CHECK").getIntExtra("REQ_CODE", 0));
        later(10000);
        assertNull(noti());
    }

    @Test
    public void bootTurnsCallingPlusOnUnlessTty() throws Exception {
        type("1");
        started(1);
        // Boot under support type "1" turns calling plus on and announces it; a later boot with
        // TTY mode on turns it off.
        assertEquals(1, Settings.System.getInt(mResolver, "def_calling_plus_enabled", 0));
        assertTrue(lastBroadcast(ACTION + "CALLING_PLUS_CHANGED").getBooleanExtra("enabled", false));
        Settings.Secure.putInt(mResolver, Settings.Secure.PREFERRED_TTY_MODE, 1);
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, Settings.System.getInt(mResolver, "def_calling_plus_enabled", -1));
    }

    @Test
    public void setupReminderWhenRoamingAndDoNotShowAgain() throws Exception {
        // Roaming and DEVICE_PROVISIONED are set before started(), so the first boot shows the
        // setup reminder.
        shadowOf(TelephonyManager.getDefault()).setIsNetworkRoaming(true);
        Settings.Global.putInt(mResolver, Settings.Global.DEVICE_PROVISIONED, 1);
        type("1");
        started(0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.noti_cp_setup_wfc_title), shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.noti_cp_setup_wfc_msg), shadowOf(dialog).getMessage().toString());
        // The negative button schedules the next reminder one hour ahead, checked to within 1000
        // ms of the elapsed-realtime clock.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        ShadowAlarmManager alarms = shadowOf(TestPhone.app().getSystemService(AlarmManager.class));
        assertEquals(Duration.ofHours(1).toMillis(), alarms.peekNextScheduledAlarm().getTriggerAtMs()
                - SystemClock.elapsedRealtime(), 1000);

        // Firing that alarm shows the reminder again; ticking the checkbox and then pressing the
        // positive button opens Settings.ACTION_SETTINGS.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.wfc_setup_wfc_modal_checkbox)).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_SETTINGS,
                shadowOf(TestPhone.app()).getNextStartedActivity().getAction());
        // Reset so that any dialog raised by the timer broadcast would be seen; none appears once
        // the checkbox has been ticked.
        ShadowAlertDialog.reset();
        send("com.lge.sprintnativewfc.settings.SETUP_WFC_TIMER");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void roveInRowsPerAddressAndNetwork() throws Exception {
        // The address check is marked done and a US address is set before boot, so "Cafe" is
        // stored checked and enabled and no warning is shown.
        Settings.System.putInt(mResolver, "def_vowifi_first_use_address_verified", 1);
        location("US");
        started(1);
        assertEquals("[Cafe 1 true]", apRows());
        assertNull("no warning at home", ShadowAlertDialog.getLatestAlertDialog());

        ScanResult hotspot = new ScanResult();
        hotspot.SSID = "Hotspot";
        hotspot.capabilities = "[WPA2-EAP-CCMP][HS20]";
        // wifi() clears the scan results, so the Hotspot result with the HS20 capability is set
        // after it.
        wifi("Hotspot");
        shadowOf(TestPhone.app().getSystemService(WifiManager.class))
                .setScanResults(Collections.singletonList(hotspot));
        wifiChanged();
        // The passpoint network is added unchecked and disabled; it becomes enabled once
        // def_vowifi_use_passpoint_network is 1 and idling lets the app act on it.
        assertEquals("[Cafe 1 true, Hotspot 0 false]", apRows());
        Settings.System.putInt(mResolver, "def_vowifi_use_passpoint_network", 1);
        idle();
        assertEquals("[Cafe 1 true, Hotspot 0 true]", apRows());

        // Disconnecting drops the Hotspot row, keeps "Cafe" and broadcasts the networks list
        // update.
        wifi(null);
        wifiChanged();
        assertEquals("[Cafe 1 true]", apRows());
        assertNotNull(lastBroadcast("com.lge.sprintnativewfc.WFC_UPDATE_NETWORKS_LIST"));
    }

    @Test
    public void internationalWarningCanBeSilenced() throws Exception {
        type("2");
        Settings.System.putInt(mResolver, "def_vowifi_first_use_address_verified", 1);
        // An FR address under support type "2" raises the international 911 warning at boot.
        location("FR");
        started(1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.noti_international_911_title),
                shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.noti_international_911_msg),
                shadowOf(dialog).getMessage().toString());
        ((CheckBox) dialog.findViewById(R.id.wfc_international_modal_checkbox)).performClick();
        // Ticking the checkbox and accepting the dialog shows the network connected toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(text(R.string.networkconnected), ShadowToast.getTextOfLatestToast());

        // With the warning silenced, a new network "Bar" in the same country is stored checked and
        // enabled without a dialog.
        ShadowAlertDialog.reset();
        wifi("Bar");
        send(new Intent(ENABLE_COMPLETED).putExtra("enabled", true));
        assertEquals("[Cafe 1 true, Bar 1 true]", apRows());
        assertNull("silenced in the same country", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void ttyAndFirstUseObservers() throws Exception {
        type("1");
        started(0);
        // These steps idle instead of sending a broadcast, so the app must react to the setting
        // writes themselves.
        Settings.System.putInt(mResolver, "def_vowifi_first_use_address_verified", 1);
        idle();
        // Marking the address verified turns calling plus on and sets the quickstart flag; TTY
        // mode 2 then turns calling plus off.
        assertEquals(1, Settings.System.getInt(mResolver, "def_calling_plus_enabled", 0));
        assertEquals(1, Settings.System.getInt(mResolver, "def_cp_displayed_calling_plus_quickstart", 0));
        Settings.Secure.putInt(mResolver, Settings.Secure.PREFERRED_TTY_MODE, 2);
        idle();
        assertEquals(0, Settings.System.getInt(mResolver, "def_calling_plus_enabled", -1));

        // Under support type "0", TTY mode 1 turns wfc_ims_enabled off and broadcasts
        // ENABLE_COMPLETED with enabled false.
        type("0");
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        Settings.Secure.putInt(mResolver, Settings.Secure.PREFERRED_TTY_MODE, 1);
        idle();
        assertEquals(0, Settings.Global.getInt(mResolver, "wfc_ims_enabled", -1));
        assertFalse(lastBroadcast(ENABLE_COMPLETED).getBooleanExtra("enabled", true));
    }

    @Test
    public void locationChangesRetryWarnMockAndEnable() throws Exception {
        started(1);
        ims("REG_FAILED", null, "LOCATION_FAIL");
        // After LOCATION_FAIL, location mode 3 clears the notification, and a user retry goes out
        // within 10 s.
        Settings.Secure.putInt(mResolver, Settings.Secure.LOCATION_MODE, 3);
        send(LocationManager.MODE_CHANGED_ACTION);
        assertNull(noti());
        later(10000);
        assertNotNull(lastBroadcast(ACTION + "IMS_USER_RETRY"));

        LocationManager lm = TestPhone.app().getSystemService(LocationManager.class);
        // With both providers off, the location service message is posted within 10 s.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        send(LocationManager.PROVIDERS_CHANGED_ACTION);
        later(10000);
        assertEquals(text(R.string.noti_wfc_error_location_service_message), noti());

        location("US");
        send(LocationManager.PROVIDERS_CHANGED_ACTION);
        // A mock fix turns Wi-Fi calling off, even with a US address and the network provider on
        // again.
        Location mock = new Location(LocationManager.NETWORK_PROVIDER);
        mock.setMock(true);
        shadowOf(lm).simulateLocation(mock);
        idle();
        assertEquals(0, Settings.Global.getInt(mResolver, "wfc_ims_enabled", -1));

        // WFC_LOCATION_ENABLED answers with a toast.
        send(ACTION + "WFC_LOCATION_ENABLED");
        assertEquals(text(R.string.noti_volte_wfc_location_services_toast),
                ShadowToast.getTextOfLatestToast());
    }
}
