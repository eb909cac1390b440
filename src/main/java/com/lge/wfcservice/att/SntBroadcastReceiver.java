/*
 * Handles one version-check broadcast and hands it to WfcServiceGlobal when that singleton exists,
 * or else to WfcServiceManager. If neither exists, it only logs an error.
 */
package com.lge.wfcservice.att;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lge.wfcservice.WfcServiceManager;
import com.lge.wfcsupport.CommonConfig;

public class SntBroadcastReceiver extends BroadcastReceiver {
    private static final String SNT_R2G_GETVERSION = "com.att.wificalling.r2ggetVersion";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || context == null) {
            WfcLog.d("Receiver Error non intent and non context");
            return;
        }

        if (CommonConfig.sDEBUG) WfcLog.d("action = " + intent.getAction());

        // Any other action is ignored.
        if(SNT_R2G_GETVERSION.equals(intent.getAction())) {
            WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
            if(wfcService != null) {
                wfcService.receiveVersionCheckBR(intent);
            } else {
                // Fallback for when the service singleton has not been created; the manager gets
                // the same intent.
                WfcServiceManager wfcServiceManager = WfcServiceManager.getInstance();
                if(wfcServiceManager != null) {
                    wfcServiceManager.processAttSntIneligible(intent);
                } else {
                    WfcLog.e("no service to handle");
                }
            }
        }
    }
}
