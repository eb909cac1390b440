/*
 * Runs as a long-lived Android service that drives Wi-Fi Calling entitlement: it accepts enable,
 * disable, address-update and background-check requests, hands the network exchange to
 * NetworkHandlerApi, and acts on the outcome. Requests and results travel through WfcDBSetting
 * keys watched by content observers. Writing IN_PROGRESS as 1 or 2 starts an enable or a disable,
 * and writing WFC_RESULT together with LAST_ERROR sends the outcome to code that turns Wi-Fi
 * Calling on or off, posts notifications or shows system-alert dialogs. mProcessState, mirrored in
 * WFC_ENT_STATUS, lets only one flow run at a time, and sendBRProcessEnd returns it to 0. Exact
 * alarms drive a daily check and a background retry, and static flags hold back a one-time boot
 * check until the UICC and the network service are both ready.
 */
package com.lge.wfcservice.att;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.android.ims.ImsStateProvider;
import com.lge.wfcservice.R;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Every method reads mContext, which is set in onCreate, so none of them may run before the
 * service has been created; getInstance hands this live instance to other components.
 */
public class WfcServiceGlobal extends Service {
    /**
     * Read once when the class loads; it decides whether TESTMODE is read for the alarm timers and
     * whether IMSI values and AID times are logged.
     */
    private static boolean sDEBUG = CommonConfig.sDEBUG;

    /**
     * Flow state: 0 idle, 1 a user-started enable, disable or address update, 2 a background
     * check, 3 a background check started while a retry alarm is armed. Any nonzero value makes
     * new requests back off, and errorProcessingInternal reports errors silently in states 2 and
     * 3.
     */
    private int mProcessState;
    /**
     * The result notification (progress, complete or fail) always reuses id 1001 and the turn-on
     * suggestion uses 1002, so either one can be replaced or cancelled without touching the other.
     */
    private static final int NOTI_ID_RESULT = 1001;
    private static final int NOTI_ID_TURN_WFC_ON = 1002;
    private AlertDialog mWiFioffErrDialog;
    private AlertDialog mWiFiUnavailDialog;
    private AlertDialog mInvalidSvcErrDialog;
    private AlertDialog mErrorDialog;
    private AlertDialog mAvtivateOKDialog;
    /**
     * Static and public, so its value outlives a single service instance. It starts true,
     * updateActivationATT recomputes it and onDestroy clears it; most entry points refuse to act
     * while it is false.
     */
    public static boolean sServiceActive = true;
    private SntResponseHandler mSntRspHandler;
    /**
     * Set by the constructor and cleared in onDestroy, so getInstance returns null once the
     * service is gone.
     */
    private static WfcServiceGlobal mInstance;

    /**
     * One-shot bypass for the Wi-Fi-off check in ProcessEnableRequest. The Wi-Fi-off dialog
     * buttons set it, and the next enable request that gets past that check clears it.
     */
    private static boolean sSkipWifiOffDialog = false;

    // Daily check
    private boolean mPassNextDailyCheck = true;
    private AlarmManager mAlarmManager;
    /**
     * Kept so that cancelDailyAlarm can cancel exactly the alarm setDailyAlarm armed; null means
     * this instance has none armed.
     */
    private PendingIntent mDailyPendingIntent;

    private NetworkHandlerApi mNetworkHandlerApi;
    private ProgressDialog mProgressDialog;
    /**
     * Becomes true once the "activation complete" notification has been posted; vowifiTurnOn then
     * leaves that notification in place, and removenotification sets the flag back to false.
     */
    private boolean mNotiIsComplete = false;

    /**
     * Non-null while a background retry alarm is armed. ProcessBackgroundSESCheck uses it to
     * choose state 3, and errorProcessingInternal uses it so that a second retry is never armed on
     * top of the first.
     */
    private PendingIntent mBgrdRetryPendingIntent;

    // for Enabler
    private static boolean sBootEntitlementRequired = true;
    /**
     * The boot-check gates are static, so they survive a service restart within the same process.
     * startBootEntitlement needs sBootEntitlementRequired, these two flags and sServiceActive all
     * true, and it clears the first one, so the boot check runs at most once per process.
     */
    private static boolean sUiccLoaded = false;
    private static boolean sNetworkServiceConnected = false;

    private Context mContext;
    private IntentFilter mIntentFilter;
    private BroadcastReceiver mEnableBR;
    /**
     * Last observed Wi-Fi Calling setting; mContentObserv_wfcOn compares against it to spot an
     * off-to-on change.
     */
    private boolean mIsWfcEnabled;
    private WfcPhoneStateListener mPhoneStateListener;
    /**
     * Result and cause last handled by the WFC_RESULT observer, used to drop a repeated error with
     * the same cause; resetLastResults sets both to 0 so the next request's error is always shown.
     */
    private int mLastResult;
    private int mLastError;

    public WfcServiceGlobal() {
        super();
        mInstance = this;
    }

    public int getProcessState() {
        return mProcessState;
    }

    /**
     * Writes to WFC_ENT_STATUS only when the value actually changes. For example, with the state
     * already at 1, setProcessState(1) only logs and leaves the database untouched.
     */
    private void setProcessState(int status) {
        WfcLog.i("status : " + status);
        if (mProcessState != status) {
            mProcessState = status;
            WfcDBSetting.updateInt(mContext, "WFC_ENT_STATUS", mProcessState, 2);
        }
    }

    /**
     * Startup order matters. The network handler starts before any request can arrive. IN_PROGRESS
     * and SNT_STATUS are zeroed before their observers are registered, so the reset is not
     * mistaken for a request. The stored flow state is forced back to 0, because a flow recorded
     * by an earlier process cannot still be running.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        WfcLog.init();
        WfcLog.i("");

        mContext = getApplicationContext();
        if (mNetworkHandlerApi == null) {
            mNetworkHandlerApi = NetworkHandlerApi.getInstance();
            mNetworkHandlerApi.start();
        }

        sServiceActive = true;

        WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 0, 2);
        WfcDBSetting.updateInt(mContext, "SNT_STATUS", 0, 2);
        mContext.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "IN_PROGRESS"),
                false, mContentObserv_inprogress);
        mContext.getContentResolver().registerContentObserver(
                Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "WFC_RESULT"),
                false, mContentObserv_wfcresult);

        // Clears stored results and the duplicate-error memory so the WFC_RESULT observer starts
        // from result 0 and cause 0.
        resetLastResults();

        mIsWfcEnabled = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        // An empty AID is only logged here; Wi-Fi Calling is left on.
        if (mIsWfcEnabled) {
            String aid = WfcDBSetting.getString(mContext, "AID", "", 2);
            if (TextUtils.isEmpty(aid)) {
                WfcLog.d("AID is empty, but remain the wificalling for the testing skip wificalling off");
            }
        }
        // -1 means the key is missing; seeding it with 0 makes later readers see "not turned off
        // by the user".
        int isWfcOffByUser = WfcDBSetting.getInt(mContext, "WFC_OFF_BY_USER", -1, 2);
        if (isWfcOffByUser == -1) {
            WfcDBSetting.putInt(mContext, "WFC_OFF_BY_USER", 0, 2);
        }

        // Example: a stored 2 left behind by a background check whose process was killed is
        // rewritten to 0 through setProcessState, and a missing key (-1) is created with the value
        // 0.
        mProcessState = WfcDBSetting.getInt(mContext, "WFC_ENT_STATUS", -1, 2);
        if (mProcessState == -1) {
            mProcessState = 0;
            WfcDBSetting.putInt(mContext, "WFC_ENT_STATUS", mProcessState, 2);
        } else if (mProcessState != 0) {
            setProcessState(0);
        }

        // Watches the global Wi-Fi Calling enabled setting for index 0; an off-to-on change
        // restarts the daily alarm.
        mContext.getContentResolver().registerContentObserver(
                Settings.Global.getUriFor(WfcFeatureUtil.getKeyForWfcEnabled(0)), false,
                mContentObserv_wfcOn);

        // The receiver and the filter are built once and reused if onCreate runs again on this
        // instance; the priority of 100 only affects ordered broadcasts.
        if (mEnableBR == null) {
            mEnableBR = new EnablerReceiver();
        }
        if (mIntentFilter == null) {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction("com.lge.wfcservice.action.WFC_ENABLE_REQUEST");
            mIntentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
            mIntentFilter.addAction("android.intent.action.AIRPLANE_MODE");
            mIntentFilter.addAction("com.lge.wfcservice.action.UPDATE_SERVER_URL");
            mIntentFilter.addAction("com.lge.wfcservice.action.WFC_DAILY_TIMER");
            mIntentFilter.addAction("com.lge.wfcsettings.action.WFC_UPDATE_ADDRESS");
            mIntentFilter.addAction("com.lge.wfcsettings.action.WFC_SETTING_DESTROYED");
            mIntentFilter.addAction("com.lge.wfcservice.action.WFC_SNT_CHECKING_TIMER");
            mIntentFilter.addAction("android.telephony.action.CARRIER_CONFIG_CHANGED");
            mIntentFilter.addAction("com.android.intent.action.IMS_CONFIG_CHANGED");
            mIntentFilter.addAction("com.lge.wfcservice.action.WFC_BGRD_ENT_RETRY_TIMER");
            mIntentFilter.setPriority(100);
        }
        mContext.registerReceiver(mEnableBR, mIntentFilter);

        if (mPhoneStateListener == null) {
            mPhoneStateListener = new WfcPhoneStateListener(mContext);
        }
        // Starts or stops phone-state monitoring according to the Wi-Fi Calling setting, the
        // suggestion-notification count and sServiceActive.
        updatePhoneStateListener();

        mSntRspHandler = new SntResponseHandler(mContext);

        // Initialize daily pending check
        mPassNextDailyCheck = true;
        setDailyAlarm();
    }

    /**
     * sServiceActive is cleared first. Because of that, vowifiTurnOff switches Wi-Fi Calling off
     * only when the device is not provisioned or isAttFirstNetPacific holds, and
     * updatePhoneStateListener stops monitoring. Both alarms and both notifications are removed,
     * since the receiver that handles them goes away with this instance.
     */
    @Override
    public void onDestroy() {
        WfcLog.i("");

        if (mNetworkHandlerApi != null) {
            mNetworkHandlerApi.stop();
        }

        sServiceActive = false;

        // Besides the setting change, this broadcasts WFC_ENABLE_COMPLETE with state false and
        // ends any running flow through sendBRProcessEnd.
        vowifiTurnOff();
        WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 0, 2);

        mContext.getContentResolver().unregisterContentObserver(mContentObserv_inprogress);
        mContext.getContentResolver().unregisterContentObserver(mContentObserv_wfcresult);
        mContext.getContentResolver().unregisterContentObserver(mContentObserv_wfcOn);

        if (mEnableBR != null) {
            mContext.unregisterReceiver(mEnableBR);
        }
        if (mSntRspHandler != null) {
            mSntRspHandler.onDestroy();
        }
        dismissProgressDialog();
        removenotification();
        removeWfcEnableNotification();
        updatePhoneStateListener();
        cancelDailyAlarm();

        cancelRetryTimer();
        mInstance = null;
    }

    public static WfcServiceGlobal getInstance() {
        return mInstance;
    }

    @Override
    public IBinder onBind(Intent intent) {
        WfcLog.i("");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        WfcLog.i("");
        return true;
    }

    /**
     * Check service activation for ATT WiFiCallig only
     */
    protected boolean updateActivationATT() {
        // The service counts as active only when the operator value stored in the database is 2,
        // Wi-Fi Calling is provisioned on the device and isAttFirstNetPacific is false. On a
        // change, phone-state monitoring is refreshed. A change to active also tries the boot
        // check, which still waits for the UICC and network-service flags.
        int wfcOperator = WfcDBSetting.getWfcOperatorFromDB(mContext);
        boolean isWfcProvisioned = WfcFeatureUtil.isWfcProvisionedOnDevice(getApplicationContext());

        boolean activated = false;
        if ((wfcOperator == 2) && isWfcProvisioned
                && !WfcFeatureUtil.isAttFirstNetPacific(mContext)) {
            activated = true;
        }

        WfcLog.i("isWfcProvisioned=" + isWfcProvisioned);

        if (sServiceActive != activated) {
            WfcLog.d("Service changed : " + sServiceActive + " -> " + activated);
            sServiceActive = activated;

            updatePhoneStateListener();
            if (activated) {
                startBootEntitlement();
            }
        }
        return sServiceActive;
    }

    protected boolean getServiceActive() {
        return sServiceActive;
    }

    /**
     * Cancel and set daily alarm
     */
    public void cancelAndSetDailyAlarm() {
        WfcLog.i("mPassNextDailyCheck : " + mPassNextDailyCheck);
        // Cancelling first restarts the countdown from now instead of keeping the earlier
        // deadline, so the next check is a full period away.
        cancelDailyAlarm();
        setDailyAlarm();
    }

    /**
     * Set daily check alarm
     */
    public void setDailyAlarm() {
        WfcLog.i("");
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }

        // The action and request code 0 identify this PendingIntent. The retry timer also uses
        // request code 0 but a different action, so the two alarms never replace each other.
        mDailyPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(
                "com.lge.wfcservice.action.WFC_DAILY_TIMER").addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND), 0);

        // TESTMODE is read only in debug builds. A value of exactly 1 gives 60000 ms (1 minute);
        // anything else gives 86400000 ms (24 hours). The alarm fires once on the elapsed-realtime
        // clock, so it wakes the device and ignores wall-clock changes.
        int testmode = 0;
        if (sDEBUG) {
            testmode = WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2);
        }

        if (testmode == 1) {
            // for test 1 min timer
            WfcLog.e("[TESTMODE] setDailyAlarm - for test (1 min timer)");
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 60000L, mDailyPendingIntent);
        } else {
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 86400000L, mDailyPendingIntent);
        }
    }

    /**
     * Cancel daily check alarm
     */
    void cancelDailyAlarm() {
        WfcLog.i("");
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        // The null check lets this be called any number of times; only the intent stored by
        // setDailyAlarm is cancelled.
        if (mDailyPendingIntent != null) {
            mAlarmManager.cancel(mDailyPendingIntent);
            mDailyPendingIntent = null;
        }
    }

    /**
     * For daily check alarm: returns the current pass flag and toggles it
     */
    public boolean passDailyCheck() {
        // Alternates on every call: from true, successive calls return true, false, true, and so
        // on. A caller that skips the check whenever it gets true therefore does the full check on
        // every second alarm. onCreate and the off-to-on observer reset the flag to true.
        boolean result = mPassNextDailyCheck;
        mPassNextDailyCheck = !mPassNextDailyCheck;

        return result;
    }

    // Re-trigger background provisioning after 5 mins when there is error

    private void setRetryTimer() {
        WfcLog.d("");

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }

        // Stored so that its non-null value marks a pending retry for ProcessBackgroundSESCheck
        // and errorProcessingInternal.
        mBgrdRetryPendingIntent = PendingIntent.getBroadcast(
                mContext,
                0,
                new Intent("com.lge.wfcservice.action.WFC_BGRD_ENT_RETRY_TIMER")
                        .addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND), 0);

        // Unlike the daily alarm, any TESTMODE value of 1 or more shortens this timer, to 30000 ms
        // (30 seconds); otherwise it is 300000 ms (5 minutes).
        int testmode = 0;
        if (sDEBUG) {
            testmode = WfcDBSetting.getInt(mContext, "TESTMODE", 0, 2);
        }

        if (testmode >= 1) {
            // for test 30 sec timer
            WfcLog.e("[TESTMODE] setRetryTimer - for test (30 sec timer)");
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 30000L, mBgrdRetryPendingIntent);
        } else {
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                    + 300000L, mBgrdRetryPendingIntent);
        }
    }

    void cancelRetryTimer() {
        WfcLog.i("");
        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }
        // Nulling the reference clears the retry marker, so the next background failure with cause
        // 100 or 102 can arm a new retry.
        if (mBgrdRetryPendingIntent != null) {
            mAlarmManager.cancel(mBgrdRetryPendingIntent);
            mBgrdRetryPendingIntent = null;
        }
    }

    // for Enabler
    void onNetworkServiceConnected() {
        WfcLog.i("");
        // The boot check runs on whichever of this call and onUiccLoaded comes second, as long as
        // the service is active at that moment.
        sNetworkServiceConnected = true;

        startBootEntitlement();
    }

    void onUiccLoaded() {
        WfcLog.i("");
        sUiccLoaded = true;

        startBootEntitlement();
    }

    /**
     * SES flow requested from the settings UI: entitlement check when an activation state is stored,
     * otherwise new activation
     */
    public void ProcessEnableRequest() {
        // The checks run in a fixed order, and the first failure stops the request.
        // errorProcessing records the cause, and the WFC_RESULT observer turns it into a toast or
        // a dialog. The state is still 0 at that point, so the foreground branch of
        // errorProcessingInternal is taken.
        WfcLog.i("");

        // Old dialogs and stored results are cleared first, so an error about to be written is not
        // thrown away as a duplicate of the previous one.
        dismissAllDialog();
        resetLastResults();

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            errorProcessing(104);
            return;
        }
        if (tm.getSubscriberId() == null) {
            errorProcessing(103);
            return;
        }

        // simSwapCheck also refreshes sServiceActive through updateActivationATT, so the next
        // check sees the current provisioning. On a SIM change it also clears WFC_ACTIVATION.
        simSwapCheck();

        if (!sServiceActive) {
            WfcLog.d("Service is not active. Do not enable WFC");
            errorProcessing(107);
            return;
        }
        // Only zero against nonzero matters for choosing the network call below; vowifiTurnOn
        // writes 2 once Wi-Fi Calling is turned on, and isActivation is only logged.
        int activation_state = WfcDBSetting.getInt(mContext, "WFC_ACTIVATION", 0, 2);
        boolean isActivation = activation_state == 2;
        WfcLog.d("activation state : " + activation_state + ", isActivation : " + isActivation);

        WifiManager wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi being off stops the request unless the user ticked the dialog checkbox
        // (WIFI_OFF_CHECKBOX) or a dialog button just set sSkipWifiOffDialog. Cause 105 shows the
        // Wi-Fi-off dialog; its buttons set the bypass and write IN_PROGRESS 1, which runs this
        // method again.
        if (wm != null && !wm.isWifiEnabled()
                && !WfcDBSetting.getBoolean(mContext, "WIFI_OFF_CHECKBOX", false, 2)
                && !sSkipWifiOffDialog) {
            errorProcessing(105);
            return;
        }

        // The bypass is used up here, so it covers only the one request that follows the dialog.
        sSkipWifiOffDialog = false;

        // A flow that is already running is reported with cause 200 directly rather than through
        // the database.
        if (mProcessState != 0) {
            WfcLog.e("already in processing : " + mProcessState);
            errorProcessingInternal(200);
            return;
        }
        setProcessState(1);

        // The progress dialog appears before the network call starts. Any armed background retry
        // is cancelled, because this foreground run takes over its work.
        showProgressDialog();
        cancelRetryTimer();
        // A nonzero stored activation goes to the entitlement check; 0 goes to the full
        // activation.
        if (activation_state != 0) {
            mNetworkHandlerApi.OnEntitlementProcess();
        } else {
            mNetworkHandlerApi.OnActivationProcess();
        }

    }

    /**
     * Background SES check
     */
    public void ProcessBackgroundSESCheck(boolean passSES) {

        // Runs silently with no dialogs. Many paths return without touching mProcessState, and the
        // network result arrives later through the WFC_RESULT observer.
        if (!sServiceActive) {
            WfcLog.d("Service is not active. Do not process SES Check");
            return;
        }

        if (mProcessState != 0) {
            WfcLog.e("already in processing : " + mProcessState);
            return;
        }
        resetLastResults();

        WfcLog.i("passSES : " + passSES);
        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        // The state is set to 2 before the error is posted so that errorProcessingInternal takes
        // the background branch. That branch shows no toast, returns the state to 0 and cancels
        // any retry alarm, because 104 is neither 100 nor 102.
        if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
            setProcessState(2);
            errorProcessing(104);
            return;
        }

        boolean isWfcOffByUser;
        // A missing key (-1) and 0 both count as "not turned off by the user".
        int aResult = WfcDBSetting.getInt(mContext, "WFC_OFF_BY_USER", -1, 2);

        if (aResult == 1) isWfcOffByUser = true;
        else isWfcOffByUser = false;


        boolean isWfcOn = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        String aid_expire = WfcDBSetting.getString(mContext, "AID_EXP", "", 2);
        // hidden setting case skip SES while WFC ON with AID empty
        if (isWfcOn && TextUtils.isEmpty(aid_expire)) {
            WfcLog.d("aid expire is null, Hidden Setting Case skip the SES");
            return;
        }
        if (tm.getSubscriberId() == null) {
            setProcessState(2);
            errorProcessing(103);
            return;
        }

        // The defaults 13/0 apply when Wi-Fi Calling is on, the AID is still valid and passSES is
        // false. Traces: Wi-Fi Calling off, not turned off by the user, passSES false and
        // WFC_ACTIVATION 2 give method 11 and status 0, while WFC_ACTIVATION 0 gives method 2.
        // Wi-Fi Calling on with aidTimerCheck true gives method 11 and status 2 whatever passSES
        // is.
        int method = 13;
        int status = 0;

        if (!isWfcOn) {
            // WFC State OFF
            if (isWfcOffByUser == true) {
                WfcLog.w("Do NOT autonomous entitlement check when WFC OFF by user");
                return;
            }

            // Skip the check when the 24hr check is passed
            if (passSES == true) {
                WfcLog.w("Do NOT autonomous entitlement check when passSES (24hr)");
                return;
            }

            WfcLog.d("DO autonomous entitlement check when WFC OFF");

            int activation_state = WfcDBSetting.getInt(mContext, "WFC_ACTIVATION", 0, 2);
            boolean isActivation = activation_state == 2;
            method = isActivation ? 11 : 2;
        } else {
            // WFC State ON
            if (aidTimerCheck() == true) {
                method = 11;
                status = 2;
            } else {
                if (passSES == true) {
                    WfcLog.w("Do NOT background entitlement check when passSES (24hr) with valid AID");
                    return;
                }
            }
        }

        // State 3 tells errorProcessingInternal that a retry is already armed, so a failure in
        // this run cancels it instead of arming another.
        if (mBgrdRetryPendingIntent != null) {
            setProcessState(3);
        } else {
            setProcessState(2);
        }
        mNetworkHandlerApi.backGroundEntitlement(method, status);

    }

    /**
     * Address update request; continues with activation when not activated yet
     */
    public void ProcessWebSheetRequest() {
        WfcLog.i("");

        if (!sServiceActive) {
            WfcLog.d("Service is not active. Do not process WebSheet");
            return;
        }
        WfcLog.d("UpdateAddress case");

        if (mProcessState != 0) {
            WfcLog.d("SES Checking please retry again");
            errorProcessingInternal(200);
            return;
        }
        resetLastResults();

        int activation_state = WfcDBSetting.getInt(mContext, "WFC_ACTIVATION", 0, 2);
        boolean isActivation = activation_state == 2;
        if (isActivation) {
            showProgressDialog();
            setProcessState(1);
            mNetworkHandlerApi.onLocationUpdateProcess();
        } else {
            // If non activated, continue activation process
            setProcessState(0);
            ProcessEnableRequest();
        }
    }

    /**
     * Termination process: turn off Wi-Fi Calling
     */

    public void ProcessDisableRequest() {
        WfcLog.i("");

        if (!sServiceActive) {
            WfcLog.d("Service is not active. Do not disable WFC");
            errorProcessing(107);
            return;
        }

        if (mProcessState != 0) {
            WfcLog.d("SES Checking please retry again");
            errorProcessingInternal(200);
            return;
        }
        setProcessState(1);

        resetLastResults();

        mNetworkHandlerApi.OnDisableProcess();
    }

    public void startBootEntitlement() {
        // Called from onNetworkServiceConnected, onUiccLoaded and an inactive-to-active change in
        // updateActivationATT. Only the call that finds all four flags true runs the check,
        // passing false so the 24-hour skip does not apply.
        WfcLog.i("sBootEntitlementRequired = " + sBootEntitlementRequired + ", sUiccLoaded = "
                + sUiccLoaded + ", sNetworkServiceConnected = " + sNetworkServiceConnected
                + ", sServiceActive = " + sServiceActive);

        if (sBootEntitlementRequired && sUiccLoaded && sNetworkServiceConnected && sServiceActive) {
            sBootEntitlementRequired = false;
            ProcessBackgroundSESCheck(false);
        }
    }

    public void simSwapCheck() {
        // Runs updateActivationATT first. An empty current IMSI means nothing is compared or
        // stored. An empty stored IMSI is filled with the current one. A stored IMSI that differs
        // from the current one is treated as a SIM swap and wipes the per-subscriber data.
        String mCurr_Imsi = null;

        updateActivationATT();

        TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            mCurr_Imsi = tm.getSubscriberId();
        }
        String mDB_Imsi = WfcDBSetting.getString(mContext, "DEVICE_IMSI", null, 2);

        if (!TextUtils.isEmpty(mCurr_Imsi)) {
            /* No IMSI stored yet: store the current one */
            if (TextUtils.isEmpty(mDB_Imsi)) {
                WfcLog.d("DB Imsi is empty. Imsi Initialization");
                WfcDBSetting.updateString(mContext, "DEVICE_IMSI", mCurr_Imsi, 2);
                return;
            }

            /* SIM Swap check */
            if (mCurr_Imsi.equals(mDB_Imsi) == true) {
                WfcLog.d("SIM did not swap");
            } else {
                if (sDEBUG) {
                    WfcLog.i("Current Imsi value : " + mCurr_Imsi);
                    WfcLog.i("DB Imsi value : " + mDB_Imsi);
                }
                WfcLog.d("SIM swap");
                /* SIM Swap */
                WfcDBSetting.updateString(mContext, "DEVICE_IMSI", mCurr_Imsi, 2);
                // With activation reset to 0, the next enable request takes the full activation
                // path through OnActivationProcess.
                WfcDBSetting.updateInt(mContext, "WFC_ACTIVATION", 0, 2);
                WfcDBSetting.updateString(mContext, "REG_ID", "", 2);
                WfcDBSetting.putBoolean(mContext, "WIFI_OFF_CHECKBOX", false, 2);

                cleanup();
            }
        }
    }

    protected void cleanup() {
        WfcLog.i("");

        // The SNT error response is sent before SNT_STATUS is cleared below; once the status reads
        // 0, that pending response could no longer be detected.
        int snt_status = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2);
        if (snt_status > 0 && mSntRspHandler != null) {
            mSntRspHandler.sendSntResponse(SntResponseHandler.SNT_RESULT_ERROR);
        }

        // Tokens and identifiers are wiped. An empty AID_EXP also makes aidTimerCheck return true
        // on the next background check.
        WfcDBSetting.updateString(mContext, "AKA_TOKEN", "", 2);
        WfcDBSetting.updateString(mContext, "SENDER_ID", "", 2);
        WfcDBSetting.updateString(mContext, "AID_EXP", "", 2);
        WfcDBSetting.updateString(mContext, "AID", "", 2);
        WfcDBSetting.putString(mContext, "SERVICE_NAMES", "", 2);
        WfcDBSetting.updateString(mContext, "SES_MSISDN", "", 2);
        WfcDBSetting.updateBoolean(mContext, "PUSHTOKEN_REGI", false, 2);

        WfcDBSetting.updateInt(mContext, "SNT_STATUS", 0, 2);
        WfcDBSetting.updateString(mContext, "SNT_RECEIVER", "", 2);
        WfcDBSetting.updateString(mContext, "SNT_TOKEN", "", 2);

        WfcDBSetting.updateInt(mContext, "LAST_ERROR", 0, 2);
        WfcDBSetting.updateInt(mContext, "WFC_RESULT", 0, 2);

        WfcDBSetting.updateInt(mContext, "WFC_OFF_BY_USER", 0, 2);
        // Only the stored WFC_ENT_STATUS is written here; the mProcessState field goes back to 0
        // through vowifiTurnOff's sendBRProcessEnd at the end of this method.
        WfcDBSetting.updateInt(mContext, "WFC_ENT_STATUS", 0, 2);

        dismissProgressDialog();
        removenotification();

        cancelRetryTimer();

        // Runs last: it switches the setting off where allowed, broadcasts the off state and ends
        // any running flow.
        vowifiTurnOff();
    }

    public void onReceiveSntIntent(String state) {
        // Forwards to SntResponseHandler; does nothing if the handler has not been created.
        if (mSntRspHandler != null) {
            mSntRspHandler.onReceiveSntIntent(state);
        }
    }

    public void receiveVersionCheckBR(Intent intent) {
        WfcLog.i("");
        if (mSntRspHandler != null) {
            mSntRspHandler.processVersionCheckIntent(intent);
        }
    }

    public boolean isInProgress() {
        // True while the IN_PROGRESS flag is set, or, failing that, while NetworkHandlerApi
        // reports a provisioning step still pending.
        boolean isInProgress = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0, 2) > 0;
        if (!isInProgress && mNetworkHandlerApi != null) {
            isInProgress = mNetworkHandlerApi.isProvisioningPending();
        }
        return isInProgress;
    }

    private void resetLastResults() {
        // Each key is written only when it holds a value, so nothing is written when it is already
        // clear. SNT_STATUS 1 is kept, since showProgressDialog treats exactly 1 as an SNT
        // exchange in progress; only values above 1 are cleared.
        if (WfcDBSetting.getInt(mContext, "LAST_ERROR", 0, 2) > 0) {
            WfcDBSetting.updateInt(mContext, "LAST_ERROR", 0, 2);
        }
        if (WfcDBSetting.getInt(mContext, "WFC_RESULT", 0, 2) > 0) {
            WfcDBSetting.updateInt(mContext, "WFC_RESULT", 0, 2);
        }
        if (WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2) > 1) {
            WfcDBSetting.updateInt(mContext, "SNT_STATUS", 0, 2);
        }

        mLastResult = 0;
        mLastError = 0;
    }

    private boolean isInWifiCall() {
        // True only when the IMS call state is 1 and IMS is registered over IWLAN; the IN_PROGRESS
        // observer then refuses setting changes.
        int networkType = ImsStateProvider.RegState.getNetworkType(mContext.getContentResolver());
        int imsStatus = ImsStateProvider.CallState.getState(mContext.getContentResolver());
        // IMS call active while registered over IWLAN
        return imsStatus == 1 && networkType == TelephonyManager.NETWORK_TYPE_IWLAN;
    }

    /**
     * For quickpanel
     */
    private void shownotification(int type) {
        // Removing before adding means at most one result notification exists, and
        // removenotification also resets mNotiIsComplete.
        removenotification();
        addnotification(type);
    }

    private void removenotification() {
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotiIsComplete = false;
        try {
            WfcLog.i("");
            // Failures from the NotificationManager are logged and ignored, so cleanup can go on.
            nm.cancel(NOTI_ID_RESULT);
        } catch (Exception e) {
            WfcLog.w("exception", e);
        }
    }

    private void addnotification(int type) {
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping opens the settings activity in the com.lge.wfcsettings package; the flags bring
        // an existing instance to the front rather than stacking a new one.
        Intent startIntent = new Intent().setClassName("com.lge.wfcsettings",
                "com.lge.wfcsettings.Settings");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, startIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // The channel id is the localized label. Creating a channel with an id that already exists
        // does not add a second channel, so this can run on every post.
        String channel = mContext.getString(R.string.wificalling_label);
        NotificationChannel nc =
                new NotificationChannel(channel,channel, NotificationManager.IMPORTANCE_LOW);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nc.setDescription("Channel description");
        nm.createNotificationChannel(nc);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext)
                .setAutoCancel(true)
                .setOngoing(false).setSmallIcon(R.drawable.stat_notify_wifi_call_att)
                .setContentIntent(mPendingIntent)
                .setChannelId(channel);

        String contents = null;
        // Type 2 means complete (and marks mNotiIsComplete), 3 means failed and 0 means in
        // progress; any other type leaves contents null and nothing is posted.
        switch (type) {
            case 2:
                mNotiIsComplete = true;
                contents = mContext.getString(R.string.att_wfc_activation_complete);
                break;
            case 3:
                contents = mContext.getString(R.string.att_wfc_activation_fail);
                break;
            case 0:
                contents = mContext.getString(R.string.att_wfc_activation_progress);
                break;
        }

        if (contents != null) {
            notiBuilder.setContentTitle(contents);

            Notification notification = notiBuilder.build();
            nm.notify(NOTI_ID_RESULT, notification);
        }
    }

    /**
     * To turn on WFC using a notification
     */
    protected void showWfcEnableNotification() {
        // Shown at most three times. The count is incremented, checked against 3, and stored only
        // once the notification will really be posted. Example: a stored 2 becomes 3 and the
        // notification is posted; after that updatePhoneStateListener stops monitoring, because 3
        // is not below 3.
        if (!sServiceActive) {
            WfcLog.d("Service is not active. Do not show ATT WFC notification");
            return;
        }

        int count = WfcDBSetting.getInt(mContext, "WFC_ON_NOTI_COUNT", 0, 2);
        count++;
        if (count > 3) {
            WfcLog.e("already shown 3 times");
            return;
        }
        if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
            WfcLog.e("WFC is already enabled");
            return;
        }
        if (!isWiFiNetworkavailable()) {
            WfcLog.e("Wi-Fi is not connected");
            return;
        }
        WfcLog.d("count = " + count);
        WfcDBSetting.putInt(mContext, "WFC_ON_NOTI_COUNT", count, 2);

        removeWfcEnableNotification();
        addWfcEnableNotification();
        updatePhoneStateListener();
    }

    private void removeWfcEnableNotification() {
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            WfcLog.i("");
            nm.cancel(NOTI_ID_TURN_WFC_ON);
        } catch (Exception e) {
            WfcLog.w("exception : ", e);
        }
    }

    private void addWfcEnableNotification() {
        WfcLog.i("");
        NotificationManager nm = (NotificationManager) mContext
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Tapping broadcasts the action this service's receiver is registered for, with state 6;
        // FLAG_UPDATE_CURRENT replaces the extras of any earlier intent with the same identity.
        Intent intent = new Intent("com.lge.wfcservice.action.WFC_ENABLE_REQUEST");
        intent.putExtra("state", 6);
        PendingIntent mPendingIntent = PendingIntent.getBroadcast(mContext, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String channel = mContext.getString(R.string.wificalling_label);
        NotificationChannel nc =
                new NotificationChannel(channel, channel, NotificationManager.IMPORTANCE_LOW);
        nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nc.setDescription("Channel description");
        nm.createNotificationChannel(nc);

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext)
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle(mContext.getString(R.string.wificalling_label))
                .setSmallIcon(R.drawable.stat_notify_wifi_call_att)
                .setContentIntent(mPendingIntent)
                .setChannelId(channel);

        notiBuilder.setStyle(new NotificationCompat.BigTextStyle()
                .bigText(mContext.getString(R.string.sp_wificalling_turn_on_noti_desc)))
                .setTicker(mContext.getString(R.string.sp_wificalling_turn_on_noti_desc))
                .setContentText(mContext.getString(R.string.sp_wificalling_turn_on_noti_desc));

        Notification notification = notiBuilder.build();
        nm.notify(NOTI_ID_TURN_WFC_ON, notification);
    }

    protected void updatePhoneStateListener() {
        // Monitoring runs only while Wi-Fi Calling is off, fewer than 3 suggestion notifications
        // have been shown and the service is active. Example: turning Wi-Fi Calling on, or a count
        // of 3, stops it, and calling this again when it is already in the right state does
        // nothing.
        if (mPhoneStateListener != null) {
            int notiCount = WfcDBSetting.getInt(mContext, "WFC_ON_NOTI_COUNT", 0, 2);
            if (!WfcFeatureUtil.isWfcEnabledByUser(mContext) && notiCount < 3
                    && sServiceActive) {
                if (!mPhoneStateListener.isRunning()) {
                    mPhoneStateListener.startMonitoring();
                }
            } else {
                if (mPhoneStateListener.isRunning()) {
                    mPhoneStateListener.stopMonitoring();
                }
            }
        }
    }

    protected void processWfcEnable() {
        // If Wi-Fi Calling is off, IN_PROGRESS is set to 1, and the IN_PROGRESS observer answers
        // that by running ProcessEnableRequest. The settings screen is opened in either case.
        if (!sServiceActive) {
            WfcLog.d("Service is not active. Do not enable WFC");
            errorProcessing(107);
            return;
        }
        if (!WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
            WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 1, 2);
        }
        Intent startIntent = new Intent().setClassName("com.lge.wfcsettings",
                "com.lge.wfcsettings.Settings");
        startIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        mContext.startActivity(startIntent);
    }

    public void errorProcessing(int cause) {
        // LAST_ERROR is written before WFC_RESULT because the observer fires on WFC_RESULT and
        // reads both; the reverse order could pair the new result with an old cause.
        WfcLog.d("cause : " + cause);
        WfcDBSetting.putInt(mContext, "LAST_ERROR", cause, 2);
        WfcDBSetting.putInt(mContext, "WFC_RESULT", 6, 2);
    }

    private void errorProcessingInternal(int cause) {
        // Error handling for WFC_RESULT 6 and for direct busy reports. While a provisioning step
        // is still pending, any cause except 105 only closes the progress dialog and ends the
        // flow, so no error appears until that step has finished.
        WfcLog.d("cause : " + cause);
        if (cause != 105 && mNetworkHandlerApi != null
                && mNetworkHandlerApi.isProvisioningPending()) {
            WfcLog.d("Do not posting error until last provisioning check");
            dismissProgressDialog();
            sendCurrentVowifi();
            sendBRProcessEnd();
            return;
        }

        // Cause 200 means another flow is running, so that flow's progress dialog and dialogs are
        // left up.
        if (cause != 200) {
            dismissProgressDialog();
            dismissAllDialog();
        }

        // Background states stay silent. Retry example: a run in state 2 with no alarm armed that
        // fails with 100 or 102 arms the 5-minute retry. A run in state 3 that fails with either
        // cause cancels the retry instead, and every other cause also cancels it.
        if (mProcessState == 2 || mProcessState == 3) {
            WfcLog.d("Background processing disallow error msg");

            sendCurrentVowifi();
            sendBRProcessEnd();

            if ((cause == 102 || cause == 100) && mBgrdRetryPendingIntent == null) {
                setRetryTimer();
            } else {
                cancelRetryTimer();
            }
            return;
        }

        // Causes 200, 100 and 101 return without changing the Wi-Fi Calling setting. Every other
        // cause, including any not listed, ends in vowifiTurnOff, which switches Wi-Fi Calling off
        // where allowed and ends the flow.
        switch (cause) {
            case 200:
                WfcLog.d("SES Checking");
                Toast.makeText(mContext, R.string.att_wfc_ses_progressing_msg,
                        Toast.LENGTH_SHORT).show();
                // Clears the IN_PROGRESS request but leaves mProcessState alone, so the flow
                // already running keeps ownership.
                sendInternalProgress();
                return;
            case 103:
                WfcLog.d("SIM_NOT_READY");
                Toast.makeText(mContext, R.string.sp_sim_is_not_ready, Toast.LENGTH_LONG).show();
                break;
            case 104:
                WfcLog.d("SIM_ABSENT");
                Toast.makeText(mContext, R.string.sp_no_sim, Toast.LENGTH_LONG).show();
                break;
            case 100:
                sendCurrentVowifi();
                sendBRProcessEnd();
                showErrorDialog(R.string.sp_network_unavailable);
                return;
            case 101:
                sendCurrentVowifi();
                sendBRProcessEnd();
                showErrorDialog(R.string.sp_network_error);
                return;
            case 102:
                WfcLog.d("Network_response_error");
                showErrorDialog(R.string.sp_network_error);
                break;
            case 105:
                WfcLog.d("WiFi is OFF");
                showWiFiOffErrorDialog();
                break;
            case 106:
                WfcLog.d("WiFi Unavalibale");
                sendBRProcessEnd();
                showWiFiUnavailDialog();
                break;
            case 107:
            case 108:
                WfcLog.d("WFC is unavailable - cause : " + cause);
                sendCurrentVowifi();
                sendBRProcessEnd();
                break;
            case 1046:
                WfcLog.d("INVALID_SERVICE_NAME");
                showInvalidServiceNameErrorDialog();
                break;
        }
        vowifiTurnOff();
    }

    void dismissAllDialog() {
        // Only dialogs on screen are dismissed and dropped; the show methods deal with any
        // reference left over from a dialog that is no longer showing.
        dismissProgressDialog();
        if (mWiFiUnavailDialog != null && mWiFiUnavailDialog.isShowing()) {
            mWiFiUnavailDialog.dismiss();
            mWiFiUnavailDialog = null;
        }
        if (mWiFioffErrDialog != null && mWiFioffErrDialog.isShowing()) {
            mWiFioffErrDialog.dismiss();
            mWiFioffErrDialog = null;
        }
        if (mInvalidSvcErrDialog != null && mInvalidSvcErrDialog.isShowing()) {
            mInvalidSvcErrDialog.dismiss();
            mInvalidSvcErrDialog = null;
        }
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
        if (mAvtivateOKDialog != null && mAvtivateOKDialog.isShowing()) {
            mAvtivateOKDialog.dismiss();
            mAvtivateOKDialog = null;
        }
    }

    void vowifiTurnOn() {
        WfcLog.i("");

        // Read before the setting changes, so a first successful turn-on is recorded as activation
        // 2.
        int activation_state = WfcDBSetting.getInt(mContext, "WFC_ACTIVATION", 0, 2);

        dismissProgressDialog();

        if (!WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
            // A completion notification posted by the WFC_RESULT observer just before this call is
            // kept, while a progress or failure notification is removed; the turn-on suggestion is
            // always removed.
            if (!mNotiIsComplete) {
                removenotification();
            }
            removeWfcEnableNotification();
            WfcFeatureUtil.setWfcSetting(mContext, true);

            /*
             * WFC turned on: mark activation as complete
             */
            if (activation_state != 2) {
                WfcDBSetting.updateInt(mContext, "WFC_ACTIVATION", 2, 2);
            }
        }

        // Listeners always receive state true, even when Wi-Fi Calling was already on, and
        // sendBRProcessEnd then returns the flow state to 0.
        Intent mintent = new Intent();
        mintent.setAction("com.lge.wfcservice.action.WFC_ENABLE_COMPLETE");
        mintent.putExtra("state", true);
        mintent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mContext.sendBroadcast(mintent);
        sendBRProcessEnd();
    }

    void vowifiTurnOff() {
        WfcLog.i("");

        dismissProgressDialog();
        // The setting is switched off while the service is active, or, when it is not, only if
        // isAttFirstNetPacific holds or the device is not provisioned; in every case listeners are
        // told state false and the flow ends.
        if (sServiceActive
                || WfcFeatureUtil.isAttFirstNetPacific(mContext)
                || !WfcFeatureUtil.isWfcProvisionedOnDevice(getApplicationContext())) {
            if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                WfcFeatureUtil.setWfcSetting(mContext, false);
            }
        }
        Intent mintent = new Intent();
        mintent.setAction("com.lge.wfcservice.action.WFC_ENABLE_COMPLETE");
        mintent.putExtra("state", false);
        mintent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mContext.sendBroadcast(mintent);
        sendBRProcessEnd();
    }

    void sendCurrentVowifi() {
        // Reports the current setting without changing it and without ending the flow.
        Intent mintent = new Intent();
        mintent.setAction("com.lge.wfcservice.action.WFC_ENABLE_COMPLETE");
        mintent.putExtra("state", WfcFeatureUtil.isWfcEnabledByUser(mContext));
        mintent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mContext.sendBroadcast(mintent);
    }

    void sendInternalProgress() {
        // Unlike sendBRProcessEnd, this always broadcasts progress false and leaves mProcessState
        // unchanged.
        sendCurrentVowifi();
        boolean in_process = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0, 2) != 0;
        if (in_process) {
            WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 0, 2);
        }
        Intent intent = new Intent();
        intent.setAction("com.lge.wfcservice.action.WFC_PROGRESS");
        intent.putExtra("state", false);
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mContext.sendBroadcast(intent);
    }

    void sendBRProcessEnd() {
        // The progress-false broadcast goes out only if IN_PROGRESS was set, but the flow state is
        // always returned to 0.
        boolean in_process = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0, 2) != 0;
        if (in_process) {
            WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 0, 2);

            Intent intent = new Intent();
            intent.setAction("com.lge.wfcservice.action.WFC_PROGRESS");
            intent.putExtra("state", false);
            intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
            mContext.sendBroadcast(intent);
        }

        setProcessState(0);
    }

    void sendBRProcessStart() {
        // Sets IN_PROGRESS and announces progress only if it was not already set, so repeated
        // calls send one broadcast.
        boolean in_process = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0, 2) != 0;
        if (!in_process) {
            WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 1, 2);

            Intent intent = new Intent();
            intent.setAction("com.lge.wfcservice.action.WFC_PROGRESS");
            intent.putExtra("state", true);
            intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * ATT Dialog
     */

    private void showInvalidServiceNameErrorDialog() {
        WfcLog.i("");
        // Each show method keeps one dialog per field: if it is already on screen, the new request
        // is dropped; otherwise a stale reference is dismissed and replaced.
        if (mInvalidSvcErrDialog != null && mInvalidSvcErrDialog.isShowing()) return;
        if (mInvalidSvcErrDialog != null) {
            mInvalidSvcErrDialog.dismiss();
            mInvalidSvcErrDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 34210251);
        builder.setTitle(R.string.wificalling_label);
        builder.setCancelable(true);
        builder.setMessage(R.string.att_wfc_invalid_svc_name_error_dialog);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        // A service has no activity window, so the dialog needs the system-alert window type to be
        // shown at all.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();

        mInvalidSvcErrDialog = alert;
    }

    private void showWiFiOffErrorDialog() {
        WfcLog.i("");
        // Closes system dialogs such as the notification shade first, so the new dialog is not
        // hidden behind them.
        dismissQuickSetting();

        if (mWiFioffErrDialog != null && mWiFioffErrDialog.isShowing()) return;
        if (mWiFioffErrDialog != null) {
            mWiFioffErrDialog.dismiss();
            mWiFioffErrDialog = null;
        }

        ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, 34210220);
        View dialogView = LayoutInflater.from(ctw).inflate(R.layout.wifioffnoti_dialog, null);
        final CheckBox remindCheck = (CheckBox)dialogView.findViewById(R.id.remind_me);

        // The checkbox state is saved as WIFI_OFF_CHECKBOX, which makes later enable requests skip
        // the Wi-Fi-off check; simSwapCheck clears it on a SIM change.
        remindCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (remindCheck.isChecked()) {
                    WfcDBSetting.putBoolean(mContext, "WIFI_OFF_CHECKBOX", true, 2);
                } else {
                    WfcDBSetting.putBoolean(mContext, "WIFI_OFF_CHECKBOX", false, 2);
                }
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 34210251);

        builder.setView(dialogView);
        builder.setTitle(R.string.att_wfc_wifi_off_warning_noti_title);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.sp_att_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Proceeds with Wi-Fi still off: the bypass plus IN_PROGRESS 1 re-runs
                // ProcessEnableRequest through the observer, and the Wi-Fi check passes once.
                sSkipWifiOffDialog = true;
                WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 1, 2);
            }
        });
        builder.setNegativeButton(getString(R.string.wifi_quick_toggle_summary).toUpperCase(),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Turns Wi-Fi on if it is off, then retries the enable request the same
                        // way as the positive button.
                        sSkipWifiOffDialog = true;
                        WifiManager wm = (WifiManager)mContext
                                .getSystemService(Context.WIFI_SERVICE);
                        if (wm != null && !wm.isWifiEnabled()) {
                            WfcLog.d("Turn on Wi-Fi");
                            wm.setWifiEnabled(true);
                        }
                        WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 1, 2);
                    }
                });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling during an SNT exchange (SNT_STATUS 1) writes result 5, which the
                // observer handles by reporting the current state and ending the flow.
                if (WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2) == 1) {
                    WfcDBSetting.putInt(mContext, "WFC_RESULT", 5, 2);
                }

                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();

        mWiFioffErrDialog = alert;
    }

    private void showWiFiUnavailDialog() {
        WfcLog.i("");
        dismissQuickSetting();
        if (mWiFiUnavailDialog != null && mWiFiUnavailDialog.isShowing()) return;
        if (mWiFiUnavailDialog != null) {
            mWiFiUnavailDialog.dismiss();
            mWiFiUnavailDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 34210251);
        builder.setTitle(R.string.wificalling_label);
        builder.setCancelable(true);
        builder.setMessage(R.string.att_wfc_wifi_unavail_noti);

        builder.setPositiveButton(R.string.sp_att_tryagain, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // "Try again" writes IN_PROGRESS 1 so the observer re-runs the enable request.
                WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 1, 2);
            }
        });

        builder.setNegativeButton(R.string.sp_att_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();

        mWiFiUnavailDialog = alert;
    }

    private void showErrorDialog(int msgId) {
        // All messages share one error dialog, so while one is showing a new message is dropped;
        // for example, a 101 error arriving while the 100 dialog is up leaves the 100 text on
        // screen.
        WfcLog.i("");
        dismissQuickSetting();
        if (mErrorDialog != null && mErrorDialog.isShowing()) return;
        if (mErrorDialog != null) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, 34210251);
        builder.setTitle(R.string.wificalling_label);
        builder.setCancelable(true);
        builder.setMessage(msgId);

        builder.setPositiveButton(R.string.sp_att_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = builder.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();

        mErrorDialog = alert;
    }

    void dismissQuickSetting() {
        // ACTION_CLOSE_SYSTEM_DIALOGS collapses the notification shade and other system dialogs so
        // the service's own dialogs and toasts can be seen.
        Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        mContext.sendBroadcast(intent);
    }

    private void showToast(int resId, int duration) {
        // Clears system dialogs first so the toast is not covered.
        dismissQuickSetting();

        Toast mToast = Toast.makeText(mContext, resId, duration);
        mToast.show();
    }

    /**
     * For EAP-AKA Token check
     */
    public boolean aidTimerCheck() {
        // Returns true when the AID expiry is missing, cannot be parsed, or is less than 172800000
        // ms (48 hours) away. Example: an expiry 50 hours ahead puts the threshold 2 hours ahead,
        // so the result is false; an expiry 47 hours ahead puts the threshold in the past, so the
        // result is true.
        String aid_expire = WfcDBSetting.getString(mContext, "AID_EXP", "", 2);

        if (TextUtils.isEmpty(aid_expire)) {
            WfcLog.e("aid_expire is empty");
            return true;
        } else {
            try {
                String format = new String("yyyy-MM-dd'T'HH:mm:ss'Z'");
                SimpleDateFormat sdf = new SimpleDateFormat(format);
                Date d = sdf.parse(aid_expire);
                // treat the AID as expired 2 days before its expiration time
                long aid_expire_time = d.getTime() - 172800000L;
                long current_time = System.currentTimeMillis();

                if (sDEBUG) {
                    WfcLog.d("aid expiration long type : " + d.getTime());
                    WfcLog.d("aid expiration period time long type : " + aid_expire_time);
                    WfcLog.d("aid expiration period time : " + sdf.format(new Date(aid_expire_time)));
                    WfcLog.d("current_time long type : " + current_time);
                    WfcLog.d("current_time : " + sdf.format(new Date(current_time)));
                }

                if (current_time >= aid_expire_time) {
                    WfcLog.d("Aid Timer expired");
                    return true;
                }
            } catch (Exception e) {
                WfcLog.e("exception");
                return true;
            }
        }
        return false;
    }

    /**
     * For test server
     */
    public void setServerURL(String server_url) {
        // An empty URL or the default service URL turns the test server off and restores the
        // default test URL; any other value is stored and turns the test server on.
        if (TextUtils.isEmpty(server_url)
                || "https://entitlement.carrier.example/wfc".compareTo(server_url) == 0) {
            WfcDBSetting.updateBoolean(mContext, "TESTSERVER_USE", false, 2);
            WfcDBSetting.updateString(mContext, "TESTSERVER_URL",
                    "https://entitlement-test.carrier.example/WFC", 2);
        } else {
            WfcDBSetting.putBoolean(mContext, "TESTSERVER_USE", true, 2);
            WfcDBSetting.putString(mContext, "TESTSERVER_URL", server_url, 2);
        }
    }

    /**
     * For dialog
     */
    public boolean isWiFiNetworkavailable() {

        ConnectivityManager mCM = (ConnectivityManager)mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports whether Wi-Fi is connected, not just switched on; a null NetworkInfo counts as
        // not connected.
        NetworkInfo mWifiInfo = mCM.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isWifiConnected = false;
        if (mWifiInfo == null) {
            isWifiConnected = false;
        } else {
            isWifiConnected = mWifiInfo.isConnected();
        }
        WfcLog.d("" + isWifiConnected);
        return isWifiConnected;
    }

    void showProgressDialog() {
        WfcLog.i("");
        // An existing dialog on screen is reused unchanged; otherwise a new one is built whose
        // text depends on whether Wi-Fi Calling is already on.
        if (mProgressDialog != null && mProgressDialog.isShowing()) return;
        mProgressDialog = new ProgressDialog(mContext, 34210251);

        if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
            // Activation Retry or Entitlement Check
            mProgressDialog
                    .setMessage(mContext.getResources().getString(R.string.sp_progress_loading));
        } else {
            mProgressDialog.setMessage(mContext.getResources().getString(
                    R.string.sp_progress_turning_on));
        }

        // During an SNT exchange the dialog cannot be cancelled; otherwise cancelling only hides
        // it, and the flow keeps running and still reports through WFC_RESULT.
        boolean isSntProgress = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2) == 1;
        mProgressDialog.setCancelable(isSntProgress ? false : true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dismissProgressDialog();
            }
        });

        mProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mProgressDialog.show();

    }

    public void dismissProgressDialog() {
        // The reference is nulled only when the dialog was showing; a hidden dialog is replaced by
        // the next showProgressDialog call.
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The Handler is created on the thread that builds the service, so onChange runs there and may
     * show toasts and dialogs.
     */
    private ContentObserver mContentObserv_inprogress = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);

            int status = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0, 2);
            WfcLog.d("IN_PROGRESS is changed status : " + status);

            // Any nonzero request during an IWLAN call is refused: a warning toast is shown and
            // sendInternalProgress clears IN_PROGRESS and reports progress false.
            if (status != 0 && isInWifiCall()) {
                Toast.makeText(mContext, R.string.sp_warning_not_change_setting_during_call,
                        Toast.LENGTH_SHORT).show();
                sendInternalProgress();
                return;
            }

            // 1 requests enable and clears WFC_OFF_BY_USER; 2 requests disable and sets it to 1; 0
            // and other values do nothing.
            switch (status) {
                case 1:
                    WfcDBSetting.updateInt(mContext, "WFC_OFF_BY_USER", 0, 2);
                    ProcessEnableRequest();
                    break;
                case 2:
                    WfcDBSetting.updateInt(mContext, "WFC_OFF_BY_USER", 1, 2);
                    ProcessDisableRequest();
                    break;
            }
        }

        // End IN_PRGORESS_CONTENTOBSERVER
    };

    private ContentObserver mContentObserv_wfcOn = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            WfcLog.d("WFC_IMS_ENABLED is changed : " + selfChange);
            // Phone-state monitoring is re-evaluated on every change, since it only runs while
            // Wi-Fi Calling is off.
            updatePhoneStateListener();

            boolean isWfcOn = WfcFeatureUtil.isWfcEnabledByUser(mContext);
            // Only an off-to-on change resets the daily pass flag and restarts the alarm, so the
            // first background check comes a full day after enabling and is skipped because the
            // pass flag is true.
            if (isWfcOn && mIsWfcEnabled == false) {
                mPassNextDailyCheck = true;
                cancelAndSetDailyAlarm();
            }
            mIsWfcEnabled = isWfcOn;
        }
    };

    private ContentObserver mContentObserv_wfcresult = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            int result = WfcDBSetting.getInt(mContext, "WFC_RESULT", 0, 2);
            int cause = WfcDBSetting.getInt(mContext, "LAST_ERROR", 0, 2);
            // Only an error (result 6) with the same cause as the last one handled is dropped; any
            // other result, even a repeated one, is processed again.
            if (result == 6 && result == mLastResult
                    && cause == mLastError) {
                WfcLog.w("Skip duplicated error");
                return;
            }
            mLastResult = result;
            mLastError = cause;

            if (sDEBUG)
                WfcLog.d("WFC_RESULT is changed status : " + CommonConfig.convertReasonToString(result));
            else
                WfcLog.d("WFC_RESULT is changed status : " + result);

            int activation_state = WfcDBSetting.getInt(mContext, "WFC_ACTIVATION", 0, 2);
            // 1 switches off; 2 switches on; 3 reports the state and ends the flow; 4 switches
            // off; 5 reports the state and ends the flow; 6 routes the cause to
            // errorProcessingInternal; 7 closes the shade and the progress dialog; 8 shows
            // progress; 9 switches off and then starts a disable request. For 2, 3 and 4, a
            // notification is posted only before activation is stored as 2.
            switch (result) {
                case 1:
                    vowifiTurnOff();
                    break;
                case 2:
                    if (activation_state != 2) {
                        shownotification(2);
                    }
                    vowifiTurnOn();
                    break;
                case 3:
                    if (activation_state != 2) {
                        shownotification(0);
                    }
                    sendCurrentVowifi();
                    sendBRProcessEnd();
                    break;
                case 4:
                    if (activation_state != 2) {
                        shownotification(3);
                    }
                    vowifiTurnOff();
                    break;
                case 5:
                    sendCurrentVowifi();
                    sendBRProcessEnd();
                    break;
                case 6:
                    errorProcessingInternal(cause);
                    break;
                case 7:
                    dismissQuickSetting();
                    dismissProgressDialog();
                    break;
                case 8:
                    showProgressDialog();
                    break;
                case 9:
                    // vowifiTurnOff ends the flow first and sets the state to 0, so the following
                    // ProcessDisableRequest passes its busy check.
                    vowifiTurnOff();
                    ProcessDisableRequest();
                    break;
            }
        }

        // End WFC_ATT_RESULT_CONTENTOBSERVER
    };
}
