/*
 * Android service that, for user 0 only, registers one broadcast receiver for a fixed set of IMS,
 * Wi-Fi, location, connectivity, boot, shutdown and service-state actions. It also publishes a
 * provisioning flag into system settings. The flag comes from isWfcProvisioned, which reads the
 * "NativeVoWiFi_Enable" row from an IMS node content provider. The receiver lives from onCreate
 * until onDestroy unregisters it, and binding hands out no binder.
 */
package com.lge.wfcservice.spr;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.UserHandle;
import android.provider.Settings;
import android.util.Log;

public class SPRWfcService extends Service {
    private BroadcastReceiver br = null;
    private static final String TAG = "SPRWfcService";

    @Override
    public void onCreate() {
        // Any other user skips both the registration and the settings write. br then stays null,
        // and onDestroy has nothing to unregister.
        if (UserHandle.myUserId() == 0) {
            Log.d(TAG, "create broadcastreceiver");
            br = new SprintWiFiCallBroadcastReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.lge.intent.action.IMS_REGISTRATION_STATE");
            intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            intentFilter.addAction("com.lge.sprintnativewfc.settings.WFC_ENABLE_COMPLETED");
            intentFilter.addAction("com.lge.intent.action.CALLING_PLUS_CHANGED");
            intentFilter.addAction("android.location.PROVIDERS_CHANGED");
            intentFilter.addAction("com.lge.setting.wifi.WFC_GPS_DISABLE");
            intentFilter.addAction("android.net.wifi.STATE_CHANGE");
            intentFilter.addAction(Intent.ACTION_SHUTDOWN);
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            intentFilter.addAction("com.lge.sprintwificallsupport.RI_STATE_REQUEST");
            intentFilter.addAction("com.lge.intent.action.IMS_PRE_RETRY");
            intentFilter.addAction("com.lge.intent.action.IMS_USER_RETRY");
            intentFilter.addAction("com.lge.sprintnativewfc.REQUEST_UPDATE_ADDRESS");
            intentFilter.addAction("com.lge.intent.action.WFC_AUTH_USER_RETRY");
            intentFilter.addAction("android.location.MODE_CHANGED");
            intentFilter.addAction("com.lge.intent.action.WFC_SMF_STATUS");
            intentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
            intentFilter.addAction("com.lge.intent.action.BLACKLISTED_COUNTRY");
            intentFilter.addAction("com.lge.intent.action.refreshok");
            intentFilter.addAction("com.lge.sprintnativewfc.settings.SETUP_WFC_TIMER");
            intentFilter.addAction("com.lge.intent.action.WFC_LOCATION_ENABLED");
            intentFilter.addAction("android.intent.action.SERVICE_STATE");

            registerReceiver(br, intentFilter);
            // Stores 1 when the node reads as provisioned and 0 otherwise. The provider is queried
            // on each creation, so the setting is refreshed every time the service starts.
            Settings.System.putInt(getContentResolver(),
                    "def_vowifi_disable_enable_service", isWfcProvisioned() ? 1 : 0);
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "");
        // The null check covers services created for other users and a repeated destroy, where
        // unregistering an unknown receiver would throw.
        if (br != null) {
            unregisterReceiver(br);
            br = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "");
        // Returning null gives binding clients no interface. The true from onUnbind asks the
        // system to call onRebind on a later bind.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "");
        return true;
    }

    /**
     * Queries rows whose key equals "NativeVoWiFi_Enable" and reads column 1, the value, of the
     * first row only. The default "0" holds when the cursor is null or empty, or when the query
     * throws. Any value other than the exact string "0", such as "1", yields true.
     */
    private boolean isWfcProvisioned() {
        String nativeVoWiFiEnableNode = "NativeVoWiFi_Enable";
        Uri uriImsNodeDb = Uri.parse("content://com.lge.ims.node/ims_node");
        String nodeKey = "key";
        String nodeValue = "value";
        String selection = nodeKey+"=?";
        String[] projection = {
                nodeKey,
                nodeValue
        };
        Cursor cursor = null;
        String result = "0";
        boolean rtnVal;

        Log.d(TAG, "isWfcProvisioned");

        try {
            cursor = getContentResolver().query(uriImsNodeDb, projection, selection, new String[] {
                    nativeVoWiFiEnableNode
            }, null);

            if (cursor != null && cursor.moveToFirst()) {
                result = cursor.getString(1);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        } finally {
            // Closing in finally releases the cursor on the success, empty and exception paths
            // alike.
            if (cursor != null) {
                cursor.close();
            }
        }

        if ("0".equals(result)) {
            rtnVal = false;
        } else {
            rtnVal = true;
        }
        Log.d(TAG, "isWfcProvisioned = " + rtnVal);
        return rtnVal;
    }
}
