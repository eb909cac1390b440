/* One test per canada/ job (N1..N7 of JOBS.md), each from the job's own trigger. */
package com.lge.wfcservice.canada;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static com.lge.wfcservice.canada.CanadaPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.HandoverInfo;
import android.telephony.PhoneStateListener;
import android.widget.TextView;

import com.lge.ipprovider.IpPhoneSettingsProvider;
import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;

/**
 * Each test starts IPService_canada through CanadaPhone.start, or builds an activity directly, and
 * checks stored settings, notifications and started activities.
 */
@RunWith(RobolectricTestRunner.class)
public class CanadaJobsTest {
    @Test
    public void n1StartMigratesOldSettingsThenShowsOngoingNotificationOnRegistration() throws Exception {
        // The old package, its provider and a single row give the start-up migration something to
        // move.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.lge.ipprovider";
        shadowOf(app().getPackageManager()).installPackage(old);
        Robolectric.setupContentProvider(IpPhoneSettingsProvider.class, IpPhoneSettingsProvider.AUTHORITY);
        ContentValues row = new ContentValues();
        row.put("name", "WFC_READ_WFC_INFO");
        row.put("value", "1");
        app().getContentResolver().insert(IpPhoneSettingsProvider.CONTENT_URI, row);

        // After start, the value is in WfcDBSetting store 4 and the old provider has no rows left.
        start(ROGERS, true);
        assertTrue(WfcDBSetting.getBoolean(app(), "WFC_READ_WFC_INFO", false, 4));
        assertEquals(0, app().getContentResolver().query(IpPhoneSettingsProvider.CONTENT_URI,
                null, null, null, null).getCount());

        // Wi-Fi connected followed by IMS registered over EPDG gives the enabled summary and an
        // ongoing notification with the ready title.
        wifiConnected(-60);
        ims("EPDG", "REGISTERED");
        assertEquals(app().getString(R.string.wifi_calling_status_enabled), summary());
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(app().getString(R.string.ims_ready_rgs), notification().extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void n2SwitchOffDisablesThenSwitchOnShowsFirstOnDialog() throws Exception {
        start(ROGERS, true);
        // Switching off broadcasts IMS_WFC_SWITCH with status false and shows the disabling
        // summary, which turns to disabled after 3 seconds of looper time.
        WfcFeatureUtil.setWfcSetting(app(), false);
        TestPhone.idle();
        assertFalse(lastBroadcast("IMS_WFC_SWITCH").getBooleanExtra("IMS_WFC_SWITCH_STATUS", true));
        assertEquals(app().getString(R.string.wifi_calling_status_disabling), summary());
        later(3);
        assertEquals(app().getString(R.string.wifi_calling_status_disabled), summary());

        // Switching back on broadcasts true, starts IPDialog type 12 and sets WFC_FIRST_ON.
        WfcFeatureUtil.setWfcSetting(app(), true);
        TestPhone.idle();
        assertTrue(lastBroadcast("IMS_WFC_SWITCH").getBooleanExtra("IMS_WFC_SWITCH_STATUS", false));
        assertEquals(12, nextDialogType());
        assertTrue(WfcDBSetting.getBoolean(app(), "WFC_FIRST_ON", false));
    }

    @Test
    public void n3ShowDialogCodeShowsItsDialogAndResets() throws Exception {
        start(BELL, true);
        // Writing 2 to WFC_SHOW_DIALOG in store 4 shows the mobile-data-off dialog and resets the
        // key to 0.
        WfcDBSetting.putInt(app().getContentResolver(), "WFC_SHOW_DIALOG", 2, 4);
        TestPhone.idle();
        assertEquals(app().getString(R.string.wfc_mobile_data_off_alert_title_common),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(0, WfcDBSetting.getInt(app().getContentResolver(), "WFC_SHOW_DIALOG", -1, 4));
    }

    @Test
    public void n4NewSimNumberResetsSettings() throws Exception {
        start(ROGERS, true);
        // The first number loaded is stored as SIM_MDN.
        shadowOf(telephony()).setLine1Number("4165550100");
        simState("LOADED");
        assertEquals("4165550100", WfcDBSetting.getString(app(), "SIM_MDN", null, 4));

        WfcFeatureUtil.setWfcSetting(app(), true);
        WfcFeatureUtil.setWfcMode(app(), 1);
        // A different number with Wi-Fi calling on resets it after a delay: still on right after
        // the SIM event, off 2 seconds later with mode 2 and the new SIM_MDN stored.
        shadowOf(telephony()).setLine1Number("6475550199");
        simState("LOADED");
        assertTrue(WfcFeatureUtil.isWfcEnabledByUser(app()));
        later(2);
        assertFalse(WfcFeatureUtil.isWfcEnabledByUser(app()));
        assertEquals(2, WfcFeatureUtil.getWfcMode(app()));
        assertEquals("6475550199", WfcDBSetting.getString(app(), "SIM_MDN", null, 4));
    }

    @Test
    public void n5ImsEventsAndAuthFailures() throws Exception {
        start(ROGERS, true);
        // The listener is captured before any event is sent.
        PhoneStateListener handover = shadowOf(telephony()).getListener();
        // Wi-Fi alone gives the enabling summary; IMS REGISTERED then gives enabled.
        wifiConnected(-60);
        assertEquals(app().getString(R.string.wifi_calling_status_enabling), summary());
        ims("EPDG", "REGISTERED");
        assertEquals(app().getString(R.string.wifi_calling_status_enabled), summary());

        // A data failure with cause 11005 on the ims APN switches the summary to err24.
        send(new Intent("android.intent.action.ACTION_DATA_FAIL_SM_CAUSE_IND")
                .putExtra("failCause", 11005).putExtra("apnType", "ims"));
        assertEquals(app().getString(R.string.wifi_calling_status_err24), summary());

        // The phone calls its own PhoneStateListener callback, which stock Android lacks.
        Method changed = handover.getClass().getMethod("onHandoverInfoChanged", HandoverInfo.class);
        // Four auth-failure handovers turn the user setting off, set telephony_preference_3 to 4
        // and start IPDialog type 11.
        changed.setAccessible(true);
        for (int i = 0; i < 4; i++) {
            changed.invoke(handover, new HandoverInfo("ims", 2, "IWLAN_S2B_IKEV2_AUTH_FAILURE"));
        }
        assertFalse(WfcFeatureUtil.isWfcEnabledByUser(app()));
        assertEquals(4, Settings.Global.getInt(app().getContentResolver(), "telephony_preference_3", 0));
        assertEquals(11, nextDialogType());
    }

    @Test
    public void n6FirstWifiConnectionShowsActivationDialogOnce() throws Exception {
        start(ROGERS, true);
        // The first Wi-Fi connection starts dialog type 8 and sets WIFI_FIRST_CONNECTED; the
        // second starts no activity.
        wifiNetworkConnected();
        assertEquals(8, nextDialogType());
        assertTrue(WfcDBSetting.getBoolean(app(), "WIFI_FIRST_CONNECTED", false, 4));
        wifiNetworkConnected();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void n7ActivationDialogOpensTheCarriersPage() {
        // Only the SIM numeric is set; the service is not started for this test.
        sim(ROGERS, "");
        // setup() creates, starts and resumes the activity, so its views exist before they are
        // read.
        IPDialog dialog = Robolectric.buildActivity(IPDialog.class,
                new Intent().putExtra("dialog_type", 11)).setup().get();
        assertEquals(app().getString(R.string.wificalling_activation_msg),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // button1 is the dialog's positive button; clicking it opens the web activity with the
        // Rogers page URL.
        dialog.findViewById(android.R.id.button1).performClick();
        TestPhone.idle();
        Intent web = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.lge.wfcconnectivity.canada.WebViewActivity", web.getComponent().getClassName());
        assertEquals("https://www.rogers.com/AndroidWiFi/", web.getStringExtra("url"));
    }
}
