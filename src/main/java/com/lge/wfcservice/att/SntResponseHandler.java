/*
 * Handles the reply side of an SNT exchange. A version-check broadcast stores a receiver action
 * and token. Later results are broadcast on that action as WFC enabling moves on. The state lives
 * in the shared SNT_STATUS setting, where 0 means no session. This class writes 2 after an
 * in-progress result and 3 after any other result sent while a settings activity is on top. It
 * treats 1 as the state in which any result may be sent. A WFC_RESULT observer turns each new
 * result code into an SNT result for sendSntResponse, which broadcasts and then advances the
 * status. While the activity stays visible, a 5-second exact alarm re-checks. Once it is gone,
 * finalizeSntProcess sends a last answer and writes 0, and the status observer reacts to 0 by
 * cancelling the alarm.
 */
package com.lge.wfcservice.att;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import java.util.List;

public class SntResponseHandler {
    /**
     * Copied once when the class loads, so debug logging cannot be switched for a live instance.
     */
    private static boolean sDEBUG = CommonConfig.sDEBUG;

    /**
     * Fetched lazily by whichever alarm method runs first.
     */
    private AlarmManager mAlarmManager;
    /**
     * The pending timer broadcast; it is set by setCheckingAlarm and cleared by
     * cancelCheckingAlarm, which cancels only when this is non-null.
     */
    private PendingIntent mPendingIntent;

    Context mContext;

    /**
     * Starts from a cleared status and begins watching both settings; onDestroy unregisters the
     * same two observers.
     */
    public SntResponseHandler(Context context) {
        mContext = context;

        int status = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2);

        // A nonzero status left from an earlier run is reset so that no stale session receives
        // responses.
        if (status > 0) {
            WfcDBSetting.updateInt(mContext, "SNT_STATUS", 0, 2);
        }

        mContext.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "SNT_STATUS"), false,
                mContentObserv_sntStatus);

        mContext.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "WFC_RESULT"), false,
                mContentObserv_wfcresult);
    }

    /**
     * Gives a pending session its final answer before the observers are removed.
     */
    public void onDestroy(){
        finalizeSntProcess();

        mContext.getContentResolver().unregisterContentObserver(mContentObserv_sntStatus);
        mContext.getContentResolver().unregisterContentObserver(mContentObserv_wfcresult);
    }

    /**
     * Routes one incoming action. The checking-timer action re-arms the alarm and finalizes only
     * when no settings activity is on top. "home" and "back", in any case, send HOME or CANCEL.
     * Any other action finalizes at once.
     */
    public void onReceiveSntIntent(String action){
        WfcLog.i("state : " + action);
        if ("com.lge.wfcservice.action.WFC_SNT_CHECKING_TIMER".equals(action)) {
            // Re-arming first keeps the checks going while the activity stays up; if finalizing
            // then writes 0, the status observer cancels this new alarm.
            cancelAndSetCheckingAlarm();
            if(isWfcActivityOnTop() == false){
                finalizeSntProcess();
            }
        }else if("home".equalsIgnoreCase(action)){
            sendSntResponse(SNT_RESULT_HOME);
        }else if("back".equalsIgnoreCase(action)){
            sendSntResponse(SNT_RESULT_CANCEL);
        }else{
            finalizeSntProcess();
        }
    }

    /**
     * Cancels the checking alarm whenever the status reads 0, no matter who wrote it. Callbacks
     * run on the Handler of the thread that built this object, so that thread needs a Looper.
     */
    private ContentObserver mContentObserv_sntStatus = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int sntStatus = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2);

            if (sDEBUG) {
                WfcLog.w("SNT_STATUS is changed : " + sntStatus);
            }

            if (sntStatus == 0) {
                cancelCheckingAlarm();
            }
        }
    };

    /**
     * Turns each new WFC_RESULT code into an SNT result only while the status is above 0; codes
     * not listed, such as 0, 7 or 8, send nothing.
     */
    private ContentObserver mContentObserv_wfcresult = new ContentObserver(new Handler()){
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int wfcresult = WfcDBSetting.getInt(mContext, "WFC_RESULT", 0, 2);

            int sntStatus = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2);

            if (sntStatus <= 0) {
                return;
            }

            if (sDEBUG) {
                WfcLog.i("WFC_RESULT is changed status : " + CommonConfig.convertReasonToString(wfcresult));
            } else {
                WfcLog.i("WFC_RESULT is changed status : " + wfcresult);
            }

            // LAST_ERROR only steers the choice below; it never decides on its own whether a
            // result is sent for codes 2, 3 or 4.
            int lastError = WfcDBSetting.getInt(mContext, "LAST_ERROR", 0, 2);

            if (sntStatus > 0) {
                switch (wfcresult) {
                    case 1:
                    case 5:
                    case 9:
                        // Example: result 5 with LAST_ERROR 9000 sends SNT_RESULT_HOME; result 5
                        // with LAST_ERROR 0 sends SNT_RESULT_CANCEL.
                        if (lastError == 9000) {
                            sendSntResponse(SNT_RESULT_HOME);
                        } else {
                            sendSntResponse(SNT_RESULT_CANCEL);
                        }
                        break;

                    case 2:
                        sendSntResponse(SNT_RESULT_COMPLETE);
                        break;

                    case 3:
                        sendSntResponse(SNT_RESULT_INPROGRESS);
                        break;

                    case 4:
                        sendSntResponse(SNT_RESULT_ERROR);
                        break;

                    case 6:
                        // 105: Wi-Fi is off
                        if (lastError != 105) {
                            sendSntResponse(SNT_RESULT_ERROR);
                        }
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * Sends the final SNT response for the current status and resets the status,
     * unless a WFC enabling is still in progress.
     */
    private void finalizeSntProcess(){
        // The status is read once, so the branches and the final reset use the value at entry even
        // though sendSntResponse may rewrite it meanwhile.
        int currentStatus = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2);
        boolean currentWFCStatus = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
        boolean isInProgress = false;
        if(wfcService != null){
            isInProgress = wfcService.isInProgress();
        }

        WfcLog.i("current status : " + currentStatus);
        // Status 1: an enabled user setting wins; otherwise an enabling still in progress sends
        // INPROGRESS and returns before the reset, keeping the status 2 and alarm that
        // sendSntResponse sets; otherwise CANCEL.
        if (currentStatus == 1) {
            if(currentWFCStatus == true){
                sendSntResponse(SNT_RESULT_COMPLETE);
            }else if(isInProgress == true){
                sendSntResponse(SNT_RESULT_INPROGRESS);
                return;
            }else{
                sendSntResponse(SNT_RESULT_CANCEL);
            }
        } else if (currentStatus == 2) {
            if(currentWFCStatus == true){
                sendSntResponse(SNT_RESULT_COMPLETE);
            }else if(isInProgress == true){
                WfcLog.w("Wait until final response on INPROGRESS");
                return;
            }else{
                sendSntResponse(SNT_RESULT_ERROR);
            }
        }

        // Statuses such as 3 send nothing and are only reset. Example: status 1 with WFC enabled
        // sends COMPLETE, and even if sendSntResponse wrote 3 because an activity was on top, this
        // write ends the session with 0.
        if (currentStatus > 0) {
            WfcDBSetting.updateInt(mContext, "SNT_STATUS", 0, 2);
        }
    }

    /**
     * Asks only for the single most recent task. Returns true if its top or base activity is one
     * of the two listed class names, and false for an empty list.
     */
    private boolean isWfcActivityOnTop() {
        boolean isWfcOnTop = false;
        ActivityManager activityManager = (ActivityManager) mContext
                .getSystemService(Context.ACTIVITY_SERVICE);
        int size = 1;
        List<ActivityManager.RunningTaskInfo> task_info = activityManager.getRunningTasks(size);

        for (int i = 0; i < task_info.size(); i++) {
            String topActivityClassName = task_info.get(i).topActivity.getClassName();
            String baseActivityClassName = task_info.get(i).baseActivity.getClassName();

            if (sDEBUG) {
                WfcLog.i("topActivityClassName[" + i + "] : " + topActivityClassName);
                WfcLog.i("baseActivityClassName[" + i + "] : " + baseActivityClassName);
            }

            if ("com.lge.wfcconnectivity.att.WebSheetActivity".equals(topActivityClassName)
                    || "com.lge.wfcconnectivity.att.WebSheetActivity".equals(baseActivityClassName)
                    || "com.lge.wfcsettings.att.SntSettings".equals(topActivityClassName)
                    || "com.lge.wfcsettings.att.SntSettings".equals(baseActivityClassName)) {

                isWfcOnTop = true;
            }
        }

        WfcLog.e("" + isWfcOnTop);
        return isWfcOnTop;
    }

    /**
     * SNT Timer 초기화 및 설정 함수
     */
    private void cancelAndSetCheckingAlarm() {
        // Restarts the 5-second countdown from now rather than keeping the old deadline.
        cancelCheckingAlarm();
        setCheckingAlarm();
    }

    /**
     * Arms a one-shot alarm 5000 ms ahead that broadcasts the checking-timer action; it is skipped
     * when the status is 0.
     */
    private void setCheckingAlarm() {
        int currentStatus = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2);

        if(currentStatus == 0){
            WfcLog.e("SNT is not in progress. Do not set timer");
            return;
        }

        WfcLog.i("");

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }

        // With request code 0 and the same action, each call yields a matching PendingIntent,
        // which the stored field can later cancel.
        mPendingIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent("com.lge.wfcservice.action.WFC_SNT_CHECKING_TIMER")
                        .addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND),
                0);
        // ELAPSED_REALTIME_WAKEUP counts time since boot, including sleep, and wakes the device to
        // deliver.
        mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + 5000L, mPendingIntent);
    }

    /**
     * Only logs when no alarm is held; clearing the field makes a second call a no-op.
     */
    private void cancelCheckingAlarm() {
        WfcLog.i("active = " + (mPendingIntent != null));

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }

        if (mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
            mPendingIntent = null;
        }
    }

    /**
     * Reports the SNT result to the stored receiver and updates the SNT status.
     *
     * @param reason
     *            one of the SNT_RESULT_* values
     */
    public void sendSntResponse(int reason) {
        int currentStatus = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2);
        Intent intent;

        // With no session nothing is sent and the status stays 0.
        if (currentStatus == 0) {
            return;
        }

        // Status 1 sends any result and status 2 sends only COMPLETE or ERROR. Other statuses,
        // such as 3, send nothing but still reach the status update below.
        if ((currentStatus == 2 && (reason == SNT_RESULT_COMPLETE || reason == SNT_RESULT_ERROR))
                || currentStatus == 1) {
            WfcLog.i("current status : " + currentStatus + ", reason : " + reason);

            String launcher = WfcDBSetting.getString(mContext, "SNT_RECEIVER", "", 2);
            String token = WfcDBSetting.getString(mContext, "SNT_TOKEN", "", 2);

            // Both values come from processVersionCheckIntent. If either is empty nothing is
            // broadcast, but the status is still updated below.
            if ((launcher == null || launcher.length() <= 0)
                    || (token == null || token.length() <= 0)) {
                WfcLog.e("Receiver or Token is null. Abort");
            } else {
                intent = new Intent(launcher);
                intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
                intent.putExtra("token", token);

                // Here these two extras are the strings "true"/"false", whereas
                // processVersionCheckIntent sends booleans.
                if (reason == SNT_RESULT_COMPLETE) {
                    intent.putExtra("configured", "true");
                    intent.putExtra("inProgress", "false");
                } else if (reason == SNT_RESULT_INPROGRESS) {
                    intent.putExtra("configured", "false");
                    intent.putExtra("inProgress", "true");
                } else {
                    intent.putExtra("configured", "false");
                    intent.putExtra("inProgress", "false");
                }

                String launch_reason = getSntResult(reason);
                intent.putExtra("launchReason", launch_reason);

                // Example: ERROR with LAST_ERROR 103 puts "103/104 SIM Card Not Ready" under both
                // error keys, with launchReason "Error".
                if(reason == SNT_RESULT_ERROR){
                    String displayed_error = getSntError();
                    intent.putExtra("error", displayed_error);
                    intent.putExtra("displayedError", displayed_error);
                }

                WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
                TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);

                boolean simAbsent = false;

                if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
                    simAbsent = true;
                }

                boolean serviceActive = false;

                if (wfcService != null) {
                    serviceActive = wfcService.getServiceActive();
                }

                // eligible is true only when the service instance exists, reports active, and the
                // SIM is not absent.
                intent.putExtra("eligible",
                    (!serviceActive || simAbsent) ? false : true);

                printResponsIntent(intent);
                mContext.sendBroadcast(intent);
            }
        }

        // Without a settings activity on top, a final result ends the session with 0. Otherwise
        // INPROGRESS, which always takes this second branch, moves to 2 and other results to 3.
        // The 5-second check is then armed so finalizeSntProcess runs after the activity leaves.
        if(isWfcActivityOnTop() == false && reason != SNT_RESULT_INPROGRESS){
            WfcDBSetting.updateInt(mContext, "SNT_STATUS", 0, 2);
        }else{
            if (reason == SNT_RESULT_INPROGRESS) {
                WfcDBSetting.updateInt(mContext, "SNT_STATUS", 2, 2);
            } else {
                WfcDBSetting.updateInt(mContext, "SNT_STATUS", 3, 2);
            }
            setCheckingAlarm();
        }
    }

    /**
     * Answers a version-check request. It stores the receiver action and token for later result
     * broadcasts, then replies on that action with fixed capability extras plus live configured,
     * inProgress and eligible flags. With a missing receiver or token it stores and sends nothing.
     */
    public void processVersionCheckIntent(Intent intent){
        WfcLog.i("");
        String receiver = intent.getStringExtra("responseReceiver");
        String token = intent.getStringExtra("token");

        printCheckingIntent(intent, true);

        if ((receiver == null || receiver.length() <= 0)
            || (token == null || token.length() <= 0)) {
            WfcLog.e("Receiver or Token is null");
            return;
        }

        // Save SNT Receiver and SNT Token to DB
        WfcDBSetting.putString(mContext, "SNT_RECEIVER", receiver, 2);
        WfcDBSetting.putString(mContext, "SNT_TOKEN", token, 2);

        String version = WfcFeatureUtil.getBuildVersion();

        if (sDEBUG) {
            WfcLog.i("version = " + version);
        }

        Intent returnIntent = new Intent(receiver);
        returnIntent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        returnIntent.putExtra("token", token);
        returnIntent.putExtra("launchSource", "com.lge.wfcsettings.att.SntSettings");
        returnIntent.putExtra("launchPackageName", "com.lge.wfcsettings");
        returnIntent.putExtra("launchVersion", version);
        returnIntent.putExtra("cellConnectionRequired", false);
        returnIntent.putExtra("voiceConnectionRequired", false);
        returnIntent.putExtra("networkConnectionRequired", false);
        returnIntent.putExtra("internetConnectionRequired", true);
        returnIntent.putExtra("optimizedSupport", "handset");
        returnIntent.putExtra("languagesSupported", "en");
        boolean wfcStatus = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        returnIntent.putExtra("configured", wfcStatus);

        WfcServiceGlobal wfcService = WfcServiceGlobal.getInstance();
        boolean isInProgressValue = false;

        if(wfcService != null){
            isInProgressValue = wfcService.isInProgress();
        }

        if(isInProgressValue == true){
            returnIntent.putExtra("inProgress", true);
        }else{
            returnIntent.putExtra("inProgress", false);
        }

        returnIntent.putExtra("multipleAccounts", false);
        returnIntent.putExtra("editAccounts", false);

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
            Context.TELEPHONY_SERVICE);

        boolean simAbsent = false;

        if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            simAbsent = true;
        }

        boolean serviceActive = false;

        if (wfcService != null) {
            serviceActive = wfcService.getServiceActive();
        }

        // Same eligibility rule as in sendSntResponse.
        returnIntent.putExtra("eligible",
            (!serviceActive || simAbsent) ? false : true);

        printCheckingIntent(returnIntent, false);
        mContext.sendBroadcast(returnIntent);
    }

    /**
     * Results for sendSntResponse; only INPROGRESS moves the status to 2, and only COMPLETE and
     * ERROR are sent while the status is 2.
     */
    public static final int SNT_RESULT_INPROGRESS = 1;
    public static final int SNT_RESULT_COMPLETE = 2;
    public static final int SNT_RESULT_ERROR = 3;
    public static final int SNT_RESULT_CANCEL = 4;
    public static final int SNT_RESULT_HOME = 5;

    /**
     * Maps a result to the launchReason text; every value other than ERROR, CANCEL and HOME,
     * including unknown ints, gives "Complete".
     */
    private String getSntResult(int result){
        String string_result = "";

        switch (result) {
            case SNT_RESULT_ERROR:
                string_result = "Error";
                break;
            case SNT_RESULT_CANCEL:
                string_result = "Cancel|backButton";
                break;
            case SNT_RESULT_HOME:
                string_result = "Cancel|homeButton";
                break;
            default :
                string_result = "Complete";
                break;
        }

        return string_result;
    }

    /**
     * Maps LAST_ERROR to the displayed text; codes not listed, including the default 0, give
     * "Unknown Error".
     */
    private String getSntError(){
        int errorCode = WfcDBSetting.getInt(mContext, "LAST_ERROR", 0, 2);
        String errorString = "Unknown Error";

        switch(errorCode){
            case 100:
                errorString = "100 Network Unavailable";
                break;

            case 101:
            case 102:
                errorString = "101/102 Network Error";
                break;

            case 103:
            case 104:
                errorString = "103/104 SIM Card Not Ready";
                break;

            case 105:
                errorString = "105 Wifi is Off";
                break;

            case 106:
                errorString = "106 Wifi Unavailable";
                break;

            case 1111:
                errorString = "1111 Server Error";
                break;

            case 200:
                errorString = "200 Service Busy";
                break;
        }

        return errorString;
    }

    /**
     * Logs the outgoing result only when sDEBUG is set; error lines appear only for non-empty
     * extras.
     */
    private void printResponsIntent(Intent responseIntent) {
        if (responseIntent == null || !sDEBUG) {
            return;
        }

        WfcLog.i("Send result to : " + responseIntent.getAction());
        WfcLog.i("============================================================");
        WfcLog.i("token : "
                + responseIntent.getExtra("token"));
        WfcLog.i("configured : "
                + responseIntent.getExtra("configured"));
        WfcLog.i("inProgress : "
                + responseIntent.getExtra("inProgress"));

        WfcLog.i("launchReason : " + responseIntent.getExtra("launchReason"));

        String errorInfo = responseIntent.getStringExtra("error");
        if (!TextUtils.isEmpty(errorInfo)) {
            WfcLog.i("error : " + errorInfo);
        }

        errorInfo = responseIntent.getStringExtra("displayedError");
        if (!TextUtils.isEmpty(errorInfo)) {
            WfcLog.i("displayedError : " + errorInfo);
        }

        WfcLog.i("eligible : " + responseIntent.getExtra("eligible"));
        WfcLog.i("============================================================");
    }

    /**
     * Dumps either the incoming request (received true) or the outgoing reply, only when sDEBUG is
     * set.
     */
    private void printCheckingIntent(Intent intent, boolean received) {
        if (intent == null || !sDEBUG) {
            return;
        }

        if (received) {
            WfcLog.i("Recv intent from : " + intent.getAction());
            WfcLog.i("==================================");
            WfcLog.d("launchSource : " + intent.getExtra("launchSource"));
            WfcLog.d("launchVersion : " + intent.getExtra("launchVersion"));
            WfcLog.d("launchType : " + intent.getExtra("launchType"));
            WfcLog.d("responseReceiver : "
                    + intent.getExtra("responseReceiver"));
            WfcLog.d("token : " + intent.getExtra("token"));
            WfcLog.i("==================================");
        } else {
            WfcLog.i("Send intent to : " + intent.getAction());
            WfcLog.i("==================================");
            WfcLog.d("token : " + intent.getExtra("token"));
            WfcLog.d("launchSource : " + intent.getExtra("launchSource"));
            WfcLog.d("launchPackageName : "
                    + intent.getExtra("launchPackageName"));
            WfcLog.d("launchVersion : " + intent.getExtra("launchVersion"));
            WfcLog.d("cellConnectionRequired : "
                    + intent.getExtra("cellConnectionRequired"));
            WfcLog.d("voiceConnectionRequired : "
                    + intent.getExtra("voiceConnectionRequired"));
            WfcLog.d("networkConnectionRequired : "
                    + intent.getExtra("networkConnectionRequired"));
            WfcLog.d("internetConnectionRequired : "
                    + intent.getExtra("internetConnectionRequired"));
            WfcLog.d("optimizedSupport : "
                    + intent.getExtra("optimizedSupport"));
            WfcLog.d("languagesSupported : "
                    + intent.getExtra("languagesSupported"));
            WfcLog.d("configured : "
                    + intent.getExtra("configured"));

            String inProgress = intent.getStringExtra("inProgress");
            if (!TextUtils.isEmpty(inProgress)) {
                WfcLog.d("inProgress : " + inProgress);
            }
            WfcLog.d("multipleAccounts : "
                    + intent.getExtra("multipleAccounts"));
            WfcLog.d("editAccounts : "
                    + intent.getExtra("editAccounts"));
            WfcLog.d("eligible : " + intent.getExtra("eligible"));
            WfcLog.i("==================================");
        }
    }
}
