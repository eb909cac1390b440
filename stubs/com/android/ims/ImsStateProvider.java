/*
 * Stand-in for the phone's IMS stack, so the app builds and runs under Robolectric.
 * The IMS stack publishes its registration, call and VoLTE state; here each value lives in a
 * Settings.Global key, so a run sets it with Settings.Global.putInt and registered observers
 * are notified through the content resolver:
 *   ims_reg_state          registration state (1 = registered)
 *   ims_reg_network_type   network type of the registration (18 = IWLAN)
 *   ims_call_state         IMS call state (1 = in a call)
 *   ims_volte_state        VoLTE state
 * All read 0 when unset.
 */
package com.android.ims;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.provider.Settings;

public final class ImsStateProvider {
    private static final String KEY_REG_STATE = "ims_reg_state";
    private static final String KEY_REG_NETWORK_TYPE = "ims_reg_network_type";
    private static final String KEY_CALL_STATE = "ims_call_state";
    private static final String KEY_VOLTE_STATE = "ims_volte_state";

    private ImsStateProvider() {
    }

    /** Registration: its state and the network type it runs over. */
    public static final class RegState {
        private RegState() {
        }

        public static int getState(ContentResolver resolver) {
            return Settings.Global.getInt(resolver, KEY_REG_STATE, 0);
        }

        public static int getNetworkType(ContentResolver resolver) {
            return Settings.Global.getInt(resolver, KEY_REG_NETWORK_TYPE, 0);
        }

        /** The observer is told when either the state or the network type changes. */
        public static void registerObserver(ContentResolver resolver, ContentObserver observer) {
            resolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_REG_STATE), false, observer);
            resolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_REG_NETWORK_TYPE), false, observer);
        }

        public static void unregisterObserver(ContentResolver resolver, ContentObserver observer) {
            resolver.unregisterContentObserver(observer);
        }
    }

    /** IMS call state. */
    public static final class CallState {
        private CallState() {
        }

        public static int getState(ContentResolver resolver) {
            return Settings.Global.getInt(resolver, KEY_CALL_STATE, 0);
        }

        /** The observer is also told when the network type moves a call on or off Wi-Fi. */
        public static void registerObserver(ContentResolver resolver, ContentObserver observer) {
            resolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_CALL_STATE), false, observer);
            resolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_REG_NETWORK_TYPE), false, observer);
        }
    }

    /** VoLTE state; the app only watches it for changes. */
    public static final class VoLteState {
        private VoLteState() {
        }

        public static void registerObserver(ContentResolver resolver, ContentObserver observer) {
            resolver.registerContentObserver(
                    Settings.Global.getUriFor(KEY_VOLTE_STATE), false, observer);
        }

        public static void unregisterObserver(ContentResolver resolver, ContentObserver observer) {
            resolver.unregisterContentObserver(observer);
        }
    }
}
