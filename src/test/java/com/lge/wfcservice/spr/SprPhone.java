/*
 * Test helpers for spr/: the other apps' providers, a status bar that records its icon, Wi-Fi,
 * location and support type, the app started with operator 5, and the receiver's statics put back.
 */
package com.lge.wfcservice.spr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.android.internal.statusbar.IStatusBarService;
import com.lge.ims.ImsNodeProvider;
import com.lge.sprintnativewfc.settings.WifiCallingBaseDBHelperProvider;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Static-only helper: setUp runs first in each test and puts back the receiver's statics, the
 * providers, the status bar stub, the support type, the geocoder answers and the roaming flag, so
 * the other helpers start from the same state.
 */
final class SprPhone {
    /**
     * Prefix for the app's own actions; ims() and the tests append a suffix, as in ACTION +
     * "IMS_REGISTRATION_STATE".
     */
    static final String ACTION = "com.lge.intent.action.";
    static final String ENABLE_COMPLETED = "com.lge.sprintnativewfc.settings.WFC_ENABLE_COMPLETED";
    static final String RI_REQUEST = "com.lge.sprintwificallsupport.RI_STATE_REQUEST";
    static final String RI_CHANGED = "com.lge.sprintwificallsupport.RI_STATE_CHANGED";
    /**
     * setUp registers WifiCallingBaseDBHelperProvider under this authority, and apRows queries the
     * same Uri, so both point at one provider.
     */
    static final Uri AP_TABLE = Uri.parse(
            "content://com.lge.sprintnativewfc.settings.WifiCallingBaseDBHelperProvider/wificalling");

    /** The status bar's Wi-Fi calling slot: last icon set and whether it shows. */
    static int sIcon;
    static boolean sIconVisible;
    /**
     * The receiver's non-final statics with the values they had at the first setUp; null until
     * then.
     */
    private static Map<Field, Object> sStatics;

    /** Geocoder answers with the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class GeocoderShadow {
        /**
         * Returned as is, so addresses that location() adds after a Geocoder is made are still
         * seen; setUp swaps in a new empty list.
         */
        static List<Address> sAddresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Ignores the coordinates and max, so every address a test added comes back in the
            // order added, even more than max.
            return sAddresses;
        }
    }

    private SprPhone() {
    }

    static void setUp() throws Exception {
        // Captured only on the first call, so values an earlier test left in the receiver are
        // never taken as the defaults.
        if (sStatics == null) {
            sStatics = new HashMap<>();
            for (Field f : SprintWiFiCallBroadcastReceiver.class.getDeclaredFields()) {
                // Final statics are skipped, since Field.set on a static final field throws
                // IllegalAccessException even after setAccessible.
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    sStatics.put(f, f.get(null));
                }
            }
        }
        // Each captured field, null ones included, gets its first value back before start()
        // creates the app.
        for (Map.Entry<Field, Object> e : sStatics.entrySet()) {
            e.getKey().set(null, e.getValue());
        }
        // The authority matches the Uri that start() inserts the NativeVoWiFi_Enable node into.
        Robolectric.setupContentProvider(ImsNodeProvider.class, "com.lge.ims.node");
        Robolectric.setupContentProvider(WifiCallingBaseDBHelperProvider.class,
                AP_TABLE.getAuthority());
        sIcon = 0;
        sIconVisible = false;
        // A proxy stands in for the status bar service and only records: setIcon's third argument
        // goes to sIcon and setIconVisibility's second goes to sIconVisible. Every other call does
        // nothing and returns null, except asBinder, which returns a new Binder.
        ShadowServiceManager.addBinderService(Context.STATUS_BAR_SERVICE, IStatusBarService.class,
                (IStatusBarService) Proxy.newProxyInstance(IStatusBarService.class.getClassLoader(),
                        new Class<?>[] {IStatusBarService.class}, (proxy, method, args) -> {
                            if (method.getName().equals("setIcon")) {
                                sIcon = (Integer) args[2];
                            } else if (method.getName().equals("setIconVisibility")) {
                                sIconVisible = (Boolean) args[1];
                            }
                            return method.getName().equals("asBinder") ? new Binder() : null;
                        }));
        // Support type "0" is neither "1" nor "2", so each test starts as plain Wi-Fi calling
        // until it calls type().
        type("0");
        // A fresh list is needed because location() only appends, and addresses from an earlier
        // test would otherwise carry over.
        GeocoderShadow.sAddresses = new ArrayList<>();
        shadowOf(TelephonyManager.getDefault()).setIsNetworkRoaming(false);
        TestPhone.resetManager();
        TestPhone.setOperator("SPR", true);
    }

    /** Support type: "1" calling plus, "2" VoLTE, else Wi-Fi calling. */
    static void type(String supportType) {
        // Only reads made after this call see the new value, so tests switch type before the
        // broadcast whose handling should change.
        ShadowSystemProperties.override("persist.product.lge.ims.callingplus", supportType);
    }

    /** Writes the IMS app's NativeVoWiFi_Enable node, starts the app with operator 5 stored
     * and creates the service the app starts. */
    static void start(String nativeVoWiFiEnable) {
        // The node and WFC_OPERATOR are written before onCreate, which is where the app picks and
        // starts its service, as the assert below checks.
        ContentValues values = new ContentValues();
        values.put("key", "NativeVoWiFi_Enable");
        values.put("value", nativeVoWiFiEnable);
        TestPhone.app().getContentResolver().insert(
                Uri.parse("content://com.lge.ims.node/ims_node"), values);
        WfcDBSetting.putInt(TestPhone.app(), "WFC_OPERATOR", 5, 1);
        TestPhone.app().onCreate();
        assertEquals(SPRWfcService.class.getName(), TestPhone.startedService());
        // Robolectric only records a started service, so the service is built and created here to
        // run its onCreate.
        Robolectric.buildService(SPRWfcService.class).create();
    }

    /** Wi-Fi on and connected to ssid, or on and disconnected when ssid is null. */
    static void wifi(String ssid) {
        Context app = TestPhone.app();
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.WIFI_ON, 1);
        boolean up = ssid != null;
        shadowOf(app.getSystemService(ConnectivityManager.class)).setNetworkInfo(
                ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(up
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true,
                        up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        WifiManager wm = app.getSystemService(WifiManager.class);
        // With a null ssid the connection info is left as it was, so the app still sees the last
        // SSID that was set.
        if (up) {
            shadowOf(wm).setConnectionInfo(new WifiInfo.Builder().setSsid(ssid.getBytes()).build());
        }
        // Scan results are cleared on each call, so a test that wants results sets them after
        // wifi(), as roveInRowsPerAddressAndNetwork does.
        shadowOf(wm).setScanResults(new ArrayList<>());
    }

    /** A location fix whose address is in the given country. */
    static void location(String country) {
        LocationManager lm = TestPhone.app().getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER,
                new Location(LocationManager.NETWORK_PROVIDER));
        // The locale stays US whatever the country; only setCountryCode follows the argument, so
        // "FR" gives a US-locale address in FR.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "1 Main St");
        address.setCountryCode(country);
        // Appends, so two calls give two addresses and the geocoder returns both, the first call's
        // first.
        GeocoderShadow.sAddresses.add(address);
    }

    static void send(Intent intent) throws Exception {
        TestPhone.app().sendBroadcast(intent);
        // Idling after the broadcast lets the receivers, and any work they post, run before the
        // test asserts.
        idle();
    }

    static void send(String action) throws Exception {
        send(new Intent(action));
    }

    /**
     * Any of the three may be null; putExtra stores the null, and the receiver reads null for it.
     */
    static void ims(String state, String network, String reason) throws Exception {
        send(new Intent(ACTION + "IMS_REGISTRATION_STATE").putExtra("state", state)
                .putExtra("network", network).putExtra("reason", reason));
    }

    /** Runs the main looper and the receiver's background looper until both are idle. */
    static void idle() throws Exception {
        // Read again on each pass, since the receiver can create or replace this looper while the
        // main looper runs.
        Field f = SprintWiFiCallBroadcastReceiver.class.getDeclaredField("sCheckInternetHandlerLooper");
        f.setAccessible(true);
        // Three rounds are run because work on either looper can post to the other; a single round
        // could leave that follow-up work unrun.
        for (int i = 0; i < 3; i++) {
            TestPhone.idle();
            Looper looper = (Looper) f.get(null);
            // Skipped while the looper is still null or its thread has ended.
            if (looper != null && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }

    /** Lets time pass, then runs what became due. */
    static void later(long millis) throws Exception {
        // Only the main looper's clock moves; idle() then drains both loopers, so later(10000)
        // runs a task posted 10 s ahead on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        idle();
    }

    /** The text of the app's Wi-Fi calling notification, or null. */
    static String noti() {
        NotificationManager nm = TestPhone.app().getSystemService(NotificationManager.class);
        // Returns the text of the first notification in the list, so with several posted the rest
        // are not seen; null when none is posted.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        }
        return null;
    }

    static String text(int id) {
        return TestPhone.app().getString(id);
    }

    /** The access-point table's rows as "ap_name is_checked_ap is_ap_enabled". */
    static String apRows() {
        List<String> rows = new ArrayList<>();
        // No selection or sort order is given, so rows come in the provider's own order.
        try (Cursor c = TestPhone.app().getContentResolver().query(AP_TABLE,
                new String[] {"ap_name", "is_checked_ap", "is_ap_enabled"}, null, null, null)) {
            while (c.moveToNext()) {
                // Each column is read as a string, which yields rows such as "Cafe 1 true", the
                // form the tests expect.
                rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2));
            }
        }
        // List.toString joins the rows as "[Cafe 1 true, Hotspot 0 false]"; an empty table gives
        // "[]".
        return rows.toString();
    }
}
