/*
 * Routes system and app broadcasts to the WfcServiceGlobal singleton by matching the intent action
 * against a fixed set of strings. Each branch reads at most one extra and calls one or two service
 * methods, so all lasting state lives in the service, not here. The receiver returns early when
 * the intent, the context or the service instance is missing, and it ignores any action it does
 * not list.
 */
package com.lge.wfcservice.att;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.TelephonyIntents;
import com.lge.wfcsupport.CommonConfig;

public class EnablerReceiver extends BroadcastReceiver {

    /**
     * Copied from CommonConfig once, when the class loads; later changes to CommonConfig.sDEBUG
     * are not seen here.
     */
    private static boolean sDEBUG = CommonConfig.sDEBUG;
    /**
     * Compared with the SIM state extra to detect that the card was taken out.
     */
    private static final String INTENT_VALUE_ICC_REMOVED = "SIM_REMOVED";

    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || context == null) {
            WfcLog.e("Receiver Error non intent and non context");
            return;
        }

        if (sDEBUG) WfcLog.i("action = " + intent.getAction());

        String action = intent.getAction();
        // The singleton may not exist yet; every branch below needs it, so a null instance ends
        // handling.
        WfcServiceGlobal tService = WfcServiceGlobal.getInstance();

        if(tService == null) {
            WfcLog.e("No WfcServiceGlobal");
            return;
        }

        if("com.lge.wfcservice.action.WFC_ENABLE_REQUEST".equals(action)) {
            // A missing extra defaults to 4, so only an explicit state of 6 starts enabling; any
            // other value is only logged.
            int state = intent.getIntExtra("state", 4);
            WfcLog.d("WFC_ENABLE_REQUEST, state : " + state);
            if (state == 6) {
                tService.processWfcEnable();
            }
        } else if (TelephonyIntents.ACTION_SIM_STATE_CHANGED.equals(action)) {
            // The "ss" extra carries the SIM state; states other than loaded and removed fall
            // through and do nothing.
            String iccState = intent.getStringExtra("ss");
            if (IccCardConstants.INTENT_VALUE_ICC_LOADED.equals(iccState)) {
                if (sDEBUG) {
                    WfcLog.d("SIM_STATE_CHANGED : " + iccState);
                    // Runs only when debug is on, and only to log the subscriber ID.
                    TelephonyManager sim_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    String simState_imsi = sim_telephonyManager.getSubscriberId();
                    WfcLog.d("STATE GET IMSI : " + simState_imsi);
                }
                // The swap check runs before the loaded callback, so the service learns about a
                // changed SIM before it reacts to the load.
                tService.simSwapCheck();
                tService.onUiccLoaded();
            } else if (INTENT_VALUE_ICC_REMOVED.equals(iccState)) {
                if (sDEBUG) WfcLog.d("SIM_STATE_CHANGED : " + iccState);
                tService.cleanup();
            }
        } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
            // A missing extra reads as false, which is handled like airplane mode being turned
            // off.
            boolean airplaneModeOn = intent.getBooleanExtra("state", false);

            if (!airplaneModeOn) {
                WfcLog.d("Airplanemode off");
                tService.ProcessBackgroundSESCheck(true);
            }
        } else if ("com.lge.wfcservice.action.WFC_BGRD_ENT_RETRY_TIMER".equals(action)) {
            // The retry timer passes false where the airplane-mode path passes true.
            tService.ProcessBackgroundSESCheck(false);
        } else if ("com.lge.wfcservice.action.UPDATE_SERVER_URL".equals(action)) {
            String server_info = intent.getStringExtra("url");
            tService.setServerURL(server_info);
        } else if("com.lge.wfcservice.action.WFC_DAILY_TIMER".equals(action)) {
            // Re-arms the daily alarm first, then runs the check with the flag that passDailyCheck
            // returns.
            tService.cancelAndSetDailyAlarm();
            tService.ProcessBackgroundSESCheck(tService.passDailyCheck());
        } else if("com.lge.wfcsettings.action.WFC_UPDATE_ADDRESS".equals(action)) {
            tService.ProcessWebSheetRequest();
        } else if("com.lge.wfcsettings.action.WFC_SETTING_DESTROYED".equals(action)) {
            String tState = intent.getStringExtra("state");
            // The state extra may be null; it is passed on unchanged.
            tService.onReceiveSntIntent(tState);
        } else if("com.lge.wfcservice.action.WFC_SNT_CHECKING_TIMER".equals(action)) {
            // Passes the action string itself as the state value.
            tService.onReceiveSntIntent("com.lge.wfcservice.action.WFC_SNT_CHECKING_TIMER");
        } else if(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED.equals(action)) {
            // Carrier config changes and IMS config changes both lead to the same activation
            // update.
            tService.updateActivationATT();
        } else if("com.android.intent.action.IMS_CONFIG_CHANGED".equals(action)) {
            tService.updateActivationATT();
        }
    }
}
