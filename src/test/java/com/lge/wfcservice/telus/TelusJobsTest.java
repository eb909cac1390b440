/*
 * Checks the package's jobs through TlsPhone. Each test calls TlsPhone.start(true), then drives
 * the app with request(), broadcasts, SIM changes, alarms and settings writes. Results are read
 * from the names collected in calls, from values read back with get and getString, and from the
 * next alarm, notification 1001 and the latest dialog. Many checks idle the main looper first so
 * that posted work has run.
 */
package com.lge.wfcservice.telus;

import static com.lge.wfcservice.telus.TlsPhone.calls;
import static com.lge.wfcservice.telus.TlsPhone.get;
import static com.lge.wfcservice.telus.TlsPhone.getString;
import static com.lge.wfcservice.telus.TlsPhone.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TelusJobsTest {
    /**
     * Prefix of the settings actions that l4 broadcasts.
     */
    private static final String ACTION = "com.lge.wfcsettings.action.";

    private static ScheduledAlarm alarm() {
        return shadowOf(TestPhone.app().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
    }

    /**
     * The ready and error notifications share id 1001, so the later one replaces the earlier; l6
     * reads both through this id.
     */
    private static Notification notification() {
        return shadowOf(TestPhone.app().getSystemService(NotificationManager.class)).getNotification(1001);
    }

    private static String title(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    /**
     * The SIM state travels in the "ss" extra; idling lets the receiver act before the test reads
     * the stored IMSI.
     */
    private static void simLoaded() {
        TestPhone.app().sendBroadcast(new Intent("android.intent.action.SIM_STATE_CHANGED").putExtra("ss", "LOADED"));
        TestPhone.idle();
    }

    @Test
    public void l1StartBindsTheConnectivityAppAndSetsTheDailyAlarm() throws Exception {
        TlsPhone.start(true);
        // bound: the connection asks for an entitlement check, which the receiver takes on
        assertEquals(Arrays.asList("state"), calls);
        // Start stores 5 in WFC_RESULT and 0 in WFC_ENT_STATUS.
        assertEquals(5, get("WFC_RESULT", 7));
        assertEquals(0, get("WFC_ENT_STATUS", 7));
        // The daily alarm lands exactly 24 × 3600 × 1000 = 86,400,000 ms after the current elapsed
        // time, so the clock must not move between start and this check.
        assertEquals(SystemClock.elapsedRealtime() + 24 * 3600 * 1000L, alarm().getTriggerAtMs());
    }

    @Test
    public void l2TurnOnAndOffGoThroughTheConnectivityApp() throws Exception {
        TlsPhone.start(true);
        request(1);
        // Turning on adds a second state call, marks the user's setting on and leaves nothing in
        // progress.
        assertEquals(Arrays.asList("state", "state"), calls);
        assertTrue(WfcFeatureUtil.isWfcEnabledByUser(TestPhone.app()));
        assertEquals(2, get("WFC_ACTIVATION", 7));
        assertEquals(0, get("IN_PROGRESS", 7));
        assertEquals(1, get("WFC_SETTINGS_STATUS", 1));

        request(2);
        assertFalse(WfcFeatureUtil.isWfcEnabledByUser(TestPhone.app()));
        // Turning off keeps IN_PROGRESS at 2 until 3 s pass on the main looper; then IN_PROGRESS
        // and the settings status both go to 0.
        assertEquals(2, get("IN_PROGRESS", 7));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(0, get("IN_PROGRESS", 7));
        assertEquals(0, get("WFC_SETTINGS_STATUS", 1));
    }

    @Test
    public void l3ErrorResultShowsItsDialogAndLeavesWfcOff() throws Exception {
        TlsPhone.start(true);
        // The error is set before the request, so the 102 result shows the network error dialog
        // while Wi-Fi calling stays off.
        TlsPhone.connectivity.setError(102);
        request(1);
        assertEquals(TestPhone.app().getString(R.string.sp_network_error),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(WfcFeatureUtil.isWfcEnabledByUser(TestPhone.app()));
        assertEquals(0, get("IN_PROGRESS", 7));
    }

    @Test
    public void l4AddressTncAndE911UpdatesReachTheConnectivityApp() throws Exception {
        TlsPhone.start(true);
        // Activation is set to 2 and calls is cleared first, so only the updates below are
        // counted.
        WfcDBSetting.putInt(TestPhone.app(), "WFC_ACTIVATION", 2, 7);
        calls.clear();
        TestPhone.broadcast(ACTION + "WFC_UPDATE_ADDRESS");
        TestPhone.broadcast(ACTION + "WFC_REVIEW_TNC");
        TestPhone.broadcast(ACTION + "WFC_UPDATE_E911_ADRESS");
        // The activity finishes during create; after idling, calls holds one entry per broadcast
        // in the order sent, then a last location entry.
        assertTrue(Robolectric.buildActivity(UpdateAddressActivity.class).create().get().isFinishing());
        TestPhone.idle();
        assertEquals(Arrays.asList("location", "tnc", "e911", "location"), calls);
        assertEquals(0, get("WFC_ENT_STATUS", 7));
    }

    @Test
    public void l5EntitlementChecksAndSimSwap() throws Exception {
        TlsPhone.start(true);
        calls.clear();
        // Boot stores the current IMSI.
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertEquals("302220000000001", getString("DEVICE_IMSI", 7));
        simLoaded();
        // Boot, SIM loaded and the daily alarm each add one state call, and exactly one alarm is
        // still scheduled afterwards.
        shadowOf(TestPhone.app().getSystemService(AlarmManager.class)).fireAlarm(alarm());
        TestPhone.idle();
        assertEquals(Arrays.asList("state", "state", "state"), calls);
        assertEquals(1, shadowOf(TestPhone.app().getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        request(1);
        WfcDBSetting.putString(TestPhone.app(), "AID", "aid", 7);
        // A SIM with another IMSI replaces the stored one, empties AID, resets activation to 0 and
        // turns Wi-Fi calling off.
        TlsPhone.sim(TelephonyManager.SIM_STATE_READY, "302220000000002");
        simLoaded();
        assertEquals("302220000000002", getString("DEVICE_IMSI", 7));
        assertEquals("", getString("AID", 7));
        assertEquals(0, get("WFC_ACTIVATION", 7));
        assertFalse(WfcFeatureUtil.isWfcEnabledByUser(TestPhone.app()));
    }

    @Test
    public void l6ReadyAndErrorNotificationsSummaryAndServerUrl() throws Exception {
        TlsPhone.start(true);
        request(1);
        // Enabled status, network type 18 and registration state 1 together post the ready
        // notification and set the summary.
        WfcDBSetting.putString(TestPhone.app(), "VOWIFI_STATUS", "ENABLED", 7);
        Settings.Global.putInt(TestPhone.app().getContentResolver(), "ims_reg_network_type", 18);
        Settings.Global.putInt(TestPhone.app().getContentResolver(), "ims_reg_state", 1);
        TestPhone.idle();
        Notification ready = notification();
        assertEquals(TestPhone.app().getString(R.string.ims_ready_common), title(ready));
        assertEquals(R.drawable.ims_ready_icon_canada, ready.getSmallIcon().getResId());
        assertEquals(TestPhone.app().getString(R.string.wifi_calling_status_enabled_common),
                getString("WFC_SETTINGS_SUMMARY", 1));

        // A REG_FAILED over EPDG with reason 403 replaces the ready notification with the error
        // notification.
        TestPhone.app().sendBroadcast(new Intent("com.lge.ims.action.REGISTRATION_STATE")
                .putExtra("state", "REG_FAILED").putExtra("rat", "EPDG").putExtra("reason", "403"));
        TestPhone.idle();
        Notification error = notification();
        assertEquals(TestPhone.app().getString(R.string.wificalling_error_notification_title_common), title(error));
        assertEquals(R.drawable.ims_error_icon_canada, error.getSmallIcon().getResId());

        // The url extra is not stored: TESTSERVER_URL keeps CommonConfig.URL_SES_TLS and
        // TESTSERVER_USE stays 0.
        TestPhone.app().sendBroadcast(new Intent("com.lge.wfcservice.action.UPDATE_SERVER_URL").putExtra("url", "https://test.example"));
        TestPhone.idle();
        assertEquals(CommonConfig.URL_SES_TLS, getString("TESTSERVER_URL", 7));
        assertEquals(0, get("TESTSERVER_USE", 7));
    }
}
