/*
 * Broadcast receiver that turns incoming intents into calls on the WfcServiceTLS singleton. SIM
 * loaded and boot completed both run a SIM swap check followed by an entitlement check, and SIM
 * removal resets the service. Settings, timer, connectivity and IMS registration actions each map
 * to one Process method. Nothing happens when either argument is null or the singleton does not
 * exist yet, so such broadcasts are dropped. Actions not listed are ignored.
 */
package com.lge.wfcservice.telus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.TelephonyIntents;
import com.lge.wfcsupport.CommonConfig;

public class  EnablerReceiver extends BroadcastReceiver {
    /**
     * Copied once at class load; it only gates extra logging and never changes which service calls
     * run.
     */
    private static boolean  sDEBUG = CommonConfig.sDEBUG ;
    private static final String INTENT_VALUE_ICC_REMOVED = "SIM_REMOVED";
    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null || context == null) {
            WfcLog.d("Receiver Error non intent and non context");
            return;
        }

        if(sDEBUG) WfcLog.i("action = " + intent.getAction());
        String action = intent.getAction();
        WfcServiceTLS service = WfcServiceTLS.getInstance();
        if(service == null) {
            WfcLog.e("No WfcServiceTLS");
            return;
        }

        if(TelephonyIntents.ACTION_SIM_STATE_CHANGED.equals(action)) {
            String sim_state = intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE);

            if(IccCardConstants.INTENT_VALUE_ICC_LOADED.equals(sim_state)) {
                if(sDEBUG) {
                    WfcLog.d("SIM_STATE_CHANGED : " + sim_state);
                    // The subscriber ID is fetched only in debug builds and only to be logged.
                    TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    WfcLog.d("STATE GET IMSI : " + tm.getSubscriberId());
                }

                // The swap check runs before the entitlement check, the same pair and order as the
                // boot case below.
                service.simSwapCheck();
                service.ProcessCheckEntitlement();
            } else if (INTENT_VALUE_ICC_REMOVED.equals(sim_state)) {
                if(sDEBUG) WfcLog.d("SIM_STATE_CHANGED : " + sim_state);
                // Only the loaded and "SIM_REMOVED" states act. Every other SIM state passes
                // through without touching the service.
                service.init();
            }
        } else if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            service.simSwapCheck();
            service.ProcessCheckEntitlement();
        }else if("com.lge.wfcservice.action.UPDATE_SERVER_URL".equals(action)){
            String server_url = intent.getStringExtra("url");
            // The "url" extra is passed through as is, including null when the sender omits it.
            service.setServerURL(server_url);
        }else if("com.lge.wfcservice.action.WFC_DAILY_TIMER".equals(action)) {
            // The daily alarm is re-armed before the check runs, so the next tick is scheduled
            // even if the check fails.
            service.cancelAndSetDailyAlarm();
            service.ProcessCheckEntitlement();
        } else if("com.lge.wfcsettings.action.WFC_UPDATE_ADDRESS".equals(action)){
            service.ProcessWebSheetRequest();
        } else if ("com.lge.wfcsettings.action.WFC_REVIEW_TNC".equals(action)){
            service.ProcessReviewTnc();
        } else if ("com.lge.wfcsettings.action.WFC_UPDATE_E911_ADRESS".equals(action)){
            service.ProcessUpdateE911Adress();
        } else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            service.ProcessCheckWiFiNetworkavailable();
        }else if("com.lge.ims.action.REGISTRATION_STATE".equals(action)) {
            String rat = intent.getStringExtra("rat");
            String state = intent.getStringExtra("state");
            String reason = intent.getStringExtra("reason");
            // The extras are read by name and passed in the order state, rat, reason, which
            // differs from the order they are read.
            service.ProcessImsRegistrationIntent(state, rat, reason);
        }else if("com.lge.wfcsettings.action.WFC_RETRY_CHECKENTITLEMENT".equals(action)) {
            // This action is also broadcast by NetworkHandlerApi once its connectivity binding
            // comes up.
            service.ProcessCheckEntitlement();
        }
    }
}
