/*
 * Test helpers: the phone's operator and carrier config, and a fresh WfcServiceManager.
 */
package com.lge.wfcservice;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;

public final class TestPhone {
    private TestPhone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The build's operator (target_operator) and whether its carrier config offers Wi-Fi calling. */
    public static void setOperator(String targetOperator, boolean wfcAvailable) {
        ShadowSystemProperties.override("ro.vendor.lge.build.target_operator", targetOperator);
        PersistableBundle config = new PersistableBundle();
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_WFC_IMS_AVAILABLE_BOOL, wfcAvailable);
        config.putBoolean(CarrierConfigManager.KEY_CARRIER_DEFAULT_WFC_IMS_ENABLED_BOOL, true);
        config.putInt(CarrierConfigManager.KEY_CARRIER_DEFAULT_WFC_IMS_MODE_INT, 2);
        shadowOf(app().getSystemService(CarrierConfigManager.class))
                .setConfigForSubId(SubscriptionManager.getDefaultSubscriptionId(), config);
    }

    /** Drops the manager the Application made, so the next start builds a new one. */
    public static void resetManager() throws Exception {
        Field instance = WfcServiceManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        shadowOf(app()).clearStartedServices();
    }

    public static void broadcast(String action) {
        app().sendBroadcast(new Intent(action));
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The class of the service the app started last, or null. */
    public static String startedService() {
        Intent intent = null;
        for (Intent next; (next = shadowOf(app()).getNextStartedService()) != null; ) {
            intent = next;
        }
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** The last broadcast the app sent with this action, or null. */
    public static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            last = action.equals(intent.getAction()) ? intent : last;
        }
        return last;
    }
}
