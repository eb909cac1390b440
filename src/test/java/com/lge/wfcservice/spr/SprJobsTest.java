/*
 * Drives each spr/ job from its trigger: a broadcast, a settings change or an alarm. It then
 * checks the settings, broadcasts, toasts, dialogs and alarms the job leaves behind. setUp
 * prepares the SprPhone fixture and calls start("1"), so every test begins from that started
 * state. The status icon is read through the SprPhone fields sIcon and sIconVisible. Geocoder
 * lookups go through SprPhone.GeocoderShadow, which the Config annotation installs.
 */
package com.lge.wfcservice.spr;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static com.lge.wfcservice.spr.SprPhone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;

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

/** One test a job of spr/ (S1..S8), each from the trigger the job names. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SprPhone.GeocoderShadow.class)
public class SprJobsTest {
    private ContentResolver mResolver;

    @Before
    public void setUp() throws Exception {
        SprPhone.setUp();
        mResolver = TestPhone.app().getContentResolver();
        start("1");
    }

    @Test
    public void s1StartReadsTheImsNodeAndRegistersTheReceiver() {
        // After start, def_vowifi_disable_enable_service reads 1, and a receiver for RI_REQUEST is
        // registered.
        assertEquals(1, Settings.System.getInt(mResolver, "def_vowifi_disable_enable_service", -1));
        assertTrue(shadowOf(TestPhone.app()).hasReceiverForIntent(new Intent(RI_REQUEST)));
    }

    @Test
    public void s2IconShowsAtBootAndGoesWithWifi() throws Exception {
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        wifi("Cafe");
        // At boot, with Wi-Fi calling on and a Wi-Fi network present, the off-variant icon shows
        // because nothing is registered yet. A WIFI_STATE_CHANGED broadcast with no network hides
        // it.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(R.drawable.stat_sys_vowifi_off_spcs, sIcon);
        assertTrue(sIconVisible);
        wifi(null);
        send("android.net.wifi.WIFI_STATE_CHANGED");
        assertFalse(sIconVisible);
    }

    @Test
    public void s3BootWithTtyOnTurnsWifiCallingOff() throws Exception {
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        Settings.Secure.putInt(mResolver, Settings.Secure.PREFERRED_TTY_MODE, 1);
        // TTY on at boot turns Wi-Fi calling off. The default true means ENABLE_COMPLETED must
        // carry enabled false explicitly.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(0, Settings.Global.getInt(mResolver, "wfc_ims_enabled", -1));
        assertFalse(lastBroadcast(ENABLE_COMPLETED).getBooleanExtra("enabled", true));
    }

    @Test
    public void s4RegisteredOverWifiAbroad() throws Exception {
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        wifi("Cafe");
        location("FR");
        // Registration over WIFI while located in FR shows the registered icon, broadcasts
        // RI_CHANGED with state true and shows the connected toast.
        ims("REGISTERED", "WIFI", null);
        assertEquals(R.drawable.stat_sys_vowifi_spcs, sIcon);
        assertTrue(sIconVisible);
        assertTrue(lastBroadcast(RI_CHANGED).getBooleanExtra("state", false));
        assertEquals(text(R.string.networkconnected), ShadowToast.getTextOfLatestToast());
        // Earlier broadcasts are cleared, so the RI_CHANGED read next must be the reply to
        // RI_REQUEST.
        shadowOf(TestPhone.app()).clearBroadcastIntents();
        send(RI_REQUEST);
        assertEquals("WIFI", lastBroadcast(RI_CHANGED).getStringExtra("netType"));
    }

    @Test
    public void s5BlacklistedCountryTurnsOffAndOpensSettings() throws Exception {
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        // A BLACKLISTED_COUNTRY action turns Wi-Fi calling off, reports it and opens the Wi-Fi
        // calling settings screen.
        send(ACTION + "BLACKLISTED_COUNTRY");
        assertEquals(0, Settings.Global.getInt(mResolver, "wfc_ims_enabled", -1));
        assertFalse(lastBroadcast(ENABLE_COMPLETED).getBooleanExtra("enabled", true));
        assertEquals("com.lge.settings.WIFI_CALLING_SETTINGS",
                shadowOf(TestPhone.app()).getNextStartedActivity().getAction());
    }

    @Test
    public void s6RoveInAbroadSavesTheApAndWarns() throws Exception {
        Settings.Global.putInt(mResolver, "wfc_ims_enabled", 1);
        Settings.System.putInt(mResolver, "def_vowifi_first_use_address_verified", 1);
        wifi("Cafe");
        location("FR");
        // Turning on while abroad on "Cafe" saves one row for that AP and shows the international
        // address warning.
        send(new Intent(ENABLE_COMPLETED).putExtra("enabled", true));
        assertEquals("[Cafe 1 true]", apRows());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(text(R.string.vowifi_international_warning), shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.vowifi_international_addr_legal_msg),
                shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void s7FirstUseVerifiedTurnsWifiCallingOn() throws Exception {
        send(Intent.ACTION_BOOT_COMPLETED);
        // The verified flag is set after boot. idle() lets the settings observer turn Wi-Fi
        // calling on and broadcast ENABLE_COMPLETED.
        Settings.System.putInt(mResolver, "def_vowifi_first_use_address_verified", 1);
        idle();
        assertEquals(1, Settings.Global.getInt(mResolver, "wfc_ims_enabled", -1));
        assertTrue(lastBroadcast(ENABLE_COMPLETED).getBooleanExtra("enabled", false));
    }

    @Test
    public void s8SetupReminderAlarmDialogAndShutdown() throws Exception {
        Settings.System.putString(mResolver, "def_vowifi_last_check_time_setup_wfc", "0");
        wifi("Cafe");
        send(Intent.ACTION_BOOT_COMPLETED);
        ShadowAlarmManager alarms = shadowOf(TestPhone.app().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // With the last check time at "0", boot schedules the reminder about 20 days ahead on the
        // elapsed-realtime clock, within a 1000 ms tolerance.
        assertEquals(Duration.ofDays(20).toMillis(),
                alarm.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);

        // 20 days on: the app measures them with the wall clock
        Settings.System.putString(mResolver, "def_vowifi_last_check_time_setup_wfc",
                Long.toString(System.currentTimeMillis() - Duration.ofDays(20).toMillis()));
        // Firing the alarm shows the setup reminder dialog, because the stored time is now 20 days
        // back on the wall clock.
        alarms.fireAlarm(alarm);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text(R.string.noti_wfc_setup_wfc_title), shadowOf(dialog).getTitle().toString());
        assertEquals(text(R.string.noti_wfc_setup_wfc_msg), shadowOf(dialog).getMessage().toString());

        // Shutdown cancels the pending reminder alarm.
        TestPhone.broadcast(Intent.ACTION_SHUTDOWN);
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
