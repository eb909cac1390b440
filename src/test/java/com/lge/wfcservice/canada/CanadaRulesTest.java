/* The rules, branches and error paths the canada/ jobs rest on. */
package com.lge.wfcservice.canada;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static com.lge.wfcservice.canada.CanadaPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;

import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CanadaRulesTest {
    /**
     * Resolves a resource through the app context, so each expected string is the same text the
     * dialogs load.
     */
    private static String str(int id) {
        return app().getString(id);
    }

    /**
     * Writes a dialog code into WFC_SHOW_DIALOG in table 4 and lets queued work run. It then
     * requires that the code was read and reset to 0 before returning the newest AlertDialog. If a
     * code raises no dialog, the dialog returned is the earlier one, and the assertSame checks
     * below depend on that.
     */
    private static AlertDialog showCode(int code) {
        WfcDBSetting.putInt(app().getContentResolver(), "WFC_SHOW_DIALOG", code, 4);
        TestPhone.idle();
        // The -1 default tells a missing row apart from the 0 that shows the code was picked up.
        assertEquals(0, WfcDBSetting.getInt(app().getContentResolver(), "WFC_SHOW_DIALOG", -1, 4));
        return latest();
    }

    /**
     * Null until some AlertDialog has been created in this test.
     */
    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    private static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /**
     * Idles after the click so the work the button posts, such as setting writes, finishes before
     * the assertions read it.
     */
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        TestPhone.idle();
    }

    private static boolean wfcOn() {
        return WfcFeatureUtil.isWfcEnabledByUser(app());
    }

    private static String subOperator() {
        // Returns "" when the row is absent.
        return WfcDBSetting.getString(app().getContentResolver(), "WFC_SUB_OPERATOR", "", 4);
    }

    @Test
    public void showDialogCodesFollowTheSimsOperator() throws Exception {
        // A Rogers SIM gets the Rogers-specific Wi-Fi-disconnected text for code 3. The other SIMs
        // below get the generic text.
        start(ROGERS, false);
        assertEquals(str(R.string.wificalling_location_service_alert_msg), message(showCode(1)));
        assertEquals(str(R.string.wifi_disconnected_msg_rgs), message(showCode(3)));
        sim(FIDO, "");
        AlertDialog shown = showCode(3);
        assertEquals(str(R.string.wifi_disconnected_msg), message(shown));
        // With a Fido SIM, codes 4, 5 and 6 raise no dialog, so latest() still returns the code 3
        // dialog.
        assertSame(shown, showCode(4));
        assertSame(shown, showCode(5));
        assertSame(shown, showCode(6));

        // A Bell numeric with the name "Virgin" selects the common location text. Pressing
        // positive turns Wi-Fi calling on and sets location to high accuracy.
        sim(BELL, "Virgin");
        AlertDialog location = showCode(1);
        assertEquals(str(R.string.wificalling_location_service_alert_msg2_common), message(location));
        click(location, AlertDialog.BUTTON_POSITIVE);
        assertTrue(wfcOn());
        assertEquals(Settings.Secure.LOCATION_MODE_HIGH_ACCURACY,
                Settings.Secure.getInt(app().getContentResolver(), Settings.Secure.LOCATION_MODE, -1));
    }

    @Test
    public void videotronInfoDialogRemembersAndChecksWifi() throws Exception {
        start(VIDEOTRON, false);
        AlertDialog info = showCode(6);
        // Ticking remind_me is stored at once in WFC_READ_WFC_INFO, before the dialog is closed.
        info.findViewById(R.id.remind_me).performClick();
        assertTrue(WfcDBSetting.getBoolean(app(), "WFC_READ_WFC_INFO", false, 4));
        click(info, AlertDialog.BUTTON_POSITIVE);
        assertEquals(str(R.string.wificalling_No_WiFi_title), title(latest()));
        // Unlike Fido, Videotron gets titled dialogs for codes 4 and 5.
        assertEquals(str(R.string.wificalling_No_cellular_title), title(showCode(4)));
        assertEquals(str(R.string.wificalling_sim_invalid_title), title(showCode(5)));
    }

    @Test
    public void firstWifiDialogIsNotForVideotron() throws Exception {
        start(VIDEOTRON, true);
        // With a Videotron SIM, the first Wi-Fi connection starts no activity and leaves the
        // first-connection flag unset.
        wifiNetworkConnected();
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(WfcDBSetting.getBoolean(app(), "WIFI_FIRST_CONNECTED", false, 4));
    }

    @Test
    public void bellWithDataOffAsksForDataBeforeWfc() throws Exception {
        start(BELL, false);
        wifiNetworkConnected();
        AlertDialog data = latest();
        assertEquals(str(R.string.wfc_mobile_data_off_alert_title_common), title(data));
        // Declining the data dialog still marks WIFI_FIRST_CONNECTED, so the first-connection
        // prompt counts as shown even though Wi-Fi calling stays off.
        click(data, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(wfcOn());
        assertTrue(WfcDBSetting.getBoolean(app(), "WIFI_FIRST_CONNECTED", false, 4));
        // Code 2 is the data-off dialog. Accepting it turns on mobile data and Wi-Fi calling
        // together.
        click(showCode(2), AlertDialog.BUTTON_POSITIVE);
        assertTrue(telephony().isDataEnabled());
        assertTrue(wfcOn());
    }

    @Test
    public void firstWifiDialogWaitsForTheSetupWizard() throws Exception {
        // Setup is marked incomplete before start and complete afterwards. A connection still
        // opens nothing while the LGSetupWizard SetupHomeInit component is enabled.
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 0);
        start(ROGERS, true);
        Settings.Secure.putInt(app().getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1);
        TestPhone.idle();
        wifiNetworkConnected();
        assertNull(shadowOf(app()).getNextStartedActivity());
        app().getPackageManager().setComponentEnabledSetting(new ComponentName("com.android.LGSetupWizard",
                "com.android.LGSetupWizard.SetupHomeInit"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Disabling the wizard and announcing the package change starts nothing by itself. Only
        // the next Wi-Fi connection brings dialog type 8.
        send(new Intent(Intent.ACTION_PACKAGE_CHANGED, Uri.parse("package:com.android.LGSetupWizard")));
        assertNull(shadowOf(app()).getNextStartedActivity());
        wifiNetworkConnected();
        assertEquals(8, nextDialogType());
    }

    @Test
    public void subOperatorChangeResetsSettingsUnlessSimIsAbsent() throws Exception {
        start(ROGERS, true);
        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        assertEquals("RGS", subOperator());
        assertTrue(wfcOn());

        sim(BELL, "");
        // With the SIM state SIM_REMOVED, a carrier config change keeps the stored sub-operator
        // "RGS" even though a Bell SIM is set.
        simState("SIM_REMOVED");
        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        assertEquals("RGS", subOperator());

        simState("IMSI");
        // Mode 1 is set first so the reset is visible: the Bell change puts the mode back to 2 and
        // turns Wi-Fi calling off.
        WfcFeatureUtil.setWfcMode(app(), 1);
        TestPhone.broadcast(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        assertEquals("BELL", subOperator());
        assertFalse(wfcOn());
        assertEquals(2, WfcFeatureUtil.getWfcMode(app()));
    }

    @Test
    public void err24RetryShowsStatusLastTryTurnsWfcOff() throws Exception {
        start(VIDEOTRON, true);
        // Fail cause 11005 on the "ims" APN is the error-24 path. It sets the err24 status and the
        // WFC_FAIL_ERROR24 flag.
        Intent fail = new Intent("android.intent.action.ACTION_DATA_FAIL_SM_CAUSE_IND")
                .putExtra("failCause", 11005).putExtra("apnType", "ims");
        send(fail);
        assertEquals(str(R.string.wifi_calling_status_err24_common), summary());
        assertTrue(WfcDBSetting.getBoolean(app(), "WFC_FAIL_ERROR24", false, 4));
        wifiConnected(-60);
        ims("EPDG", "REGISTERED");
        // The default here is true, so false means the flag was written false when registration
        // succeeded over EPDG.
        assertFalse(WfcDBSetting.getBoolean(app(), "WFC_FAIL_ERROR24", true, 4));

        // putExtra returns the same Intent, so "fail" keeps its earlier extras and each send only
        // replaces "retry". With retry false, Wi-Fi calling turns off and dialog 11 follows. With
        // retry true, only the disabling status is shown.
        send(fail.putExtra("retry", false));
        assertFalse(wfcOn());
        assertEquals(11, nextDialogType());
        send(fail.putExtra("retry", true));
        assertEquals(str(R.string.wifi_calling_status_disabling_common), summary());
    }

    @Test
    public void imsReportsSetStateAndNotification() throws Exception {
        start(WIND, true);
        wifiConnected(-60);
        // For a Wind SIM, NO_USER_INFO gives the invalid-SIM status and the frdm notification
        // text.
        send(new Intent("com.lge.ims.action.REGISTRATION_NOT_READY").putExtra("reason", "NO_USER_INFO"));
        assertEquals(str(R.string.wifi_calling_status_invalid_sim_common), summary());
        assertEquals(str(R.string.wificalling_error_notification_description2_frdm),
                notification().extras.getString("android.text"));

        ims("EPDG", "REGISTERED");
        assertEquals(str(R.string.ims_ready_common), notification().extras.getString("android.title"));
        ims("EPDG", "DEREGISTERING");
        assertNull(notification());
        // The default true means IMS_REG_STATUS must be sent explicitly false once deregistration
        // starts.
        assertFalse(lastBroadcast("com.lge.wfc.action.WFC_REGISTRATION").getBooleanExtra("IMS_REG_STATUS", true));
    }

    @Test
    public void strongerSignalStartsRegistration() throws Exception {
        start(ROGERS, true);
        wifiConnected(-80);
        // At -80 the summary stays empty, so no registration has begun.
        assertEquals("", summary());
        wifiSignal(-60);
        // The new level is set on the Wi-Fi state and also carried in the RSSI_CHANGED extra.
        // After it, the summary moves to enabling.
        send(new Intent(WifiManager.RSSI_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NEW_RSSI, -60));
        assertEquals(str(R.string.wifi_calling_status_enabling), summary());
    }

    @Test
    public void emergencyCallOverLteDropsWifiCallingIcon() throws Exception {
        start(ROGERS, true);
        wifiConnected(-60);
        ims("EPDG", "REGISTERED");
        // A call to 911 followed by an INVITE on rat "lte" clears the Wi-Fi calling notification
        // and reports IMS_REG_STATUS false.
        send(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "911"));
        send(new Intent("com.lge.ims.service.uc.processingINVITEMsg").putExtra("rat", "lte"));
        assertNull(notification());
        assertFalse(lastBroadcast("com.lge.wfc.action.WFC_REGISTRATION").getBooleanExtra("IMS_REG_STATUS", true));
    }

    @Test
    public void gpsTurnedOffAsksForLocationExceptOnBell() throws Exception {
        LocationManager location = app().getSystemService(LocationManager.class);
        start(BELL, true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestPhone.idle();
        // With a Bell SIM, GPS turning off raises no dialog.
        assertNull(latest());
        sim(ROGERS, "");
        // GPS is switched on and then off again, so the Rogers SIM sees a fresh off transition.
        // Accepting the location dialog here leaves Wi-Fi calling off.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        TestPhone.idle();
        assertEquals(str(R.string.wificalling_location_service_alert_msg), message(latest()));
        click(latest(), AlertDialog.BUTTON_POSITIVE);
        assertFalse(wfcOn());
    }

    @Test
    public void switchBackOnWithinThreeSecondsKeepsFollowingWifi() throws Exception {
        start(ROGERS, true);
        // The switch goes off and back on before later(3) moves time ahead. A later Wi-Fi
        // connection must still reach the enabling status.
        WfcFeatureUtil.setWfcSetting(app(), false);
        TestPhone.idle();
        WfcFeatureUtil.setWfcSetting(app(), true);
        TestPhone.idle();
        later(3);
        wifiConnected(-60);
        assertEquals(str(R.string.wifi_calling_status_enabling), summary());
    }

    @Test
    public void imsReportFromAnAppWithoutThePhonePermissionIsIgnored() throws Exception {
        start(ROGERS, true);
        wifiConnected(-60);
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app().getPackageManager()).installPackage(other);
        // The same registration report the ims() helper delivers, sent from another installed
        // package's context, changes neither the status nor the notification.
        app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(
                "com.lge.ims.action.REGISTRATION_STATE").putExtra("rat", "EPDG").putExtra("state", "REGISTERED"));
        TestPhone.idle();
        assertEquals(str(R.string.wifi_calling_status_enabling), summary());
        assertNull(notification());
    }
}
