/*
 * Passes boot-completed and carrier-config-changed broadcasts on to the WfcServiceManager
 * singleton. Null context or intent ends the call after an error log, and other actions are
 * ignored.
 */
package com.lge.wfcservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.CarrierConfigManager;

import com.lge.wfcsupport.CommonConfig;

public class EnablerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) {
            WfcLog.e("Context is null");
            return;
        }

        if (intent == null) {
            WfcLog.e("Intent is null");
            return;
        }

        final String action = intent.getAction();
        if (CommonConfig.sDEBUG)
            WfcLog.i("action = " + action);

        // WfcService creates the manager only for user 0, so in other users this lookup may return
        // null and the broadcast is dropped.
        final WfcServiceManager service = WfcServiceManager.getInstance();
        if (service == null) {
            WfcLog.e("Service is null");
            return;
        }

        // Any other action falls through without a call.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            service.onBootCompleted();
        } else if (CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED.equals(action)) {
            service.onCarrierConfigLoaded();
        }
    }
}
