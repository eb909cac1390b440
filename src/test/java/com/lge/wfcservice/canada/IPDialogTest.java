/* IPDialog's dialog types and the activation page each operator's SIM leads to. */
package com.lge.wfcservice.canada;

import static com.lge.wfcservice.canada.CanadaPhone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.widget.TextView;

import com.lge.wfcservice.R;
import com.lge.wfcservice.TestPhone;
import com.lge.wfcsupport.WfcDBSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class IPDialogTest {
    /**
     * Builds IPDialog with the given dialog_type extra and runs it through setup, so its views
     * exist on return.
     */
    private static IPDialog open(int type) {
        return Robolectric.buildActivity(IPDialog.class, new Intent().putExtra("dialog_type", type))
                .setup().get();
    }

    private static String message(IPDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the positive button; returns the activity it started, or null. */
    private static Intent positive(IPDialog dialog) {
        // button1 is the positive button of the framework dialog layout. Idling lets the click's
        // work finish before the next started activity is read.
        dialog.findViewById(android.R.id.button1).performClick();
        TestPhone.idle();
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Sets the SIM, opens the dialog and presses positive. It returns the "url" extra when one is
     * present, otherwise the Intent's data URI. It fails with an exception if nothing was started.
     */
    private static String activationUrl(String numeric, String name, int type) {
        sim(numeric, name);
        Intent started = positive(open(type));
        return started.getStringExtra("url") != null ? started.getStringExtra("url")
                : started.getDataString();
    }

    /**
     * Replaces the TYPE_MOBILE NetworkInfo with one in the given state, marked available, with
     * subtype 0.
     */
    private static void mobile(NetworkInfo.DetailedState detail, NetworkInfo.State state) {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE,
                ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_MOBILE, 0, true, state));
    }

    @Test
    public void dialogTypesShowTheirViewsAndOpenTheirScreens() {
        IPDialog wifiOn = open(1);
        assertEquals("Wi-Fi is on", ((TextView) wifiOn.findViewById(R.id.title)).getText().toString());
        assertEquals("com.lge.wfcsettings/.WfcTutorialActivity",
                positive(wifiOn).getComponent().flattenToShortString());

        // Type 10 opens the Wi-Fi settings action aimed at the component named in
        // config_pick_wifi_ap_intent.
        Intent picker = positive(open(10));
        assertEquals(Settings.ACTION_WIFI_SETTINGS, picker.getAction());
        assertEquals(app().getString(R.string.config_pick_wifi_ap_intent),
                picker.getComponent().flattenToString());

        IPDialog weak = open(2);
        // Type 2 finishes on its own once later(10) has moved time ahead.
        later(10);
        assertTrue(weak.isFinishing());

        sim(WIND, "");
        IPDialog freedom = open(11);
        assertEquals(app().getString(R.string.wificalling_activation_msg_frdm), message(freedom));
        assertEquals("com.lge.wfcsettings.Settings", positive(freedom).getComponent().getClassName());
        assertTrue(freedom.isFinishing());

        IPDialog first = open(8);
        // A type 8 dialog that receives a new intent with type 12 finishes itself and relaunches
        // with type 12, which the started activity carries.
        first.onNewIntent(new Intent(first.getIntent()).putExtra("dialog_type", 12));
        assertTrue(first.isFinishing());
        assertEquals(12, nextDialogType());
    }

    @Test
    public void activationOpensTheSimOperatorsPage() {
        assertEquals("https://www.fido.ca/AndroidWiFi/", activationUrl(FIDO, "", 12));
        // A Bell numeric named "Virgin Plus" adds brand=virgin to the activation URL. A Telus SIM
        // named "Koodo" leads to the Koodo entitlement page.
        assertTrue(activationUrl(BELL, "Virgin Plus", 8).endsWith("brand=virgin"));
        assertEquals("https://ent.telus.com/acmegw-android/koodo/entitlement/e911",
                activationUrl(TELUS, "Koodo", 11));

        sim(VIDEOTRON, "");
        IPDialog videotron = open(12);
        assertEquals(app().getString(R.string.wificalling_activation_msg_default), message(videotron));
        // With no mobile connection, Videotron's positive button opens nothing. It finishes and
        // stores code 4, the no-cellular dialog code, for the service to show.
        mobile(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        videotron = open(11);
        assertNull(positive(videotron));
        assertTrue(videotron.isFinishing());
        assertEquals(4, WfcDBSetting.getInt(app().getContentResolver(), "WFC_SHOW_DIALOG", 0, 4));
        mobile(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        Intent view = positive(open(11));
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getDataString().startsWith("https://api.videotron.com/"));

        // With the provisioning switch at 1, the edited URL in System settings replaces the
        // operator's page, as shown for a Rogers SIM.
        Settings.System.putInt(app().getContentResolver(), "def_vowifi_provisioning_url_on_off", 1);
        Settings.System.putString(app().getContentResolver(), "def_vowifi_provisioning_url_edit", "https://test.example/");
        assertEquals("https://test.example/", activationUrl(ROGERS, "", 8));
    }

    @Test
    public void bellAndVirginActivationPagesLoadOverHttps() {
        // Bell pages are checked with and without the Virgin Plus name, on two dialog types.
        assertTrue(activationUrl(BELL, "", 8).startsWith("https://"));
        assertTrue(activationUrl(BELL, "Virgin Plus", 12).startsWith("https://"));
    }
}
