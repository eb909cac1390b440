/*
 * Robolectric tests that start the app's Wi-Fi calling service for operator 6 and check its opt-in
 * notification, its stored MDN and how it reacts to SIM, boot, locale and VoLTE events. Each test
 * stores the operator, runs the app's onCreate so it picks WfcServiceVZW, creates that service,
 * and then sends broadcasts or writes settings. Delayed work is reached by moving the paused main
 * looper's clock with after(). Results are read from WfcDBSetting keys for operator 6, from
 * Settings.Global and Settings.System values and from notification 101.
 */
package com.lge.wfcservice.vzw;

import static com.lge.wfcservice.TestPhone.lastBroadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemProperties;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WfcServiceVZWTest {
    /**
     * Action of the receiver the service registers; tests send it with a "reason" extra to report
     * how an opt-in attempt ended.
     */
    private static final String OPT_IN = "com.lge.wfcsettings.optin_notification";
    private static final String TAP_TEXT = "Tap to turn on Wi-Fi Calling";
    /**
     * The IMS stub keeps VoLTE state in this Settings.Global key, so the service's VoLTE observer
     * is registered on this URI and can be counted here.
     */
    private static final Uri VOLTE_STATE = Settings.Global.getUriFor("ims_volte_state");

    private Application mApp;
    private ContentResolver mResolver;
    private NotificationManager mNm;

    @Before
    public void setUp() throws Exception {
        TestPhone.resetManager();
        mApp = TestPhone.app();
        mResolver = mApp.getContentResolver();
        mNm = mApp.getSystemService(NotificationManager.class);
        // Set before any test calls mApp.onCreate(), both in start() and in the first-boot test.
        TestPhone.setOperator("VZW", true);
        // The phone's settings provider presets the opted-in MDN to 0 (not opted in).
        Settings.System.putString(mResolver, "def_vowifi_mdn", "0");
    }

    /** The app starts the vzw/ service for the stored operator 6; the service is then created. */
    private ServiceController<WfcServiceVZW> start(String simState) {
        // Written before onCreate so the service sees this SIM state from creation; tests pass
        // "LOADED" or "NOT_READY".
        ShadowSystemProperties.override("proxy.sim_state.intent", simState);
        // Operator 6 is stored before onCreate, and the assertion that follows checks that the app
        // then asked to start WfcServiceVZW. The instance is created through Robolectric, and the
        // returned controller lets a test destroy it.
        WfcDBSetting.putInt(mApp, "WFC_OPERATOR", 6, 1);
        mApp.onCreate();
        assertEquals(WfcServiceVZW.class.getName(), TestPhone.startedService());
        return Robolectric.buildService(WfcServiceVZW.class).create();
    }

    private boolean optInDisabled() {
        // Reads false while the key is unset.
        return WfcDBSetting.getBoolean(mApp, "OPT_IN_NOTI_DISABLED", false, 6);
    }

    private Notification optIn() {
        // Null while notification 101 is not posted; tests use it to check both presence and
        // absence.
        return shadowOf(mNm).getNotification(101);
    }

    private void send(String action, String key, String value) {
        mApp.sendBroadcast(new Intent(action).putExtra(key, value));
        // Idling lets the receiver run before the assertions; work the service delays still needs
        // after().
        TestPhone.idle();
    }

    private void after(int millis) {
        // Runs every delayed message that falls due within millis; after(1999) then after(1)
        // splits a 2000 ms delay to pin its exact length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    // V1
    @Test
    public void serviceStartMigratesMdnAndRegistersReceiverAndVolteObserver() {
        // Values in the old SharedPreferences file stand for an earlier install, which service
        // creation must copy into WfcDBSetting.
        mApp.getSharedPreferences("wfcservice_vzw", 0).edit()
                .putString("sim_mdn", "5551234").putBoolean("optin_notification_dismissed", true).commit();
        ServiceController<WfcServiceVZW> service = start("LOADED");

        assertEquals("5551234", WfcDBSetting.getString(mApp, "SIM_MDN", null, 6));
        assertTrue(WfcDBSetting.getBoolean(mApp, "OPT_IN_NOTI_DISABLED", false, 6));
        assertTrue(shadowOf(mApp).hasReceiverForIntent(new Intent(OPT_IN)));
        assertEquals(1, shadowOf(mResolver).getContentObservers(VOLTE_STATE).size());

        // Destroying the service must remove both the receiver and the observer registered at
        // creation.
        service.destroy();
        assertFalse(shadowOf(mApp).hasReceiverForIntent(new Intent(OPT_IN)));
        assertEquals(0, shadowOf(mResolver).getContentObservers(VOLTE_STATE).size());
    }

    // V2
    @Test
    public void bootWithSimLoadedPostsOptInNotification() {
        start("LOADED");
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);

        Notification n = optIn();
        assertNotNull(n);
        assertEquals(TAP_TEXT, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals("com.lge.wfcsettings.vzw.Confirmation", tap.getAction());
        assertTrue(tap.getBooleanExtra("settings", false));
        assertTrue(tap.getBooleanExtra("notification", false));
    }

    // V3
    @Test
    public void simLoadedWithNewMdnResetsWfcAndOffersOptInAgain() {
        // The opted-in MDN is 5551234 with Wi-Fi calling on. Once the SIM reports 5559999, the
        // mismatch turns both WFC settings off, broadcasts enable_complete with enabled=false,
        // resets def_vowifi_mdn to "0", stores the new MDN and offers opt-in again.
        Settings.System.putString(mResolver, "def_vowifi_mdn", "5551234");
        Settings.Global.putInt(mResolver, Settings.Global.WFC_IMS_ENABLED, 1);
        Settings.Global.putInt(mResolver, Settings.Global.WFC_IMS_ROAMING_ENABLED, 1);
        start("NOT_READY");
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setLine1Number("5559999");

        send("android.intent.action.SIM_STATE_CHANGED", "ss", "LOADED");
        // The MDN check runs 2000 ms after SIM_STATE_CHANGED reports LOADED.
        after(2000);

        assertEquals(0, Settings.Global.getInt(mResolver, Settings.Global.WFC_IMS_ENABLED, -1));
        assertEquals(0, Settings.Global.getInt(mResolver, Settings.Global.WFC_IMS_ROAMING_ENABLED, -1));
        assertFalse(lastBroadcast("com.lge.wfcsettings.enable_complete").getBooleanExtra("enabled", true));
        assertEquals("0", Settings.System.getString(mResolver, "def_vowifi_mdn"));
        assertEquals("5559999", WfcDBSetting.getString(mApp, "SIM_MDN", null, 6));
        assertNotNull(optIn());
    }

    @Test
    public void mdnMigratesOnceFromVoWifiMdnWhenNoPreferenceHoldsIt() {
        Settings.System.putString(mResolver, "def_vowifi_mdn", "5553333");
        start("LOADED").destroy();
        assertEquals("5553333", WfcDBSetting.getString(mApp, "SIM_MDN", null, 6));

        // On a second creation SIM_MDN is already set, so the old preferences are not copied
        // again; the stored MDN stays 5553333 and the dismissed flag does not carry over.
        mApp.getSharedPreferences("wfcservice_vzw", 0).edit()
                .putString("sim_mdn", "5551234").putBoolean("optin_notification_dismissed", true).commit();
        Robolectric.buildService(WfcServiceVZW.class).create();
        assertEquals("5553333", WfcDBSetting.getString(mApp, "SIM_MDN", null, 6));
        assertFalse(optInDisabled());
    }

    @Test
    public void mdnCheckWaitsTwoSecondsThenRestoresUserSettingsAndOffersOptIn() {
        // Starts at 0. The first boot raises it to 1, and the delayed MDN check puts back the
        // user's 0.
        Settings.Global.putInt(mResolver, Settings.Global.WFC_IMS_ENABLED, 0);
        mApp.onCreate();
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED); // first boot: carrier defaults, service started
        assertEquals(WfcServiceVZW.class.getName(), TestPhone.startedService());
        assertEquals(1, Settings.Global.getInt(mResolver, Settings.Global.WFC_IMS_ENABLED, -1));
        Robolectric.buildService(WfcServiceVZW.class).create();

        send("android.intent.action.SIM_STATE_CHANGED", "ss", "LOADED");
        // At 1999 ms the check has not run; the next 1 ms makes it fire.
        after(1999);
        assertNull(optIn());
        after(1);
        assertEquals(0, Settings.Global.getInt(mResolver, Settings.Global.WFC_IMS_ENABLED, -1));
        assertNotNull(optIn());

        // A new SIM while not opted in: the MDN is stored, nothing to switch off.
        shadowOf(mApp.getSystemService(TelephonyManager.class)).setLine1Number("5559999");
        send("android.intent.action.SIM_STATE_CHANGED", "ss", "LOADED");
        after(2000);
        assertEquals("5559999", WfcDBSetting.getString(mApp, "SIM_MDN", null, 6));
        // Null means no enable_complete broadcast: with no opted-in MDN there is nothing to switch
        // off.
        assertNull(lastBroadcast("com.lge.wfcsettings.enable_complete"));
    }

    @Test
    public void optInNetworkErrorDisablesOnTheThirdThenLocaleChangeShowsNothing() {
        start("LOADED");
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // A network_error keeps the notification posted for the first two reports. The third one
        // disables opt-in and cancels it, and the disabled flag also stops a later locale change
        // from posting it.
        send(OPT_IN, "reason", "network_error");
        send(OPT_IN, "reason", "network_error");
        assertFalse(optInDisabled());
        assertNotNull(optIn());

        send(OPT_IN, "reason", "network_error");
        assertTrue(optInDisabled());
        assertNull(optIn());

        TestPhone.broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertNull(optIn());
    }

    @Test
    public void simRemovedDismissesLocaleChangeRepostsAndOptInSuccessDisables() {
        start("LOADED");
        TestPhone.broadcast(Intent.ACTION_BOOT_COMPLETED);
        // A removed SIM cancels the notification. A locale change reposts it while opt-in is not
        // disabled.
        send("android.intent.action.SIM_STATE_CHANGED", "ss", "SIM_REMOVED");
        assertNull(optIn());

        TestPhone.broadcast(Intent.ACTION_LOCALE_CHANGED);
        assertNotNull(optIn());

        // A null reason leaves the offer posted; only "success" disables it here.
        send(OPT_IN, "reason", null);
        assertNotNull(optIn());
        send(OPT_IN, "reason", "success");
        assertTrue(optInDisabled());
        assertNull(optIn());
    }

    @Test
    public void volteChangeRechecksAfterOneSecondOnlyWithSimLoaded() {
        start("LOADED");
        // Writing the key notifies the service's VoLTE observer, and its recheck posts the
        // notification exactly 1000 ms later.
        Settings.Global.putInt(mResolver, "ims_volte_state", 1);
        after(999);
        assertNull(optIn());
        after(1);
        assertNotNull(optIn());

        // Once the SIM is removed, a VoLTE change posts nothing even after the full second.
        send("android.intent.action.SIM_STATE_CHANGED", "ss", "SIM_REMOVED");
        Settings.Global.putInt(mResolver, "ims_volte_state", 0);
        after(1000);
        assertNull(optIn());
    }
}
