/*
 * Drives Wi-Fi calling registration and its user-visible status. Wi-Fi, mobile, SIM, call, screen
 * and settings events are folded into a Wi-Fi fit and a mobile fit. From these and the mode in
 * mProfile, processRegCheck picks registration over ePDG (type 1), over mobile (type 2) or none
 * (type 0). Registration results arrive as IMS registration intents and pass through
 * notifyIPServiceRegistration, which updates mRegistered, mRtype, the ongoing notification, a
 * sticky broadcast and the retry state. Status changes go through notifyWifiCallStateChanged,
 * which stores a localized summary and arms the enabling or disabling timers on mHandler. The
 * constructor registers the listeners that cleanAll removes.
 */
package com.lge.wfcservice.canada;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.HandoverInfo;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.telephony.TelephonyManagerEx;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import com.android.ims.ImsStateProvider;
import com.android.internal.telephony.IccCardConstants;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.TelephonyIntents;
import com.android.internal.telephony.dataconnection.DcFailCause;
import com.android.internal.util.XmlUtils;
import com.lge.os.PropertyUtils;
import com.lge.wfcservice.R;
import com.lge.wfcservice.WfcServiceManager;
import com.lge.wfcsupport.WfcCarrierConfigUtil;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;
import com.lge.wfcsupport.WfcUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * mHandler and every content observer here are created with new Handler(), so they run on the
 * looper of the thread that constructs this object. The constructor must finish before any of them
 * fires, because they read fields that it initializes.
 */
class IPPolicy {

    private static final String TAG = "IPPolicy_canada";
    private static final boolean DBG = true;

    /**
     * Observed in the constructor with descendants enabled, so any change under the
     * location-providers setting fires mOnGPSChangeObserver.
     */
    private static final Uri LOCATION_PROVIDERS_ALLOWED_URI =
            Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

    private Context mContext;
    private Resources mResources;
    private ContentResolver mResolver;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private NotificationManager mNotificationManager;

    /**
     * Filled by readImsPolicyFromXml. Each network type name maps to the texts of its
     * MobileNetwork and IMSRegistration elements, and the key "Service" holds the trailing Service
     * texts. parseMobileConnectivity and parseWifiConnectivity read element [1] as the ON switch.
     */
    private HashMap<String, Object> mImsMap = new HashMap<String, Object>();
    /**
     * One reused sticky registration intent. sendRegBroadcast removes the previous sticky copy
     * before sending again, and destroyService withdraws it.
     */
    private Intent intentForReg;
    private Intent intentForLowSignal;
    /**
     * The notification last posted under IMS_NOTIFICATION_ID, or null when none is showing.
     * updateLockScreenNotification re-posts this object with a new priority, and removal only acts
     * while it is non-null.
     */
    private Notification mNotification = null;

    private static final String TAG_POLICY = "IMSRegistrationPolicy";
    private static final String TAG_NWTYPE = "NetworkType";
    private static final String TAG_MOBILE = "MobileNetwork";
    private static final String TAG_SERVICE = "Service";
    private static final String TAG_IMSREG = "IMSRegistration";

    /**
     * A single id for the ongoing status notification, so each post replaces the one before it.
     */
    private static final int IMS_NOTIFICATION_ID = 429260781;

    /* IMS PDN Fail Cause */
    private final static int ePDG_IPSEC_FAIL_CAUSE_BASE = 11000;
    /**
     * Compared with the failCause extra of the data-fail intent in ErrorStatusChanged.
     */
    private final static int ePDG_IPSEC_IKEV2_AUTH_FAILURE = (ePDG_IPSEC_FAIL_CAUSE_BASE+5);/* 11005 */

    private static final int mRETRY_CHECKING_MDN_INTERVAL = 2000; // retry to check mdn 2 seconds later
    private static final int mRETRY_CHECKING_MDN_MAX_COUNT = 1;   // how many times to retry

    /**
     * Read from the retry_limit resource in initValues. Under LIMIT_RETRY,
     * notifyIPServiceRegistration switches to STOP_RETRY once mRetryCount rises above this value.
     */
    private int mRetryLimit;
    private int mRetryCount;

    /**
     * The Wi-Fi calling mode from WfcFeatureUtil.getWfcMode. processRegCheck acts only on 1 and 2;
     * any other value leaves the chosen type at 0, which unregisters.
     */
    private int mProfile;
    /**
     * RSSI bounds in dBm, loaded from resources by getWifiThr. calculateRssi compares each new
     * reading against all three.
     */
    private int mThreshold;
    private int mRovein;
    private int mRoveout;
    /**
     * Current status index, 0 to 13, into mWFCStatusStr. It is set to 1 by initValues and
     * otherwise only by notifyWifiCallStateChanged. Other code reads it to avoid re-registering in
     * state 6 and to special-case states 11 (invalid SIM) and 12 (Wi-Fi off).
     */
    private int mState;
    /**
     * Counts delayed re-checks of the line number. It returns to 0 once a check finishes with
     * either outcome.
     */
    private int mCheckingMDNRetryCount = 0;
    /**
     * The last radio power direction recorded by changeRadio; a repeat request in the same
     * direction returns early. resetRadioRequest puts it back to DEFAULT on service-state
     * broadcasts and when airplane mode is turned off.
     */
    private RadioRequest mRadioRequest;
    private int mEPDGerrorCount = 0;

    /** count of consecutive authentication failures 0: none */
    private int mEPDAuthFailCount = 0;

    /**
     * The latest classified connectivity. processConnectivity replaces both under mConObject, and
     * processRegCheck reads them.
     */
    private MobileIMS mMobileFit;
    private WifiIMS mWifiFit;
    /**
     * The last RSSI handled. notifyRssiChange reprocesses Wi-Fi only when a new value differs. It
     * also passes this value as the default when the intent lacks the RSSI extra, so a missing
     * extra changes nothing.
     */
    private int mRssi = 0;

    /**
     * Locks for processConnectivity and processRegCheck. processConnectivity calls processRegCheck
     * while holding mConObject, so on that path mConObject is always taken before mRegObject.
     */
    private Object mConObject = new Object();
    private Object mRegObject = new Object();
    /**
     * Reset to false by initValues. While it holds true, doIPServiceRegistration reports state 2
     * and does nothing else.
     */
    private final AtomicReference<Boolean> mAtomicReg = new AtomicReference<Boolean>();
    /**
     * True while IMS is registered; mRtype tells over which path. Only notifyIPServiceRegistration
     * and the switch-off branch of mObserver write it.
     */
    private boolean mRegistered = false;
    /**
     * Registration path: 0 none, 1 ePDG (Wi-Fi), 2 mobile. The IMS registration receiver sets 1
     * when ePDG reports REGISTERED, and sets 2 on deregistration or on events from another RAT.
     */
    private int mRtype = 0;
    /**
     * One-shot event flags set by the receivers. notifyIPServiceRegistration or
     * dismissNotification clears each one after acting on it.
     */
    private boolean mLostSignal = false;
    private boolean mLostPackets = false;
    private boolean mHandoverFailure = false;
    private boolean mNoVoLTEToHandover = false;

    /**
     * The retry policy after a failure. LIMIT_RETRY counts failures toward mRetryLimit. While
     * STOP_RETRY is set, notifyWifiCallStateChanged turns every state except 1 and 9 into 10.
     */
    private ServerNotify mServerNotify = ServerNotify.NONE;
    private boolean mStackNotify = false;
    /**
     * The ServiceState value from the last ACTION_SERVICE_STATE. It starts as STATE_POWER_OFF in
     * airplane mode and as STATE_OUT_OF_SERVICE otherwise, and isGsmRadioOn counts the latter as
     * on.
     */
    private int mGsmRadioState;

    /**
     * mSimReady gates ePDG registration while the state is 11. mSimAbsent is written by both SIM
     * receivers; it blocks registration and skips the carrier-config reset.
     */
    private boolean mSimReady = false;
    private boolean mSimAbsent = false;

    private String mWifiCallStateStatus = null ;
    /**
     * Fourteen localized summaries indexed by state. They are rebuilt on locale and carrier-config
     * changes so the stored summary follows the language and the operator.
     */
    private String[] mWFCStatusStr;

    /**
     * Set by stopRetrying when the posted error text carries a blocking code or retries are
     * stopped. Only dismissNotification and an ePDG REGISTERED event clear it.
     */
    private final AtomicReference<Boolean> mBlockReg = new AtomicReference<Boolean>();
    /**
     * True once the user switch is off. While it holds, processRegCheck returns at once, and
     * destroyService runs its teardown only in this case.
     */
    private final AtomicReference<Boolean> mDestroy = new AtomicReference<Boolean>();
    /**
     * Set when changeRadio records an ON request. The service-state receiver clears it once the
     * radio reports on, and then reruns processRegCheck.
     */
    private final AtomicReference<Boolean> mTurnOnRadio = new AtomicReference<Boolean>();

    /**
     * True when an outgoing call starts while registered. When a Wi-Fi MO call returns to idle, it
     * schedules mEVENT_FIRST_WFC_DIALOG.
     */
    private boolean makeMOCall;

    private boolean mIsIncall;

    /** if MO/MT call occurs in wifi call : true */
    private boolean mIsWiFicall;

    /**
     * Set when the dialed number is an emergency or potential emergency number, and cleared when
     * the call goes idle.
     */
    private boolean mIsEmergencyDialing;
    private boolean mForceEmergency = false;

    /**
     * Created once by createWakeLock. acquireWakeLock bounds each hold by WAKELOCK_SAFETY_TIMEOUT,
     * and mEVENT_RELEASE_WAKELOCK releases it earlier.
     */
    private PowerManager.WakeLock mPartialWakeLock = null;

    /**
     * Follows the screen-on and screen-off broadcasts. isKeyguardLocked applies a broader lock
     * test while the screen is off.
     */
    private boolean mIsScreenOn = false;
    private static final String INTENT_ACTION_LOCKSCREEN_CREATE = "com.lge.lockscreen.intent.action.LOCKSCREEN_CREATE";
    private static final String INTENT_VALUE_ICC_REMOVED = "SIM_REMOVED";

    /**
     * The code of the latest failure. On path 0, REG00 lets the notification be removed even with
     * a server notice active. On ePDG DEREGISTERING while unregistered, REG09 keeps the error
     * notification in place.
     */
    private String mErrorCode = "Unknown";

    private final String mDATA_FAIL_SM_CAUSE_IND = "android.intent.action.ACTION_DATA_FAIL_SM_CAUSE_IND";
    private final String INTENT_IMSREGISTRATION_ACTION = "com.lge.ims.action.REGISTRATION_STATE";

    /**
     * Values of the state extra carried by INTENT_IMSREGISTRATION_ACTION.
     */
    private final String IDLE = "IDLE";
    private final String REGISTERING = "REGISTERING";
    private final String REG_FAILED = "REG_FAILED";
    private final String REGISTERED = "REGISTERED";
    private final String REFRESHING = "REFRESHING";
    private final String REFRESH_FAILED = "REFRESH_FAILED";
    private final String DEREGISTERING = "DEREGISTERING";

    /**
     * Values of the rat extra. RAT_EPDG selects the Wi-Fi branch of the registration receiver, and
     * IMS_RAT_LTE marks an INVITE carried over LTE.
     */
    private final String RAT_EPDG = "EPDG";
    private final String RAT_MOBILE = "MOBILE";
    private final String RAT_NONE = "NONE";
    private final String IMS_RAT_WIFI = "wifi";
    private final String IMS_RAT_LTE = "lte";

    /**
     * Values of the reason extra of a registration failure. They choose mErrorCode in the
     * REG_FAILED branch, and the forbidden or terminated ones lead to REG09.
     */
    private final String ESP_IPSEC_FAILED = "ESP_IPSEC_FAILED";
    private final String TRANSACTION_TIMEOUT = "TRANSACTION_TIMEOUT";
    private final String NOTIFY_TERMINATED = "NOTIFY_TERMINATED";
    private final String SUBSCRIBE_FORBIDDEN = "SUBSCRIBE_FORBIDDEN";
    private final String ALL_OTHER_FAILURES = "ALL_OTHER_FAILURES";

    private final String mACTION_RESOLUTION_SWITCH_MODE_CHANGED = "com.lge.android.intent.action.RESOLUTION_SWITCH_MODE_CHANGED";
    /**
     * INTENT_IMS_NOT_READY and its reasons: the two address failures map to REG99, and
     * NO_USER_INFO maps to the invalid-SIM state 11.
     */
    private final String INTENT_IMS_NOT_READY = "com.lge.ims.action.REGISTRATION_NOT_READY";
    private final String GET_PCSCF_IP_FAILED = "GET_PCSCF_IP_FAILED";
    private final String GET_LOCAL_IP_FAILED = "GET_LOCAL_IP_FAILED";
    private final String NO_USER_INFO = "NO_USER_INFO";

    /**
     * Message codes for mHandler. notifyWifiCallStateChanged arms the enabling and disabling
     * timers, and the SIM receiver queues the MDN retry.
     */
    private final int mEVENT_IPSERVICE_REGISTERED_STATUS = 41;
    private final int mEVENT_RELEASE_WAKELOCK = 43;
    private final int mEVENT_DELAYED_RADIO_OFF = 47;
    private final int mEVENT_FIRST_WFC_DIALOG = 49;
    private final int mEVENT_RADIO_STATUS_CHANGED = 50;
    private final int mEVENT_ENABLING_TIMER = 51;
    private final int mEVENT_DISABLING_TIMER = 52;
    private final int mEVENT_RETRY_CHECKING_MDN = 53;

    private static final int LOCATION_MODE_OFF = 0;
    private static final int OUT_OF_COVERAGE_TIMER = 1800000; //30minutes
    /**
     * At most one instance of each dialog is kept. Each show method dismisses the previous one
     * first, and cleanAll dismisses whatever is still open.
     */
    private AlertDialog mLocationServiceDialog = null;
    private AlertDialog mMobileDataServiceDialog = null;
    private AlertDialog mWfcInfoDialog = null;
    private AlertDialog mWaringDialog = null;
    private ContentObserver mSetupWizardObserver = null;
    private BroadcastReceiver mPackageStatusReceiver = null;
    /**
     * Upper bound on a wake lock hold. It is passed to acquire, so the lock lapses even if no
     * release message arrives.
     */
    private static final int WAKELOCK_SAFETY_TIMEOUT = 30000;
    private static final int ENABLING_TIMER = 2*60*1000; /* 120 seconds */
    private static final int DISABLING_TIMER = 3000; /* fixed 3000 MS */

    /**
     * Empty when no notification channel exists. updateImsNotification creates the channel on the
     * first post; on removal it deletes the channel and empties this field.
     */
    private String mChannelId = "";
    /**
     * Rebuilds the status strings for the new locale and re-publishes the current state, so the
     * stored summary appears in the new language.
     */
    private BroadcastReceiver mLocaleChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction())) {
                mWFCStatusStr = getWFCStatusStr();
                notifyWifiCallStateChanged(mState);
            }
        }
    };

    /**
     * After a resolution switch, the system-alert location dialog is dismissed and, if it is still
     * needed, built again with the new resources.
     */
    private BroadcastReceiver mResolutionChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mACTION_RESOLUTION_SWITCH_MODE_CHANGED.equals(intent.getAction())) {
                if (intent.getBooleanExtra("changed", false)) {
                    WfcLog.d("receive ACTION_RESOLUTION_SWITCH_MODE_CHANGED");
                    if (mLocationServiceDialog != null) {
                        mLocationServiceDialog.dismiss();
                        mLocationServiceDialog = null;
                    }
                    if (WfcFeatureUtil.isWfcEnabledByUser(mContext) && ! WfcUtil.isGPSEnabled(mContext)
                            && ! WfcUtil.checkBellVirgin(mContext)) {
                        showLocationServiceDialog(false);
                    }
                }
            }
        }
    };

    /**
     * One-shot first-Wi-Fi prompt. On the first connected Wi-Fi it shows either the mobile data
     * dialog or dialog 8, then unregisters itself so it never fires again.
     */
    private BroadcastReceiver mOOBEReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                WfcLog.d("receive NETWORK_STATE_CHANGED");
                NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(
                        WifiManager.EXTRA_NETWORK_INFO);

                if (networkInfo.isConnected()) {
                    if (!WfcUtil.checkFreedom(mContext)) {
                        if (true == WfcUtil.checkBellVirgin(mContext) && !WfcUtil.isMobileDataEnabled(mContext)
                                && !WfcDBSetting.getBoolean(mContext, "WFC_FIRST_ON", false)) {
                            showMobileDataServiceDialog(false);
                        } else {
                            showDialog(8);
                        }
                    }
                    // Unregistering inside onReceive is allowed. cleanAll copes with the receiver
                    // being gone by catching IllegalArgumentException.
                    context.unregisterReceiver(mOOBEReceiver);
                }
            }
        }
    };

    /**
     * Registered in the constructor and kept until cleanAll, so SIM and carrier-config changes are
     * seen even while WFC is switched off.
     */
    private BroadcastReceiver mSimCheckReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                WfcLog.e("intent is null");
                return;
            }

            if (TelephonyIntents.ACTION_SIM_STATE_CHANGED.equals(intent.getAction())) {
                String sim_state = intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE);

                if (sim_state == null) {
                    WfcLog.e("sim_state is null");
                    return;
                }

                WfcLog.d("ACTION_SIM_STATE_CHANGED : " + sim_state);

                // A loaded SIM or IMSI restarts the line-number check at once. Any pending delayed
                // retry is removed first, so only one check is queued.
                if (IccCardConstants.INTENT_VALUE_ICC_LOADED.equals(sim_state) ||
                        IccCardConstants.INTENT_VALUE_ICC_IMSI.equals(sim_state)) {
                    mSimAbsent = false;
                    if (mHandler.hasMessages(mEVENT_RETRY_CHECKING_MDN)) {
                        mHandler.removeMessages(mEVENT_RETRY_CHECKING_MDN);
                    }
                    mHandler.sendEmptyMessage(mEVENT_RETRY_CHECKING_MDN);
                } else if (INTENT_VALUE_ICC_REMOVED.equals(sim_state)) {
                    mSimAbsent = true;
                }

            } else if (CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED.equals(intent.getAction())) {
                WfcLog.d("receive ACTION_CARRIER_CONFIG_CHANGED");
                if (mSimAbsent) {
                    /* do not refresh wfc to off when sim is absent*/
                } else {
                    // The stored sub-operator is compared with the current one. On the first
                    // sighting it is only stored. A different value is stored and VoWiFi settings
                    // are reset to carrier defaults. The same value changes nothing.
                    String curOperator = WfcDBSetting.getString(
                            mContext.getContentResolver(), "WFC_SUB_OPERATOR", "", 4);
                    String newOperator = WfcFeatureUtil.getSubOperator(mContext);
                    WfcLog.d("curOperator : " + curOperator);
                    WfcLog.d("newOperator : " + newOperator);
                    // An empty sub-operator means the carrier is outside this policy, so nothing
                    // is stored or refreshed.
                    if (TextUtils.isEmpty(newOperator)) {
                        WfcLog.d("Not Supported operator in Canada Service");
                        return;
                    }

                    if (!TextUtils.isEmpty(newOperator) && TextUtils.isEmpty(curOperator)) {
                        WfcDBSetting.putString(mContext.getContentResolver(), "WFC_SUB_OPERATOR",
                                WfcFeatureUtil.getSubOperator(mContext), 4);
                    } else if (!TextUtils.isEmpty(newOperator) && !newOperator.equals(curOperator)) {
                        WfcDBSetting.putString(mContext.getContentResolver(), "WFC_SUB_OPERATOR",
                                WfcFeatureUtil.getSubOperator(mContext), 4);

                        // operator is changed, reset to default
                        resetVoWiFiSettings(mContext);
                    }
                    // The status strings depend on the sub-operator, so they are rebuilt and the
                    // current state is re-published.
                    mWFCStatusStr = getWFCStatusStr();
                    notifyWifiCallStateChanged(mState);
                }
            }

        }
    };

    /**
     * Registered with LISTEN_CALL_STATE in registerConnectivityReceiver and removed in
     * startToDestroy, so it only runs while WFC is switched on.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            WfcLog.d("onCallStateChanged : " + state);
            boolean needupdate = false;
            // needupdate takes the previous in-call flag, so the notification is refreshed only on
            // a real call-to-idle transition.
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                needupdate = mIsIncall;
                mIsIncall = false;

                // Back at idle, the notification drops to minimum priority while the lock-screen
                // status property is above 0.
                if (mRegistered && getLockScreenStatusValue() > 0) {
                    updateLockScreenNotification(false);
                }

                // Only an outgoing call placed over Wi-Fi schedules mEVENT_FIRST_WFC_DIALOG, 2000
                // ms after the call ends.
                if (mIsWiFicall && makeMOCall) {
                    mHandler.sendEmptyMessageDelayed(mEVENT_FIRST_WFC_DIALOG, 2000);
                }
                // After an emergency call ends while registered, the registration broadcast is
                // sent again. This restores the state that the emergency path withdrew with
                // sendRegBroadcast(false).
                if (mRegistered && mIsEmergencyDialing) {
                    sendRegBroadcast(true, mRtype);
                }

                // The per-call flags are cleared before the radio request or the registration
                // recheck, so that follow-up sees an idle phone.
                makeMOCall = false;
                mIsWiFicall = false;
                mIsEmergencyDialing = false;
                // In mode 1 a radio-on request is recorded; in any other mode registration is
                // re-evaluated directly.
                if (mProfile == 1 && !mForceEmergency) {
                    changeRadio(true);
                } else {
                    processRegCheck();
                }
            } else {
                // needupdate is true for any non-idle state, then narrowed below to ePDG
                // registrations only.
                mIsIncall = true;
                needupdate = ! mForceEmergency;

                // While registered, the notification is raised to maximum priority for the length
                // of the call.
                if (mRegistered) {
                    updateLockScreenNotification(true);

                    // treat as a Wi-Fi call only when registered over ePDG
                    if (mRtype == 1) {
                        mIsWiFicall = true;
                    }
                }

                // In mode 1, a call while registered over ePDG records a radio-off request.
                if (mRegistered && mRtype == 1 && mProfile == 1
                        && ! mForceEmergency) {
                    changeRadio(false);
                }
            }
            // Notifications are refreshed only for ePDG registrations; other paths leave them
            // untouched.
            if (!(mRegistered && mRtype == 1)) {
                needupdate = false;
            }
            // A Wi-Fi call, or the return to idle, shows the registered notification. A call that
            // is not over Wi-Fi removes it.
            if (needupdate) {
                if (mIsWiFicall || state == TelephonyManager.CALL_STATE_IDLE) {
                    updateImsNotification(false, mRegistered);
                } else {
                    if (DBG) WfcLog.d("remove REG notification");
                    updateImsNotification(true, mRegistered);
                }
            }
        }
    };

    /**
     * Registered in the constructor for handover info and removed in cleanAll. It therefore runs
     * while WFC is off too, but returns early in that case.
     */
    private PhoneStateListener mHandoverStateListener = new PhoneStateListener() {
        public void onHandoverInfoChanged(HandoverInfo info) {
            WfcLog.d("");
            WfcLog.d("info = " + info.toString());
            String apnType = info.getAPNType();
            int state = info.getHandoverState();
            String failCause = info.getFailCause();

            if (failCause != null) {
                DcFailCause.fromText(failCause);
            }

            if (! WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                WfcLog.i("return when Wfc is disalbed");
                return;
            }

            // Only IMS handovers in state 2 whose cause maps to IWLAN IKEv2 authentication failure
            // count toward the limit.
            if ("ims".equals(apnType) && state == 2
                    && DcFailCause.fromText(failCause)
                    == DcFailCause.IWLAN_S2B_IKEV2_AUTH_FAILURE.getErrorCode()) {
                if (DBG) WfcLog.d("mEPDAuthFailCount : " + mEPDAuthFailCount + "apnType : "
                        + apnType + "failCause : " + DcFailCause.fromText(failCause));

                // The first two failures raise the count to 1 and then 2, reporting state 13 each
                // time. The third sees 2: it switches WFC off, resets the count to 0 and starts
                // dialog 11.
                if (mEPDAuthFailCount >= 2) {
                     WfcLog.d("3rd ERROR24, ePDG_IPSEC_IKEV2_AUTH_FAILURE: WFC Toggle Off!");
                     WfcFeatureUtil.setWfcSetting(mContext,false);

                     // A failure of setPreference is only logged; it does not stop the switch-off
                     // or the dialog.
                     TelephonyManagerEx tm = (TelephonyManagerEx) mContext.getSystemService(
                             Context.TELEPHONY_SERVICE);
                     try {
                        tm.setPreference(3, 4);
                     } catch (Exception e) {
                        WfcLog.d(e.getMessage());
                     }

                     mEPDAuthFailCount = 0;
                     showDialog(11);
                } else {
                     mEPDAuthFailCount++;

                     notifyWifiCallStateChanged(13);
                     // For one operator group the WFC_FAIL_ERROR24 flag is set once. An ePDG
                     // REGISTERED event clears it again.
                     if (WfcUtil.checkVideotron(mContext) && !WfcDBSetting.getBoolean(mContext
                         , "WFC_FAIL_ERROR24", false, 4)) {
                         WfcDBSetting.putBoolean(mContext, "WFC_FAIL_ERROR24", true
                             , 4);
                     }
                }
            }
        }
    };

    /**
     * Watches the WFC enabled setting. When it turns off, this marks mDestroy and reports state 9,
     * which arms the 3 s disabling timer that ends in startToDestroy. When it turns on, this
     * cancels a pending disable, resets state through initValues and registers the receivers
     * again. Both paths broadcast IMS_WFC_SWITCH with the new value.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {

            WfcLog.d("ContentObserver onChange");
            if (mContext == null) {
                WfcLog.d("context is null");
                return;
            }

            if (TextUtils.isEmpty(WfcFeatureUtil.getSubOperator(mContext))) {
                WfcLog.d("Not Supported operator in Canada Service");
                return;
            }

            boolean mSwitch = false;

            if (!WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                // A repeated off change returns before anything is reported or broadcast.
                if (mDestroy.get() == true) {
                    return;
                }
                mDestroy.set(true);
                // mRtype and mRegistered are cleared directly, not through
                // notifyIPServiceRegistration, so no registration broadcast goes out here.
                // destroyService sends it later.
                mRtype = 0;

                mRegistered = false;
                notifyWifiCallStateChanged(9);
                // Radio power is forced on unless airplane mode is on. radioControl also queues a
                // registration check 4 s later, and that check returns early because mDestroy is
                // set.
                if(!isAirplaneModeOn()) {
                    radioControl(true, true);
                    changeRadio(true);
                }
                mSwitch = false;
            } else {
                // Removing the disabling timer means that an off-then-on within 3 s never reaches
                // startToDestroy.
                mHandler.removeMessages(mEVENT_DISABLING_TIMER);
                // The first time WFC is switched on, dialog 12 opens and sets WFC_FIRST_ON, so it
                // does not open again.
                if (!WfcDBSetting.getBoolean(mContext, "WFC_FIRST_ON", false)) {
                    showDialog(12);
                }
                mSwitch = true;
                // initValues runs first, so mDestroy is false and the fits are fresh before events
                // start arriving again.
                initValues(mContext);
                registerConnectivityReceiver(mContext);
                int newProfile = WfcFeatureUtil.getWfcMode(mContext);
                // In mode 1 the status is set at once: 0 for one operator group and 5 for the
                // rest.
                if (newProfile == 1) {
                    if (WfcUtil.checkTelusKoodo(mContext)) {
                        notifyWifiCallStateChanged(0);
                    } else {
                        notifyWifiCallStateChanged(5);
                    }
                }
                // A mode changed while WFC was off is applied here.
                if (newProfile != mProfile) {
                    processProfileChange(mProfile, newProfile);
                }
            }
            WfcLog.d("send switch broadcast : " + mSwitch);
            final Intent mSwitch_intent = new Intent("IMS_WFC_SWITCH");
            mSwitch_intent.putExtra("IMS_WFC_SWITCH_STATUS", mSwitch);
            mContext.sendBroadcast(mSwitch_intent);
        }
    };

    /**
     * Watches the WFC mode setting. A mode change only matters while WFC is on, because the on
     * path of mObserver reads the mode again anyway.
     */
    private ContentObserver mObserver_preferred = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            WfcLog.d("ContentObserver Preferred onChange");
            if (mContext == null) {
                WfcLog.d("context is null");
                return;
            }

            if (TextUtils.isEmpty(WfcFeatureUtil.getSubOperator(mContext))) {
                WfcLog.d("Not Supported operator in Canada Service");
                return;
            }

            if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                int newProfile = WfcFeatureUtil.getWfcMode(mContext);
                if (newProfile != mProfile) {
                    processProfileChange(mProfile, newProfile);
                }
            }
        }
    };

    /**
     * While WFC is on and location is off, this offers the location dialog. One operator group
     * never gets it, here or on a resolution change.
     */
    private ContentObserver mOnGPSChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if (DBG) WfcLog.i("GPS Setting onChange");

            if (WfcFeatureUtil.isWfcEnabledByUser(mContext) && ! WfcUtil.isGPSEnabled(mContext)
                    && ! WfcUtil.checkBellVirgin(mContext)) {
                WfcLog.d("Turn on GPS pop up");
                showLocationServiceDialog(false);
            }
        }
    };

    /**
     * Lets other components request a dialog by writing WFC_SHOW_DIALOG: 1 for location, 2 for
     * mobile data, 6 for the info dialog, and any other nonzero value for a warning. The value is
     * reset to 0 after showing. That reset fires this observer again, and the 0 case returns at
     * once.
     */
    private ContentObserver mShowDialogObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int dialog = WfcDBSetting.getInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 0, 4);

            WfcLog.d("mShowDialogObserver : " + dialog);

            if (dialog == 0) {
                return;
            } else if (dialog == 1) {
                showLocationServiceDialog(true);
                WfcDBSetting.putInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 0, 4);
            } else if (dialog == 2) {
                showMobileDataServiceDialog(true);
                WfcDBSetting.putInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 0, 4);
            } else  if (dialog == 6) {
                showWiFiCallingInfoDialog();
                WfcDBSetting.putInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 0, 4);
            } else {
                showWarningDialog(dialog);
                WfcDBSetting.putInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 0, 4);
            }
        }
    };

    /**
     * Returns true unless the setup wizard's init component is explicitly disabled, so a default
     * or enabled state counts as enabled. Any exception yields false.
     */
    private boolean isComponentEnabled() {
        boolean mEnabled = false;
        try {
            PackageManager pm = mContext.getPackageManager();
            ComponentName setupwizard  = new ComponentName("com.android.LGSetupWizard","com.android.LGSetupWizard.SetupHomeInit");
            mEnabled = (pm.COMPONENT_ENABLED_STATE_DISABLED != pm.getComponentEnabledSetting(setupwizard)) ? true : false;
            WfcLog.d("ComponentEnabled: " + mEnabled);
        } catch (Exception e){
            e.printStackTrace();
        }
        return mEnabled;
    }

    /**
     * Registers, once, a receiver for package-changed events. When the setup wizard's init
     * component turns disabled, it shows the first-Wi-Fi prompt at once if Wi-Fi is connected, or
     * registers mOOBEReceiver to wait for a connection. It then unregisters itself and nulls the
     * field so cleanAll skips it.
     */
    private void PackageStatusReceiver() {
        if (mPackageStatusReceiver == null) {
            mPackageStatusReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String packageName = intent.getDataString();
                    boolean mEnabled = false;

                    WfcLog.i("received action = " + intent.getAction() + ", packageName = " + packageName);

                    // getDataString returns a package: URI, hence the scheme prefix in the
                    // comparison.
                    if("package:com.android.LGSetupWizard".equals(packageName)){
                        mEnabled = isComponentEnabled();
                        if(!mEnabled){
                            NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                            if (networkInfo.isConnected()) {
                                if (true == WfcUtil.checkBellVirgin(mContext) && !WfcUtil.isMobileDataEnabled(mContext)
                                        && !WfcDBSetting.getBoolean(mContext, "WFC_FIRST_ON", false)) {
                                    showMobileDataServiceDialog(false);
                                } else {
                                    showDialog(8);
                                }
                            } else {
                                WfcLog.d("Register BR for OOBE wifi dialog");
                                mContext.registerReceiver(mOOBEReceiver,
                                        new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
                            }
                            mContext.unregisterReceiver(mPackageStatusReceiver);
                            mPackageStatusReceiver = null;
                        }
                    }
                }
            };
            final IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_CHANGED);
            filter.addDataScheme("package");
            mContext.registerReceiver(mPackageStatusReceiver, filter);
        }
    }

    /**
     * Sets radio power through the phone service. Unless forced, a command is skipped while the 4
     * s mEVENT_RADIO_STATUS_CHANGED of an earlier command is still pending. Each command re-arms
     * that message, which reruns processRegCheck. A missing phone service does nothing, and a
     * RemoteException is only logged.
     */
    private void radioControl(boolean turnOn, boolean force) {

        try {
            ITelephony mPhoneService = ITelephony.Stub.asInterface(ServiceManager.getService("phone"));
            if (mPhoneService != null) {
                WfcLog.d("radio control TurnON/OFF : " + turnOn + " force : " + force);
                if (mHandler.hasMessages(mEVENT_RADIO_STATUS_CHANGED) && !force) {
                    if (DBG) WfcLog.d("wait radio status for 4sec");
                } else {
                    mPhoneService.setRadioPower(turnOn);
                    if (mHandler.hasMessages(mEVENT_RADIO_STATUS_CHANGED)) mHandler.removeMessages(mEVENT_RADIO_STATUS_CHANGED);
                    mHandler.sendEmptyMessageDelayed(mEVENT_RADIO_STATUS_CHANGED, 4000);
                }
            }
        } catch (RemoteException ex) {
            WfcLog.d("telphony get exception");
            ex.printStackTrace();
        }
    }
    /**
     * Must run before calculateRssi. initValues ensures this by calling it before
     * parseWifiConnectivity.
     */
    private void getWifiThr () {
        final Resources res = mResources;
        mRovein = res.getInteger(R.integer.rssi_rove_in);
        mRoveout = res.getInteger(R.integer.rssi_rove_out);
        mThreshold = res.getInteger(R.integer.rssi_rove_threshold);
    }

    /**
     * Used by the ePDG IDLE branch to tell a dropped Wi-Fi call apart from an idle deregistration;
     * any state other than 1 gives false.
     */
    private boolean isInDataCall() {
        int imsStatus = ImsStateProvider.CallState.getState(mContext.getContentResolver());

        // 1: IMS call in progress
        if (imsStatus == 1) {
            return true;
        }
        return false;
    }

    /**
     * Resets per-session state to a starting point: flags and counters cleared, mState 1, mode and
     * retry limit read again, notification cancelled, and both fits derived again from current
     * connectivity. It is called by the constructor and each time WFC is switched on; mImsMap and
     * mResources must already be set.
     */
    private void initValues(Context context) {
        WfcLog.d("");
        // The wake lock is created only on the first call, and later resets keep it.
        createWakeLock(context);

        mIsScreenOn = getScreenState(context);
        // The status strings must exist before any notifyWifiCallStateChanged, which indexes into
        // them.
        mWFCStatusStr = getWFCStatusStr();
        mAtomicReg.set(false);
        mDestroy.set(false);
        mTurnOnRadio.set(false);
        mBlockReg.set(false);
        mNotificationManager.cancel(IMS_NOTIFICATION_ID);
        mRadioRequest = RadioRequest.DEFAULT;
        // A call already in progress at reset is remembered, so the next idle transition refreshes
        // the notification.
        mIsIncall = (TelephonyManager.getDefault().getCallState() !=
                TelephonyManager.CALL_STATE_IDLE);
        makeMOCall = false;
        mIsWiFicall = false;
        mIsEmergencyDialing = false;
        mForceEmergency = false;
        mErrorCode = "Unknown";
        mServerNotify = ServerNotify.NONE;
        mRetryLimit = mResources.getInteger(R.integer.retry_limit);
        mRetryCount = 0;
        mEPDGerrorCount = 0;
        mEPDAuthFailCount = 0;
        mProfile = WfcFeatureUtil.getWfcMode(mContext);
        // In airplane mode this gives STATE_POWER_OFF, so isGsmRadioOn reports off until a
        // service-state broadcast arrives. Otherwise out of service counts as on.
        mGsmRadioState = isAirplaneModeOn() ? ServiceState.STATE_POWER_OFF : ServiceState.STATE_OUT_OF_SERVICE;
        mState = 1;

        getWifiThr();

        TelephonyManager.getDefault().getNetworkTypeName();
        // Only a DetailedState of CONNECTED counts here. The receiver path additionally accepts
        // the poor-link and captive-portal states for Wi-Fi.
        NetworkInfo networkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        boolean connected = (networkInfo.getDetailedState()) == NetworkInfo.DetailedState.CONNECTED;
        mMobileFit = parseMobileConnectivity(connected,MobileIMS.NO_MOBILE);

        connected = (mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState()) == NetworkInfo.DetailedState.CONNECTED;
        mWifiFit = parseWifiConnectivity(connected,WifiIMS.DISCONNECTED);
    }

    /**
     * Entered from processRegCheck when the type is 1 and the state is not 6. With no SIM it
     * reports state 11. While unregistered it reports state 2, which arms the 120 s enabling
     * timer, and removes the notification. The actual outcome is reported later through
     * INTENT_IMSREGISTRATION_ACTION.
     */
    private void doIPServiceRegistration(int type) {
        WfcLog.d("");

        if (mSimAbsent) {
            notifyWifiCallStateChanged(11);
            updateImsNotification(true, false);
            return;
        }

        if(!mRegistered) {
            notifyWifiCallStateChanged(2);
            updateImsNotification(true, false);
            return;
        }

        WfcLog.i("WFC is registered, then do not update WFC Status !!");

        // When mAtomicReg is set, the status is reported as 2 and nothing else happens.
        if (mAtomicReg.get() == true) {
            notifyWifiCallStateChanged(2);
            return;
        }

        if (mRegistered == false
                && mServerNotify != ServerNotify.STOP_RETRY
                && mBlockReg.get() == false) {

            TelephonyManager tm = TelephonyManager.getDefault();

            if (tm != null) {
                boolean bHasIccCard = tm.hasIccCard();
                String[] mISimIMPU = tm.getIsimImpu();

                if (!bHasIccCard || mISimIMPU == null) {
                    WfcLog.d("Invalid Sim case Impu is null");
                    WfcLog.d("sim state: " + tm.getSimState() + ", icccard: " + bHasIccCard + ", impu: " + mISimIMPU);

                    notifyWifiCallStateChanged(11);
                    updateImsNotification(false, false);
                    return;
                }
            }

            mAtomicReg.set(true);
            mLostSignal = false;
            mLostPackets = false;
            mServerNotify = ServerNotify.NONE;
            if(type == 1) {
                notifyWifiCallStateChanged(2);
            }
            mRtype = type;
        } else {
            WfcLog.d("doIPServiceRegistration: Abort: mRegistered=" + mRegistered);
            WfcLog.d("doIPServiceRegistration: Abort: mServerNotify=" + mServerNotify);
            WfcLog.d("doIPServiceRegistration: Abort: mBlockReg.get()=" + mBlockReg.get());
        }
    }

    /**
     * Called when processRegCheck picks no path or a different one, on shutdown, and from
     * startToDestroy. If not registered, only destroyService runs, and it does nothing unless
     * mDestroy is set. If registered, this records whether Wi-Fi dropped mid-call, clears mRtype,
     * then either reports the loss or tears down when destroying.
     */
    private void doIPServiceUnregistration() {
        WfcLog.d("");

        if (mRegistered == false) {
            destroyService();
        } else {
            // checkSignalLost must read mRtype before the next line clears it.
            mLostSignal = checkSignalLost(mWifiFit,mRtype);
            mRtype = 0;

            if (!mDestroy.get())
                notifyIPServiceRegistration(false);
            else
                destroyService();
        }
    }

    /**
     * Central handler for registration results. On success it stores mRegistered, shows the ePDG
     * notification and reruns processRegCheck. On failure it acts by the path that was in use,
     * unless dismissNotification already handled a disconnected Wi-Fi, then clears mRtype.
     * Afterwards the registration broadcast is updated, mServerNotify decides on a retry, and a
     * path-less result schedules a recheck 2 s later.
     */
    private void notifyIPServiceRegistration(boolean result) {
        WfcLog.d("notifyIPServiceRegistration: " + result);
        // The path is captured at entry, so the delayed recheck at the end uses the type from
        // before this call changed it.
        int type = mRtype;
        mRegistered = result;

        if(result){
            if(mRtype == 1) {
                notifyWifiCallStateChanged(6);
                updateImsNotification(false, result);
            }
            processRegCheck();
        } else {
            if(!dismissNotification(mWifiFit)) {
                switch(mRtype) {
                    default:
                        break;
                    case 0:
                        // On path 0 the notification is removed when no signal loss was recorded
                        // and either no server notice is active or the code is REG00. Otherwise
                        // the error notification is posted.
                        updateImsNotification(!mLostSignal && (mServerNotify == ServerNotify.NONE ||
                                "REG00".equals(mErrorCode)), result);
                        if (mLostSignal) {
                            WfcLog.d("Shouldn't be here to show no signal");
                            mLostSignal = false;
                        }

                        if (mStackNotify) {
                            changeRadio(true,true);
                            mStackNotify = false;
                            mHandler.sendEmptyMessageDelayed(mEVENT_RELEASE_WAKELOCK, mResources.getInteger(R.integer.delayed_release_wakelock));
                            mLostPackets = false;
                        }

                        // A recorded handover failure, or a missing LTE target, posts the error
                        // notification once and then clears its flag.
                        if (mHandoverFailure) {
                                WfcLog.d("notifyIPServiceRegistration: DIALOG_HANDOVER_TO_VOLTE_FAILS");
                                updateImsNotification(false, false);
                                mHandoverFailure = false;
                        }

                        if (mNoVoLTEToHandover) {
                                WfcLog.d("notifyIPServiceRegistration: DIALOG_WIFI_LOST_AND_NO_LTE_NET_TO_HO");
                                updateImsNotification(false, false);

                                mNoVoLTEToHandover = false;
                        }

                        break;
                    case 1:
                        // Path 1 (ePDG) reports status 5 in mode 1 and 3 otherwise, then removes
                        // the notification.
                        if(mProfile == 1) {
                            notifyWifiCallStateChanged(5);
                        } else {
                            notifyWifiCallStateChanged(3);
                        }
                        updateImsNotification(true, result);
                        retryToRegister();
                        break;
                    case 2:
                        retryToRegister();
                        break;
                }
            }

            // mRtype is cleared before notifyRegisteredStateChanged, so a failure always
            // broadcasts type 0.
            mRtype = 0;
        }
        notifyRegisteredStateChanged(result, mRtype);

        // LIMIT_RETRY counts this failure and falls through into the KEEP_RETRY call. The failure
        // paths preset mRetryCount to 4, so the increment gives 5, and STOP_RETRY follows whenever
        // retry_limit is below 5. STOP_RETRY reports state 10 and requests the radio on.
        switch(mServerNotify) {
            case LIMIT_RETRY:
                mRetryCount++;
                if(mRetryCount > mRetryLimit) {
                    mServerNotify = ServerNotify.STOP_RETRY;
                    notifyWifiCallStateChanged(10);
                    changeRadio(true,true);
                }
            case KEEP_RETRY: {
                retryToRegister();
                break;
            }
            case STOP_RETRY:
                notifyWifiCallStateChanged(10);
                changeRadio(true,true);
                break;
            default:
                break;
        }

        // Once retries have stopped, no further recheck is scheduled.
        if(ServerNotify.STOP_RETRY == mServerNotify)
            return;

        // Only when the captured type was 0 is mEVENT_IPSERVICE_REGISTERED_STATUS queued. 2000 ms
        // later it reruns processRegCheck if still unregistered.
        if(type == 0) mHandler.sendEmptyMessageDelayed(mEVENT_IPSERVICE_REGISTERED_STATUS, 2000);
    }

    /**
     * With the screen on, only a shown keyguard or restricted input counts as locked. With the
     * screen off, a secure keyguard or any nonzero lock-after timeout also counts. The timeout
     * setting defaults to 0 when absent.
     */
    private boolean isKeyguardLocked() {
        KeyguardManager mKeyguardManager = (KeyguardManager)mContext.getSystemService(Context.KEYGUARD_SERVICE);

        boolean bIsKeyguardSecure   = mKeyguardManager.isKeyguardSecure();
        boolean bIsKeyguardLocked = mKeyguardManager.isKeyguardLocked();
        boolean bInKeyguardRestrictedInputMode = mKeyguardManager.inKeyguardRestrictedInputMode();
        boolean bIsLockTimerState;
        int mlockTimer = Settings.Secure.getIntForUser(mContext.getContentResolver(),
                Settings.Secure.LOCK_SCREEN_LOCK_AFTER_TIMEOUT, 0, UserHandle.USER_CURRENT);
        WfcLog.d("isKeyguardSecure:  " + bIsKeyguardSecure + ", isKeyguardLocked:  " + bIsKeyguardLocked
            + ", inKeyguardRestrictedInputMode: " + bInKeyguardRestrictedInputMode + ", lockTimer: " + mlockTimer);

        bIsLockTimerState = mlockTimer > 0 ? true : false;
        if (mIsScreenOn) {
            return bIsKeyguardLocked || bInKeyguardRestrictedInputMode ? true : false;
        } else {
            return bIsKeyguardSecure || bIsKeyguardLocked || bInKeyguardRestrictedInputMode || bIsLockTimerState ? true : false;
        }
    }

    /**
     * Reads the PropertyUtils entry keyed 2100, defaulting to "0". Callers lower the notification
     * priority when the value is above 0. A non-numeric value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private int getLockScreenStatusValue() {
        final String keyGuardStatus = PropertyUtils.getInstance().get(2100, "0");
        return Integer.parseInt(keyGuardStatus);
    }

    /**
     * Re-posts the current notification with a new priority, and does nothing when none is
     * showing. Raising to PRIORITY_MAX happens only when the property is 0 or a call is active,
     * and is skipped if the priority is already MAX. Lowering always re-posts at PRIORITY_MIN.
     */
    private void updateLockScreenNotification(boolean isScreenOn) {
        if (isScreenOn) {
            if (mNotification != null) {
                if (getLockScreenStatusValue() == 0 || mIsIncall) {
                    if (mNotification.priority != Notification.PRIORITY_MAX) {
                        mNotification.priority = Notification.PRIORITY_MAX;
                        mNotificationManager.notify(IMS_NOTIFICATION_ID, mNotification);
                    }
                }
            }
        } else {
            if (mNotification != null) {
                mNotification.priority = Notification.PRIORITY_MIN;
                mNotificationManager.notify(IMS_NOTIFICATION_ID, mNotification);
            }
        }
    }

    /**
     * With remove true, this cancels the notification and deletes its channel, doing nothing if
     * none is posted. Otherwise result picks the ready or the error text, a channel is created on
     * demand, and the new notification replaces the old one under IMS_NOTIFICATION_ID. Posting
     * also passes the text to stopRetrying unless the state is 11.
     */
    private void updateImsNotification(boolean remove, boolean result) {
        WfcLog.d("updateImsNotification. remove: " + remove + ", result: " + result);
        String title = "";
        String content = "";
        String tickerText = "";
        int icon = -1;
        if (remove) {
            if (mNotification != null) {
                if (! TextUtils.isEmpty(mChannelId)) {
                    if (DBG) WfcLog.d("delete NotificationChannel");
                    mNotificationManager.deleteNotificationChannel(mChannelId);
                    mChannelId = "";
                }
                mNotificationManager.cancel(IMS_NOTIFICATION_ID);
                mNotification = null;
            }
        } else {
            // Ready text and icon for a registration, with an operator-specific variant.
            if (result) {
                if (WfcUtil.checkRogersFido(mContext)) {
                    title = mResources.getString(R.string.ims_ready_rgs);
                    content = mResources.getString(R.string.ims_ready_content_rgs);
                } else {
                    title = mResources.getString(R.string.ims_ready_common);
                    content = mResources.getString(R.string.ims_ready_content_common);
                }
                icon = R.drawable.ims_ready_icon_canada;
            } else {

                WfcLog.d("mLostSignal: " + mLostSignal + ", mServerNotify: " + mServerNotify + ", mState: " + mState);
                // Error text comes in two operator-specific variants plus a common one, and
                // doubles as the ticker text.
                if(WfcUtil.checkRogersFido(mContext)) {
                    title = mResources.getString(R.string.ims_error);
                    content = mResources.getString(R.string.wificalling_error_notification_description_rgs);
                } else if (WfcUtil.checkFreedom(mContext)) {
                    title = mResources.getString(R.string.wificalling_error_notification_title_common);
                    content = mResources.getString(R.string.wificalling_error_notification_description2_frdm);
                } else {
                    title = mResources.getString(R.string.wificalling_error_notification_title_common);
                    content = mResources.getString(R.string.wificalling_error_notification_description_common);
                }
                icon = R.drawable.ims_error_icon_canada;
                tickerText = content;
            }

            // The channel id is the app name. The channel is created once and reused until a
            // removal deletes it.
            if (TextUtils.isEmpty(mChannelId)) {
                if (DBG) WfcLog.d("Create NotificationChannel");
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                mChannelId = mResources.getString(R.string.app_name);
                NotificationChannel channel = new NotificationChannel(mChannelId, mChannelId, importance);
                channel.enableVibration(false);
                channel.setImportance(importance);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(channel);
            }

            // The notification is ongoing and not auto-cancelled, so only a remove call clears it.
            // Tapping it opens the settings activity from createActivityIntent.
            Notification notification =
                    new Notification.Builder(mContext)
                            .setTicker(tickerText)
                            .setContentTitle(title)
                            .setContentText(content)
                            .setStyle(new Notification.BigTextStyle().bigText(content))
                            .setSmallIcon(icon)
                            .setPriority(Notification.PRIORITY_MAX)
                            .setWhen(0)
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setContentIntent(PendingIntent.getActivity(mContext, 0,
                                    createActivityIntent(), PendingIntent.FLAG_UPDATE_CURRENT))
                            .setChannelId(mChannelId)
                            .setOnlyAlertOnce(true)
                            .build();

            // While the lock-screen property or the keyguard reports locked, the notification gets
            // minimum priority, except during a call.
            if (getLockScreenStatusValue() > 0 || isKeyguardLocked()) {
                if (mIsIncall) {
                    notification.priority = Notification.PRIORITY_MAX;
                } else {
                    notification.priority = Notification.PRIORITY_MIN;
                }
            }

            mNotificationManager.notify(IMS_NOTIFICATION_ID, notification);
            mNotification = notification;

            // In the invalid-SIM state, the error text does not change the retry block.
            if (mState != 11) {
                stopRetrying(content);
            }
        }
    }

    /**
     * Sets mBlockReg when the posted text contains one of the listed codes or retries have
     * stopped, and clears it otherwise. An existing block or an empty text returns without change.
     * So once set, only dismissNotification or an ePDG REGISTERED event lifts the block.
     */
    private void stopRetrying(String content) {
        if(mBlockReg.get() == true || TextUtils.isEmpty(content)) return;

        if (content.contains("ER05") ||
            content.contains("REG02") || mServerNotify == ServerNotify.STOP_RETRY ||
            content.contains("REG91") || content.contains("REG90")) {

            mBlockReg.set(true);
            return;
        }

        mBlockReg.set(false);
    }

    private void retryToRegister() {
        if(mBlockReg.get() == true) return;
    }

    /**
     * Target of the notification's content intent. CLEAR_TOP with SINGLE_TOP reuses an existing
     * settings activity, and NEW_TASK is needed to start an activity from a non-activity context.
     */
    private Intent createActivityIntent() {
        final Intent intent = new Intent()
                .setClassName("com.lge.wfcsettings", "com.lge.wfcsettings.Settings");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Registers mReceiver for every event that feeds registration, plus the call-state listener.
     * It is called from the constructor when WFC is on and from mObserver when WFC is switched on;
     * startToDestroy undoes it.
     */
    private void registerConnectivityReceiver(Context context) {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentfilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentfilter.addAction(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        intentfilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentfilter.addAction(Intent.ACTION_SHUTDOWN);
        intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentfilter.addAction(Intent.ACTION_SCREEN_ON);
        intentfilter.addAction(Intent.ACTION_USER_PRESENT);
        intentfilter.addAction(INTENT_ACTION_LOCKSCREEN_CREATE);
        intentfilter.addAction(Intent.ACTION_SERVICE_STATE);
        intentfilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentfilter.addAction(mDATA_FAIL_SM_CAUSE_IND);
        intentfilter.addAction("com.lge.ims.service.uc.processingINVITEMsg");
        intentfilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentfilter.addAction(INTENT_IMSREGISTRATION_ACTION);
        intentfilter.addAction(INTENT_IMS_NOT_READY);
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        // Only senders holding the phone's own permission (system, telephony, the IMS stack) get through.
        context.registerReceiver(mReceiver, intentfilter, android.Manifest.permission.MODIFY_PHONE_STATE, null);
    }

    /**
     * When Wi-Fi turns on, this reports state 11 if there is no SIM, or state 7 if the previous
     * state was 12 (Wi-Fi off). When Wi-Fi turns off, Wi-Fi is processed as disconnected. Other
     * Wi-Fi states are ignored.
     */
    private void processWifiChanged(int state) {
        if (state == WifiManager.WIFI_STATE_ENABLED) {
            if (mSimAbsent) {
                notifyWifiCallStateChanged(11);
            } else if (mState == 12) {
                notifyWifiCallStateChanged(7);
            }
        }
        if(state == WifiManager.WIFI_STATE_DISABLED) {
            processConnectivity(false,ConnectivityManager.TYPE_WIFI);
        }
    }

    /**
     * Classifies mobile data using the policy entry for the current network type name. Connected
     * and listed gives CONNECTED_IN when the entry's second value is ON, else CONNECTED_OUT;
     * connected but unlisted gives OTHERS. Disconnected gives NO_MOBILE when the type name is
     * UNKNOWN, else DISCONNECTED. Example: an entry {a, "ON"} for the current type with data
     * connected gives CONNECTED_IN.
     */
    private MobileIMS parseMobileConnectivity(boolean connected,MobileIMS ims) {
        MobileIMS mobile;
        String nwtype = TelephonyManager.getDefault().getNetworkTypeName();

        if (connected) {
            if (mImsMap.containsKey(nwtype)) {
                Object data = mImsMap.get(nwtype);
                if("ON".equals(((String[])data)[1])) {
                    mobile = MobileIMS.CONNECTED_IN;
                } else {
                    mobile = MobileIMS.CONNECTED_OUT;
                }
            } else {
                mobile =MobileIMS.OTHERS;
            }
        } else {
            if("UNKNOWN".equals(nwtype)) {
                mobile = MobileIMS.NO_MOBILE;
            } else {
                mobile = MobileIMS.DISCONNECTED;
            }
        }

        return mobile;
    }

    /**
     * Connected Wi-Fi is graded by RSSI only when the policy entry WIFI has ON as its second
     * value. Otherwise it is OTHERS, which processWifiRegCheck handles in its default branch
     * (state 0). Disconnected maps to DISCONNECTED.
     */
    private WifiIMS parseWifiConnectivity(boolean connected,WifiIMS ims) {
        WifiIMS wifi;

        if (connected) {
            if (mImsMap.containsKey("WIFI")) {
                Object data = mImsMap.get("WIFI");
                if ("ON".equals(((String[]) data)[1])) {
                    wifi = calculateRssi(mWifiManager.getConnectionInfo().getRssi());
                } else {
                    wifi = WifiIMS.OTHERS;
                }
            } else {
                wifi = WifiIMS.OTHERS;
            }
        } else {
            wifi = WifiIMS.DISCONNECTED;
        }

        return wifi;
    }

    /**
     * Derives only the fit for the changed network type and keeps the other, stores both and
     * reruns processRegCheck, all under mConObject so concurrent callers cannot interleave their
     * updates. A type other than mobile or Wi-Fi leaves both fits unchanged but still triggers the
     * check.
     */
    private void processConnectivity(boolean connected, int type) {
        synchronized(mConObject) {
            MobileIMS mobile = mMobileFit;
            WifiIMS wifi = mWifiFit;

            switch(type) {
            case ConnectivityManager.TYPE_MOBILE:
                 mobile = parseMobileConnectivity(connected,mMobileFit);
                 break;
            case ConnectivityManager.TYPE_WIFI:
                 wifi = parseWifiConnectivity(connected, mWifiFit);
                 break;
            default:
                 break;
            }

            WfcLog.d("processConnectivity. connected: " + connected + ", mRegistered: " + mRegistered
            + ", mobile_original: " + mMobileFit + ", wifi_original: " + mWifiFit + ", mobile_change: " + mobile + ", wifi_change: " + wifi);
        
            mMobileFit = mobile;
            mWifiFit = wifi;

            processRegCheck();
        }
    }

    /**
     * Stores the new mode first, so processRegCheck sees it. In airplane mode nothing more
     * happens. Modes 1 and 2 need the radio: if isGsmRadioOn is false, radioControl forces it on,
     * and its 4 s follow-up performs the check.
     */
    private void processProfileChange(int oldprofile, int newprofile) {
        WfcLog.d("processProfileChange. oldprofile: " + oldprofile + ", newprofile: " + newprofile
                + ", mRegistered: " + mRegistered +", rtype: " + mRtype);
        mProfile = newprofile;

        if (isAirplaneModeOn())
            return;

        switch(newprofile) {
            case 1:
            case 2:
                if(isGsmRadioOn()) {
                    processRegCheck();
                } else {
                    radioControl(true, true);
                }
                break;
            default:
                processRegCheck();
                break;
        }
    }

    /**
     * Decides the registration path from the mode, the radio state and the two fits, under
     * mRegObject. It returns at once while destroying or while forced to emergency. Mode 1 prefers
     * mobile when in service and not yet registered, and otherwise Wi-Fi. Mode 2 prefers Wi-Fi and
     * falls back to mobile where policy allows. A result of 0 or a change of path unregisters;
     * path 1 registers unless the state is already 6.
     */
    private void processRegCheck() {
        synchronized(mRegObject) {
            if (mDestroy.get()) {
                return;
            }
            if (mForceEmergency == true) {
                WfcLog.i("mForceEmergency=true, we should not processRegCheck");
                return;
            }

            // An existing registration only corrects a stale status to 6. The check goes on, so a
            // changed path can still unregister.
            if (mRegistered == true) {
                if (DBG) WfcLog.d("ProcessRegCheck do nothing already REGISTERD");
                if (mState != 6) {
                    WfcLog.d("processRegCheck do nothing already REGISTERD. mState: "+mState);
                    notifyWifiCallStateChanged(6);
                }
            }

            int type = 0;
            switch(mProfile) {
                case 1:
                    // Example: mode 1 with cellular in service and no registration gives type 2,
                    // state 5 and no notification.
                    if (mGsmRadioState == ServiceState.STATE_IN_SERVICE && ! mRegistered) {
                        mServerNotify = ServerNotify.NONE;
                        notifyWifiCallStateChanged(5);
                        updateImsNotification(true, false);
                        type = 2;
                    } else {
                        type = processWifiRegCheck(mWifiFit,type);

                        if(!isAirplaneModeOn() && !isGsmRadioOn() ) {
                            radioControl(true, false);
                        }
                    }
                    break;
                case 2:
                    type = processWifiRegCheck(mWifiFit,type);

                    // In mode 2, a registration over ePDG records a radio-off request. Otherwise
                    // the radio is asked on, and a CONNECTED_IN mobile fit supplies type 2 when
                    // Wi-Fi gave none.
                    if (mRegistered == true && mRtype == 1) {
                        changeRadio(false);
                    } else {
                        if (!isGsmRadioOn()) {
                            WfcLog.d("Turn on radio in IPUtils.WFC_MODE_WIFI_PREF");
                            changeRadio(true);
                        }
                        if (type == 0 && mMobileFit == MobileIMS.CONNECTED_IN) {
                            type = 2;
                        }
                    }

                    // Both modes also call radioControl to power the radio on when it is reported
                    // off outside airplane mode. The call is unforced, so it is skipped while an
                    // earlier command's 4 s check is pending.
                    if(!isAirplaneModeOn() && !isGsmRadioOn() ) {
                        radioControl(true, false);
                    }
                    break;
                default:
                    break;
            }

            WfcLog.d("processRegCheck. needtoregister: " + (type != 0 ? true : false)
                    +", mRegistered: " + mRegistered + ", type: " + type
                    + ", Mobile: " + mMobileFit + ", Wifi: " + mWifiFit + ", mProfile: " + mProfile);

            // Example: registered over ePDG (mRtype 1) with Wi-Fi now ROVE_OUT gives type 0, so
            // the registration is dropped. A move from mobile (2) to Wi-Fi (1) also unregisters
            // first.
            if(type == 0 || type != mRtype) {
                doIPServiceUnregistration();
            }

            // Type 2 never calls doIPServiceRegistration here.
            if(type == 1 && mState != 6) {
                doIPServiceRegistration(type);
            }
        }
    }

    /**
     * Maps the Wi-Fi fit to a type and a status, returning 1 for ePDG or the incoming type.
     * ROVE_IN gives 1, except in state 11, where it also needs a present, ready SIM. CONNECTED,
     * between the two rove bounds, keeps an ePDG registration but does not start one. ROVE_OUT
     * reports state 4. DISCONNECTED reports 7 or 12 depending on whether Wi-Fi is on. OTHERS
     * reports 0.
     */
    private int processWifiRegCheck(WifiIMS wifi ,int type) {
        switch(wifi) {
            case CONNECTED:
                if(mRegistered && mRtype == 1) {
                    updateImsNotification(false, mRegistered);
                    return 1;
                } else {
                    notifyWifiCallStateChanged(4);
                    updateImsNotification(true,false);
                    break;
                }
            case CONNECTED_ROVE_IN:
                return mState == 11
                    ? (!mSimAbsent && mSimReady ? 1 : type)
                    : 1;
            case CONNECTED_ROVE_OUT:
                notifyWifiCallStateChanged(4);
                updateImsNotification(true,false);
                break;
            case DISCONNECTED:
                dismissNotification(wifi);
                if(mWifiManager.isWifiEnabled()) {
                    notifyWifiCallStateChanged(7);
                } else {
                    notifyWifiCallStateChanged(12);
                }
                break;
            default:
                notifyWifiCallStateChanged(0);
                updateImsNotification(false,mRegistered);
                break;
        }

        return type;
    }

    /**
     * NOT_READY only clears mSimReady. ABSENT marks the SIM gone and, when Wi-Fi is not
     * disconnected, shows state 11 and drops any registration. LOADED sets the SIM ready, unless
     * WfcFeatureUtil.isWfcSupported rejects it, which gives state 11 with the error notification.
     * Other states are only logged.
     */
    private void processSimState(String simState) {

        if (TextUtils.isEmpty(simState)) {
            return;
        } else if (IccCardConstants.INTENT_VALUE_ICC_NOT_READY.equals(simState)) {
            mSimReady = false;
        } else {
            WfcLog.d("processSimState: " + simState);
            if (IccCardConstants.INTENT_VALUE_ICC_ABSENT.equals(simState)) {
                mSimReady = false;
                mSimAbsent = true;

                if (mWifiFit != WifiIMS.DISCONNECTED ) {
                    notifyWifiCallStateChanged(11);
                    updateImsNotification(true, false);
                    if (mRegistered) {
                        notifyIPServiceRegistration(false);
                    }
                }
            } else if (IccCardConstants.INTENT_VALUE_ICC_LOADED.equals(simState)) {
                if (!WfcFeatureUtil.isWfcSupported(mContext)) {
                    WfcLog.d("Not supported VoWiFi SIM");
                    notifyWifiCallStateChanged(11);
                    updateImsNotification(false, false);
                } else {
                    mSimReady = true;
                    mSimAbsent = false;
                }
            }
        }
    }
    /**
     * Handles only the case of being unregistered with Wi-Fi disconnected, and returns false
     * otherwise. It resets the retry block and counters, removes the notification, and reports 7
     * or 12 depending on whether Wi-Fi is enabled. With no active path, a pending handover failure
     * posts the error notification. Finally it clears the per-event flags.
     */
    private boolean dismissNotification(WifiIMS wifi) {
        if(DBG) WfcLog.d("dismissNotification. " + mRegistered +", " + wifi);
        if(mRegistered || wifi != WifiIMS.DISCONNECTED) return false;

        mBlockReg.set(false);
        mServerNotify = ServerNotify.NONE;
        mRetryCount = 0;
        mEPDGerrorCount = 0;
        updateImsNotification(true, mRegistered);

        if(mWifiManager.isWifiEnabled()) {
            notifyWifiCallStateChanged(7);
        } else {
            notifyWifiCallStateChanged(12);
        }

        if (mRtype == 0) {
            if (mHandoverFailure) {
                WfcLog.d("dismissNotification: DIALOG_HANDOVER_TO_VOLTE_FAILS");
                updateImsNotification(false, false);
            } else if( mNoVoLTEToHandover) {
                WfcLog.d("dismissNotification: DIALOG_WIFI_LOST_AND_NO_LTE_NET_TO_HO");
                updateImsNotification(false, false);
            }
        }
        mLostSignal = false;
        mLostPackets = false;
        mHandoverFailure = false;
        mNoVoLTEToHandover = false;
        return true;
    }

    /**
     * Grades a connected Wi-Fi RSSI. Example, if the resources held -70 for rove-in and -80 for
     * rove-out: -65 is above -70, so ROVE_IN; -75 matches neither, so CONNECTED; -80 is at or
     * below -80, so ROVE_OUT. The threshold test is separate and calls showDialog(2), which only
     * logs because type 2 has no case.
     */
    private WifiIMS calculateRssi(int rssi){
        if(DBG) WfcLog.d("calculateRssi. " + rssi);

        WifiIMS wifi = WifiIMS.CONNECTED;

        if(rssi > mRovein) {
            wifi = WifiIMS.CONNECTED_ROVE_IN;
        } else if (rssi <= mRoveout) {
            wifi = WifiIMS.CONNECTED_ROVE_OUT;
        }

        if(rssi <= mThreshold) {
            showDialog(2);
        }

        return wifi;
    }

    private void changeRadio(boolean on,boolean needcheck) {
        changeRadio(on);
    }

    /**
     * Records a radio power request without changing power; radioControl is what calls
     * setRadioPower. ON is ignored in airplane mode, and while an earlier ON waits for the
     * service-state confirmation. Repeating the last direction returns early. An ON request sets
     * mTurnOnRadio, which the service-state receiver later clears before rerunning
     * processRegCheck.
     */
    private void changeRadio(boolean on) {
        WfcLog.d("changeRadio: " + on + ", profile: " + mProfile + ", wifi: "
                + mWifiFit + ", mobile: " + mMobileFit + ", mRadioRequest: "+mRadioRequest);

        if (on && isAirplaneModeOn()) {
            WfcLog.d("changeRadio: "+ on +", Airplane Mode is On: return!! ");
            return;
        }

        if (on && mTurnOnRadio.get())
            return;

        if (mRadioRequest == (on ?RadioRequest.ON :RadioRequest.OFF)) {
            return;
        } else {
            mRadioRequest = on ? RadioRequest.ON : RadioRequest.OFF;

            if(on) {
                mTurnOnRadio.set(true);
            }
        }
    }

    /**
     * Lets the next changeRadio call take effect in either direction.
     */
    private void resetRadioRequest() {
        WfcLog.d("");
        mRadioRequest = RadioRequest.DEFAULT;
    }

    private boolean isAirplaneModeOn() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Every state except STATE_POWER_OFF counts as on, including out of service and emergency
     * only.
     */
    private boolean isGsmRadioOn(){
        WfcLog.d("is Radio On ? 3 is off state : "+mGsmRadioState);

        if(mGsmRadioState != ServiceState.STATE_POWER_OFF)
            return true;

        return false;
    }

    /*
     * Starts IPDialog for dialog types 8, 11 and 12; other types only get logged.
     */
    private void showDialog(int type) {
        Intent intent = null;

        switch (type) {
            case 8:
                // Dialog 8 is skipped for an unsupported SIM and for two operator groups.
                if (!WfcFeatureUtil.isWfcSupported(mContext) || WfcUtil.checkFreedom(mContext) || WfcUtil.checkVideotron(mContext)) {
                    WfcLog.d("Only RGS, Fido and Telus can use Wi-Fi Calling.");
                    return;
                }
                // WIFI_FIRST_CONNECTED makes dialog 8 one-time: it is set before the activity
                // starts, so any later request returns here.
                if (WfcDBSetting.getBoolean(mContext, "WIFI_FIRST_CONNECTED", false)) {
                    return;
                }
                WfcDBSetting.putBoolean(mContext, "WIFI_FIRST_CONNECTED", true);
                intent = new Intent(mContext, IPDialog.class);
                intent.putExtra("dialog_type", type);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                mContext.startActivity(intent);
                break;
            case 11:
                {
                    intent = new Intent(mContext, IPDialog.class);
                    intent.putExtra("dialog_type", type);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                            | Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                    mContext.startActivity(intent);

                }
                break;
            case 12:
                if (!WfcFeatureUtil.isWfcSupported(mContext) || WfcUtil.checkVideotron(mContext)) {
                    WfcLog.d("Only RGS, Fido,Telus and WIND can use Wi-Fi Calling.");
                    return;
                }
                WfcDBSetting.putBoolean(mContext, "WFC_FIRST_ON", true);
                intent = new Intent(mContext, IPDialog.class);
                intent.putExtra("dialog_type", type);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);
                break;
            default:
                break;
        }

        WfcLog.d("showDialog: " + type);
    }

    /**
     * True only when Wi-Fi is gone while the ePDG path is in use during a call.
     */
    private boolean checkSignalLost(WifiIMS wifi,int type) {
        if(DBG) WfcLog.d("checkSignalLost. wifiims: "+ wifi +", type: "+type+", incall: "+mIsIncall);

        return wifi == WifiIMS.DISCONNECTED && type == 1 && mIsIncall;
    }

    /**
     * Stops event delivery and removes the notification. The finally block then always runs
     * doIPServiceUnregistration, even if unregistering throws because the receiver was not
     * registered.
     */
    private void startToDestroy() {
        WfcLog.d("startToDestroy");

        try {
            mContext.unregisterReceiver(mReceiver);
            ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            updateImsNotification(true,mRegistered);
        } catch (IllegalArgumentException e) {
            WfcLog.e("catch IllegalArgumentException");
        } catch (Exception e) {
            WfcLog.e("startToDestroy. catch Exception " + e.toString());
        } finally {
            doIPServiceUnregistration();
        }
    }

    /**
     * Final teardown, run only when mDestroy is set. It reports state 1, broadcasts unregistered,
     * withdraws both sticky intents, releases the wake lock through mHandler and requests the
     * radio on outside airplane mode.
     */
    private void destroyService() {
        WfcLog.d("destroyService. "+mDestroy.get());

        if (!mDestroy.get())
            return;

        notifyWifiCallStateChanged(1);
        notifyRegisteredStateChanged(false, 0);

        if (intentForReg != null)
            mContext.removeStickyBroadcast(intentForReg);

        if (intentForLowSignal != null)
            mContext.removeStickyBroadcast(intentForLowSignal);

        mHandler.sendEmptyMessage(mEVENT_RELEASE_WAKELOCK);

        if(!isAirplaneModeOn()) {
            changeRadio(true);
        }
    }

    /**
     * Undoes the constructor's registrations and cancels pending timers and dialogs.
     * startToDestroy runs only while WFC is enabled, since mReceiver and the call listener are
     * registered only then.
     */
    protected void cleanAll() {
        WfcLog.d("");
        if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
            startToDestroy();
        }

        ((TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE)).listen(mHandoverStateListener, PhoneStateListener.LISTEN_NONE);
        mContext.unregisterReceiver(mSimCheckReceiver);
        mContext.unregisterReceiver(mLocaleChangeReceiver);
        mContext.unregisterReceiver(mResolutionChangedReceiver);
        mContext.getContentResolver().unregisterContentObserver(mObserver);
        mContext.getContentResolver().unregisterContentObserver(mObserver_preferred);
        mContext.getContentResolver().unregisterContentObserver(mShowDialogObserver);
        if (!WfcUtil.checkBellVirgin(mContext)) {
            mContext.getContentResolver().unregisterContentObserver(mOnGPSChangeObserver);
        }
        if (mPackageStatusReceiver != null) mContext.unregisterReceiver(mPackageStatusReceiver);
        if (mSetupWizardObserver != null) mContext.getContentResolver().unregisterContentObserver(mSetupWizardObserver);
        // mOOBEReceiver may never have been registered, or may already have unregistered itself,
        // so the IllegalArgumentException is expected here.
        try {
            mContext.unregisterReceiver(mOOBEReceiver);
        } catch (IllegalArgumentException e) {
            WfcLog.d("mOOBEReceiver is not registered");
        }

        if (mHandler.hasMessages(mEVENT_ENABLING_TIMER)) {
            if (DBG) WfcLog.d("clean mEVENT_ENABLING_TIMER");
            mHandler.removeMessages(mEVENT_ENABLING_TIMER);
        }

        if (mHandler.hasMessages(mEVENT_DISABLING_TIMER)) {
            if (DBG) WfcLog.d("clean mEVENT_DISABLING_TIMER");
            mHandler.removeMessages(mEVENT_DISABLING_TIMER);
        }

        if (mHandler.hasMessages(mEVENT_RETRY_CHECKING_MDN)) {
            if (DBG) WfcLog.d("clean mEVENT_RETRY_CHECKING_MDN");
            mHandler.removeMessages(mEVENT_RETRY_CHECKING_MDN);
        }

        if (mLocationServiceDialog != null) {
            mLocationServiceDialog.dismiss();
            mLocationServiceDialog = null;
        }

        if (mMobileDataServiceDialog != null) {
            mMobileDataServiceDialog.dismiss();
            mMobileDataServiceDialog = null;
        }

        if (mWfcInfoDialog != null) {
            mWfcInfoDialog.dismiss();
            mWfcInfoDialog = null;
        }

        if (mWaringDialog != null) {
            mWaringDialog.dismiss();
            mWaringDialog = null;
        }
    }

    /**
     * Runs delayed and deferred work on the looper of the thread that constructed this object.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
            // A delayed recheck after a path-less result, skipped if registration has succeeded in
            // the meantime.
            case mEVENT_IPSERVICE_REGISTERED_STATUS:
                if(!(mRegistered)) processRegCheck();
                break;
            case mEVENT_RELEASE_WAKELOCK:
                releaseWakeLock();
                break;
            case mEVENT_FIRST_WFC_DIALOG:
                showDialog(5);
                break;
            // The follow-up 4 s after radioControl's command, when the radio state should have
            // settled.
            case mEVENT_RADIO_STATUS_CHANGED:
                processRegCheck();
                break;
            // Enabling lasted 120 s with no result, so the attempt is failed as REG00 with
            // LIMIT_RETRY and a count of 4. The increment in notifyIPServiceRegistration then
            // reaches 5.
            case mEVENT_ENABLING_TIMER:
                WfcLog.d("mEVENT_ENABLING_TIMER : changing WFC status to REG00");
                if (mHandler.hasMessages(mEVENT_ENABLING_TIMER)) {
                   mHandler.removeMessages(mEVENT_ENABLING_TIMER);
                }
                mErrorCode = "REG00";
                mServerNotify = ServerNotify.LIMIT_RETRY;
                mRetryCount = 4;
                notifyIPServiceRegistration(false);
                break;
            // Three seconds after the switch went off: counters are reset and teardown starts.
            case mEVENT_DISABLING_TIMER:
                WfcLog.d("mEVENT_DISABLING_TIMER : changing WFC status to off");
                if (mHandler.hasMessages(mEVENT_DISABLING_TIMER)) {
                   mHandler.removeMessages(mEVENT_DISABLING_TIMER);
                }
                mErrorCode = "Unknown";
                mServerNotify = ServerNotify.NONE;
                mRetryCount = 0;
                startToDestroy();
                break;
            // Example: the first changed result finds the count at 0, below the maximum of 1, so
            // the count becomes 1 and a re-check is queued 2000 ms later. If the number still
            // differs, settings are reset and the count goes back to 0. An unchanged number
            // restores the saved settings if defaults were loaded, and reruns the check while WFC
            // is on.
            case mEVENT_RETRY_CHECKING_MDN:
                if (isSimMDNChanged(mContext)) {
                    if (mCheckingMDNRetryCount < mRETRY_CHECKING_MDN_MAX_COUNT) {
                        WfcLog.d("SIM card (MDN) changes. Retry count = "
                            + mCheckingMDNRetryCount);
                        mCheckingMDNRetryCount++;
                        mHandler.sendEmptyMessageDelayed(mEVENT_RETRY_CHECKING_MDN,
                            mRETRY_CHECKING_MDN_INTERVAL);
                    } else {
                        WfcLog.d("SIM card (MDN) changes. Reset VoWiFi Settings.");
                        resetVoWiFiSettings(mContext);
                        mCheckingMDNRetryCount = 0;
                    }
                } else {
                    // same SIM: restore previous settings if defaults were loaded
                    WfcServiceManager sm = WfcServiceManager.getInstance();
                    if (sm != null && sm.isDefaultSettingLoaded()) {
                        sm.resetToPreviousSetting();
                    }
                    mCheckingMDNRetryCount = 0;
                    if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                        processRegCheck();
                    }
                }
                break;
            default:
                break;
            }
        }
    };
    /**
     * Creates the partial wake lock once; later calls keep the same object, so acquire and release
     * always act on one lock.
     */
    private void createWakeLock(Context context) {
        if(mPartialWakeLock == null){
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            mPartialWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        }
    }

    private boolean getScreenState(Context context) {
        WfcLog.d("");
        boolean isScreenOn = false;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        isScreenOn = pm.isScreenOn();

        return isScreenOn;
    }

    /**
     * Acquiring is skipped while the lock is held, so a second caller does not extend the 30 s
     * timeout.
     */
    private void acquireWakeLock() {
        synchronized (mPartialWakeLock) {
            if (!mPartialWakeLock.isHeld()) {
                WfcLog.d("");
                mPartialWakeLock.acquire(WAKELOCK_SAFETY_TIMEOUT);
            }
        }
    }

    /**
     * Release only while held, because releasing an unheld wake lock throws. A timed acquire may
     * already have lapsed.
     */
    private void releaseWakeLock() {
        synchronized (mPartialWakeLock) {
            if (mPartialWakeLock.isHeld()) {
                WfcLog.d("");
                mPartialWakeLock.release();
            }
        }
    }

    /**
     * The main event dispatcher while WFC is on. Each action either updates a flag or leads into
     * processConnectivity, processRegCheck or notifyIPServiceRegistration.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WfcLog.d("onReceive: " + action);

            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                processWifiChanged(intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN));
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // The current mRssi is the default, so an intent without the extra is ignored by
                // notifyRssiChange.
                notifyRssiChange(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI,mRssi));
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {

                final NetworkInfo info = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
                boolean connected = (info.getDetailedState()) == NetworkInfo.DetailedState.CONNECTED;
                WfcLog.d("CONNECTIVITY Type : " + info.getType());
                WfcLog.d("CONNECTIVITY NetworkInfo : DetailedState - " + info.getDetailedState() + " State - " + info.getState());

                // Wi-Fi that is verifying a poor link or checking a captive portal is treated as
                // connected, so these transient states do not mark Wi-Fi as disconnected.
                if (!connected && info.getType() == ConnectivityManager.TYPE_WIFI &&
                        (info.getDetailedState() == NetworkInfo.DetailedState.VERIFYING_POOR_LINK ||
                        info.getDetailedState() == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK)) {
                    connected = true;
                }

                if (info.getType() == ConnectivityManager.TYPE_MOBILE || info.getType() == ConnectivityManager.TYPE_WIFI) {
                    processConnectivity(connected, info.getType());
                } else {
                    WfcLog.d("not handle CONNECTIVITY Type");
                }
            } else if (TelephonyIntents.ACTION_ANY_DATA_CONNECTION_STATE_CHANGED.equals(action)) {
                // data connection state changes are not handled
            } else if (TelephonyIntents.ACTION_SIM_STATE_CHANGED.equals(action)) {
                processSimState(intent.getStringExtra(IccCardConstants.INTENT_KEY_ICC_STATE));
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // Leaving airplane mode clears the recorded radio request, so the next request is
                // applied.
                if(! isAirplaneModeOn()) {
                    resetRadioRequest();
                }
            } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
                doIPServiceUnregistration();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                mIsScreenOn = false;

                // Screen and lock events only adjust the notification priority, and only when
                // registered or when the state is not 12 (Wi-Fi off).
                if (mRegistered || mState != 12) {
                    updateLockScreenNotification(false);
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mIsScreenOn = true;

                if (mRegistered || mState != 12) {
                    updateLockScreenNotification(true);
                }
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                if (mRegistered || mState != 12) {
                    updateLockScreenNotification(true);
                }
            } else if (INTENT_ACTION_LOCKSCREEN_CREATE.equals(action)) {
                if (mRegistered || mState != 12) {
                    updateLockScreenNotification(false);
                }
            } else if (Intent.ACTION_SERVICE_STATE.equals(action)) {
                // To get current state without listening
                Bundle data = intent.getExtras();
                // Voice out of service with data in service counts as in service, which lets mode
                // 1 prefer mobile.
                ServiceState serviceState = ServiceState.newFromBundle(data);

                mGsmRadioState = serviceState.getState();
                if (mGsmRadioState == ServiceState.STATE_OUT_OF_SERVICE &&
                        serviceState.getDataRegState() ==
                        ServiceState.STATE_IN_SERVICE) {
                    mGsmRadioState = ServiceState.STATE_IN_SERVICE;
                }

                // A confirmed radio-on after an ON request clears mTurnOnRadio and reruns the
                // check, unless teardown is under way.
                resetRadioRequest();
                if (isGsmRadioOn() && mTurnOnRadio.get() == true) {
                    mTurnOnRadio.set(false);
                    if (mDestroy.get() == false) {
                        processRegCheck();
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                final NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);

                // Only the DISCONNECTED detail is acted on here; connections arrive through
                // CONNECTIVITY_ACTION.
                if (networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    processConnectivity(false, ConnectivityManager.TYPE_WIFI);
                }
            } else if (action.equals("com.lge.ims.service.uc.processingINVITEMsg")) {
                int nState = intent.getIntExtra("state",0);
                String nRat = intent.getStringExtra("rat");
                WfcLog.d("processingINVITEMsg. rat : " + nRat + ", state : " + nState);
                // An INVITE over LTE is not a Wi-Fi call. For an emergency call while registered,
                // the notification is removed and the registration broadcast is withdrawn until
                // the call goes idle.
                if (IMS_RAT_LTE.equals(nRat)) {
                    mIsWiFicall = false;

                    if (mRegistered && mIsEmergencyDialing) {
                        WfcLog.d("Disable WFC Icon. it is E911 over LTE");

                        updateImsNotification(true, mRegistered);
                        sendRegBroadcast(false, mRtype);
                    }
                } else if (nState == 1) {
                    // call started
                    if ( mRegistered ) {
                        // INVITE state 1 while registered marks the call as Wi-Fi and shows the
                        // registered notification.
                        mIsWiFicall = true;
                        updateImsNotification(false, mRegistered);
                    }
                } else if (nState == 0) {
                    // call closed
                    if (! mIsIncall) {
                        // INVITE state 0 clears the Wi-Fi call flag only once the phone is no
                        // longer in a call.
                        mIsWiFicall = false;
                    }

                    WfcLog.d("processingINVITEMsg, mIsWiFiCall set to False!! nstate: "+nState+", callState: "+mIsIncall);

                }
            } else if (action.equals(INTENT_IMSREGISTRATION_ACTION)) {
                String nRat = intent.getStringExtra("rat");
                String rState = intent.getStringExtra("state");
                String nReason = intent.getStringExtra("reason");
                WfcLog.d("rat : " + nRat + ", state : " + rState + ", reason : " + nReason);

                if (RAT_EPDG.equals(nRat)) {
                    // ePDG registration succeeded: retry state, counters, the block and the
                    // WFC_FAIL_ERROR24 flag are all reset before it is reported.
                    if (REGISTERED.equals(rState)) {
                        mRtype = 1;
                        mServerNotify = ServerNotify.NONE;
                        mRetryCount = 0;
                        mEPDGerrorCount = 0;
                        mBlockReg.set(false);
                        WfcDBSetting.putBoolean(mContext, "WFC_FAIL_ERROR24", false,
                        4);

                        // During an emergency dial that is not on Wi-Fi, a new ePDG registration
                        // is recorded, but its notification and registration broadcast are
                        // withdrawn. An existing registration is left untouched.
                        if (mIsWiFicall == false && mIsEmergencyDialing == true) {
                            if (mRegistered) {
                                WfcLog.d("[LGE_WFC] do not add WFC icon during VoLTE E911 call while WFC is registered!! ");
                            } else {
                                notifyIPServiceRegistration(true);
                                updateImsNotification(true, mRegistered);
                                sendRegBroadcast(false, mRtype);
                                WfcLog.d("[LGE_WFC] WFC is registered during VoLTE E911 call!! ");
                            }
                        } else {
                            // A registration that arrives mid-call marks that call as Wi-Fi.
                            if (mIsIncall) mIsWiFicall = true;
                            notifyIPServiceRegistration(true);
                        }
                    } else if (DEREGISTERING.equals(rState)) {
                        // Deregistration sets the path to 2 before reporting, so
                        // notifyIPServiceRegistration takes its path-2 case. When registered, the
                        // notification is removed and status 2 is reported. Otherwise the
                        // notification is removed unless the code is REG09.
                        if (mRegistered) {
                            mRtype = 2;
                            updateImsNotification(true, mRegistered);
                            notifyWifiCallStateChanged(2);
                            notifyIPServiceRegistration(false);
                            mIsWiFicall = false;
                            WfcLog.d("[LGE_WFC] WFC -> CSFB Case!! ");
                        } else {
                            mRtype = 2;
                            if (!"REG09".equals(mErrorCode)) {
                                updateImsNotification(true, false);
                            }

                            notifyIPServiceRegistration(false);
                        }
                    } else if (REGISTERING.equals(rState)) {
                        // A new attempt drops any current registration, clears the server notice,
                        // removes the notification and reports 2, which arms the enabling timer.
                        if (mRegistered) notifyIPServiceRegistration(false);
                        mServerNotify = ServerNotify.NONE;
                        updateImsNotification(true, mRegistered);
                        notifyWifiCallStateChanged(2);
                    } else if (SUBSCRIBE_FORBIDDEN.equals(nReason) || NOTIFY_TERMINATED.equals(nReason)) {
                        // A forbidden or terminated subscription outside a call becomes a REG09
                        // failure with LIMIT_RETRY and a count of 4. During a call it is ignored.
                        if (mIsIncall == false) {
                            mServerNotify = ServerNotify.LIMIT_RETRY;
                            mErrorCode = "REG09";
                            mRetryCount = 4;
                            notifyIPServiceRegistration(false);
                        }
                    } else if (REG_FAILED.equals(rState)) {
                        // Failure reasons map to codes: 403 gives REG90, 500 gives REG91, and
                        // anything else gives REG99. Each then fails with LIMIT_RETRY and a count
                        // of 4.
                        if(TRANSACTION_TIMEOUT.equals(nReason)) {
                            mErrorCode = "REG99";
                        } else if (ESP_IPSEC_FAILED.equals(nReason)) {
                            mErrorCode = "REG99";
                        } else if (ALL_OTHER_FAILURES.equals(nReason)) {
                            mErrorCode = "REG99";
                        } else if("403".equals(nReason)) {
                            mErrorCode = "REG90";
                        } else if("500".equals(nReason)) {
                            mErrorCode = "REG91";
                        } else {
                            mErrorCode = "REG99";
                        }

                        mServerNotify = ServerNotify.LIMIT_RETRY;
                        mRetryCount = 4;
                        notifyIPServiceRegistration(false);
                    } else if (IDLE.equals(rState)) {
                        WfcLog.d("[LGE_WFC] ePDG IDLE mRegistered: "+mRegistered + ", mIsIncall: "+mIsIncall);
                        // ePDG going idle during a Wi-Fi IMS call means the call did not move to
                        // another network. If the network type is not LTE, the code is CD04 and
                        // mNoVoLTEToHandover is set; on LTE the code is CD05 and mHandoverFailure
                        // is set. mRtype 0 sends notifyIPServiceRegistration into its path-0 case,
                        // which posts the error notification.
                        if (mIsIncall && mIsWiFicall && isInDataCall() == true) {
                            TelephonyManager tm = TelephonyManager.getDefault();

                            if (tm.getNetworkType() != TelephonyManager.NETWORK_TYPE_LTE) {
                                WfcLog.d("CD04 case : WFC -> VOLTE FAIL");
                                mErrorCode = "CD04";
                                mNoVoLTEToHandover = true;
                                mRtype = 0;
                                notifyIPServiceRegistration(false);
                            } else {
                                WfcLog.d("CD05/06 case : WFC -> VOLTE FAIL");
                                mErrorCode = "CD05";
                                mHandoverFailure = true;
                                mRtype = 0;
                                notifyIPServiceRegistration(false);
                            }
                        }

                        // Any remaining registration is then dropped as REG99. This is skipped
                        // when the handover case above has already cleared mRegistered.
                        if (mRegistered) {
                            mErrorCode = "REG99";
                            notifyIPServiceRegistration(false);
                        }
                    }
                } else {
                    // On another RAT, IDLE drops a registration. REGISTERED sets the path to 2: if
                    // already registered it also fails with REG99, LIMIT_RETRY and a count of 4,
                    // otherwise it just reports path 2. An ongoing call stops counting as Wi-Fi.
                    if (IDLE.equals(rState)) {
                        if (mRegistered) notifyIPServiceRegistration(false);
                    } else if (REGISTERED.equals(rState)) {
                        if (mRegistered) {
                            mRtype = 2;
                            updateImsNotification(true, mRegistered);

                            mErrorCode = "REG99";
                            mServerNotify = ServerNotify.LIMIT_RETRY;
                            mRetryCount = 4;

                            notifyIPServiceRegistration(false);
                        } else {
                            mRtype = 2;
                            updateImsNotification(true, mRegistered);
                            notifyIPServiceRegistration(false);
                        }

                        if (mIsIncall) mIsWiFicall = false;
                    }
                }
            } else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // A new call cancels a pending first-call dialog. makeMOCall records whether the
                // call started while registered, and an ePDG registration marks it as a Wi-Fi
                // call.
                if (mHandler.hasMessages(mEVENT_FIRST_WFC_DIALOG)) mHandler.removeMessages(mEVENT_FIRST_WFC_DIALOG);
                if (mRegistered) {
                    makeMOCall = true; //call registration status
                    if (mRtype == 1) {
                        mIsWiFicall = true;
                    }
                } else {
                    makeMOCall = false;
                }

                String phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                // Both the strict emergency check and the potential-emergency check are tried, so
                // either one sets the flag.
                if (null != phoneNumber && (PhoneNumberUtils.isEmergencyNumber(phoneNumber) || mContext.getSystemService(TelephonyManager.class).isPotentialEmergencyNumber(phoneNumber))) {
                    mIsEmergencyDialing = true;
                }

            } else if (action.equals(INTENT_IMS_NOT_READY)) {
                String reasonInfo = intent.getStringExtra("reason");
                WfcLog.d("IMS_NOT_READY reason : " + reasonInfo );

                // A failure to get either address is reported as REG99. Missing user info shows
                // the invalid-SIM state unless the SIM is already known to be absent.
                if (GET_PCSCF_IP_FAILED.equals(reasonInfo) || GET_LOCAL_IP_FAILED.equals(reasonInfo)) {
                    WfcLog.d("REG99 CASE");
                    mErrorCode = "REG99";
                    notifyIPServiceRegistration(false);
                } else if (NO_USER_INFO.equals(reasonInfo)) {
                    WfcLog.d("ER05 CASE");
                    if (!mSimAbsent ) {
                        notifyWifiCallStateChanged(11);
                        updateImsNotification(false, false);
                    }
                }
            } else if (action.equals(mDATA_FAIL_SM_CAUSE_IND)) {
                ErrorStatusChanged(intent);
            }
        }
    };

    /**
     * Handles data-failure indications for the ims APN only. An IKEv2 authentication failure with
     * retry false switches WFC off and opens dialog 11. With retry allowed, it reports state 13
     * unless WFC is off or being switched off, shown by state 9 with the disabling timer pending.
     */
    public void ErrorStatusChanged( Intent intent) {
        int smCause = intent.getIntExtra("failCause", 0);
        String apnType = intent.getStringExtra("apnType");
        WfcLog.d("ErrorStatusChanged(), apn Type = " + apnType + ", smCause = " + smCause);
        if (!apnType.equals("ims")) {
            return;
        }

        if (smCause == ePDG_IPSEC_IKEV2_AUTH_FAILURE)
        {
            boolean bRetry = intent.getBooleanExtra("retry", true);
            if (bRetry == false) {
                WfcLog.i("ePDG_IPSEC_IKEV2_AUTH_FAILURE: WFC Toggle Off!");
                WfcFeatureUtil.setWfcSetting(mContext,false);
                showDialog(11);
            } else {
                if (mState == 9 && mHandler.hasMessages(mEVENT_DISABLING_TIMER)) {
                        WfcLog.i("No handle during WFC Toggle Off");
                } else if (!WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                     WfcLog.i("No handle when WFC Toggle Off");
                } else {
                    notifyWifiCallStateChanged(13);
                    if (WfcUtil.checkVideotron(mContext) && (!WfcDBSetting.getBoolean(mContext, "WFC_FAIL_ERROR24", false, 4))) {
                            WfcDBSetting.putBoolean(mContext, "WFC_FAIL_ERROR24", true, 4);
                    }
                }
            }
        }
    }

    /**
     * Positive button: with WFC on, it turns WFC off; with WFC off, it sets location to high
     * accuracy and turns WFC on. Negative button: with WFC on, it sets location to high accuracy;
     * with WFC off, it writes off again. One operator group gets fixed OK and Cancel labels, while
     * the others take the positive label from bTurnOn. The dialog cannot be cancelled, so only a
     * button closes it.
     */
    private void showLocationServiceDialog(boolean bTurnOn) {
        WfcLog.d("");

        if (mLocationServiceDialog != null) {
            mLocationServiceDialog.dismiss();
            mLocationServiceDialog = null;
        }

        String strTitle;
        String strMsg;
        String strPosButton;
        String strNegButton;

        if(WfcUtil.checkRogersFido(mContext)) {
            strTitle = mResources.getString(R.string.wificalling_location_service_alert_title);
            strMsg = mResources.getString(R.string.wificalling_location_service_alert_msg);
            strPosButton= mResources.getString(android.R.string.ok);
            strNegButton = mResources.getString(android.R.string.cancel);
        } else {
            strTitle = mResources.getString(R.string.wificalling_location_service_alert_title_common);
            strMsg = mResources.getString(R.string.wificalling_location_service_alert_msg2_common);
            if (bTurnOn) {
                strPosButton = mResources.getString(R.string.wificalling_location_service_alert_pos_btn_common);
            } else {
                strPosButton = mResources.getString(R.string.wificalling_location_service_alert_neg_btn_common);
            }
            strNegButton = mResources.getString(android.R.string.cancel);
        }

        // 34210251: vendor dialog theme resource
        AlertDialog.Builder location_alertMsg = new AlertDialog.Builder(mContext, 34210251);
        location_alertMsg.setTitle(strTitle);
        location_alertMsg.setMessage(strMsg);
        location_alertMsg.setPositiveButton(strPosButton,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {

                if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                    WfcFeatureUtil.setWfcSetting(mContext, false);
                } else {
                    Settings.Secure.putInt(mContext.getContentResolver()
                        , Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);

                    WfcFeatureUtil.setWfcSetting(mContext, true);
                }
            }
        });

        location_alertMsg.setNegativeButton( strNegButton,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
                    Settings.Secure.putInt(mContext.getContentResolver()
                        , Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                } else {
                    WfcFeatureUtil.setWfcSetting(mContext, false);
                }
            }
        });

        AlertDialog lo_alert = location_alertMsg.create();
        lo_alert.setCancelable(false);
        lo_alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        lo_alert.show();

        mLocationServiceDialog = lo_alert;
    }

    /**
     * The positive button turns Wi-Fi off and mobile data on, then offers dialog 8 and, if
     * bTurnOn, enables WFC. The negative button sets WIFI_FIRST_CONNECTED, so dialog 8 will not
     * open later, and, if bTurnOn, keeps WFC off. The local mWifiManager here shadows the field.
     */
    private void showMobileDataServiceDialog(boolean bTurnOn) {
        WfcLog.d("");

        final TelephonyManager mTelephonyManager =
                (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        final WifiManager mWifiManager= (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (mMobileDataServiceDialog != null) {
            mMobileDataServiceDialog.dismiss();
            mMobileDataServiceDialog = null;
        }

        String strTitle;
        String strMsg;
        String strPosButton;
        String strNegButton;

        strTitle = mResources.getString(R.string.wfc_mobile_data_off_alert_title_common);
        strMsg = mResources.getString(R.string.wfc_mobile_data_off_alert_msg_common);
        strPosButton = mResources.getString(R.string.wificalling_location_service_alert_pos_btn_common);
        strNegButton = mResources.getString(android.R.string.cancel);

        AlertDialog.Builder ServiceAlert = new AlertDialog.Builder(mContext, 34210251);
        ServiceAlert.setTitle(strTitle);
        ServiceAlert.setMessage(strMsg);
        ServiceAlert.setPositiveButton(strPosButton,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                if (mWifiManager != null) {
                    if (mWifiManager.isWifiEnabled()) mWifiManager.setWifiEnabled(false);
                }
                if (mTelephonyManager != null) mTelephonyManager.setDataEnabled(true);

                showDialog(8);

                if (bTurnOn) {
                    WfcFeatureUtil.setWfcSetting(mContext,true);
                }
            }
        });

        ServiceAlert.setNegativeButton(strNegButton,
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WfcDBSetting.putBoolean(mContext, "WIFI_FIRST_CONNECTED", true);
                mMobileDataServiceDialog.dismiss();

                if (bTurnOn) {
                    WfcFeatureUtil.setWfcSetting(mContext,false);
                }
            }
        });

        AlertDialog lo_alert = ServiceAlert.create();
        lo_alert.setCancelable(false);
        lo_alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        lo_alert.show();

        mMobileDataServiceDialog = lo_alert;
    }

    /**
     * Shown for one operator group only. The remind checkbox writes WFC_READ_WFC_INFO on each
     * click. The positive button either writes WFC_SHOW_DIALOG as 5 or 3, which
     * mShowDialogObserver turns into the matching warning dialog, or switches WFC on when both
     * checks pass.
     */
    private void showWiFiCallingInfoDialog() {
        WfcLog.d("");

        if (!WfcUtil.checkVideotron(mContext)) {
            return;
        }

        if (mWfcInfoDialog != null) {
            mWfcInfoDialog.dismiss();
            mWfcInfoDialog = null;
        }

        // 34210220: vendor light theme resource
        ContextThemeWrapper ctw = new ContextThemeWrapper(mContext, 34210220);
        View dialogView = LayoutInflater.from(ctw).inflate(R.layout.dialog_wfc_info, null);

        final CheckBox remindCheck = (CheckBox) dialogView.findViewById(R.id.remind_me);
        remindCheck.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                if (remindCheck.isChecked()) {
                  WfcDBSetting.putBoolean(mContext, "WFC_READ_WFC_INFO", true
                      , 4);
                } else {
                    WfcDBSetting.putBoolean(mContext, "WFC_READ_WFC_INFO", false
                        , 4);
                }
              }
        });

        String strPosButton = mResources.getString(android.R.string.ok);
        String strNegButton = mResources.getString(android.R.string.cancel);

        AlertDialog.Builder ServiceAlert = new AlertDialog.Builder(mContext, 34210251);
        ServiceAlert.setView(dialogView);
        ServiceAlert.setPositiveButton(strPosButton,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (! WfcUtil.isVideotron(mContext)) {
                        WfcDBSetting.putInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 5, 4);
                    } else if (! WfcUtil.isWiFiNetworkavailable(mContext)) {
                        WfcDBSetting.putInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 3, 4);
                    } else {
                        WfcFeatureUtil.setWfcSetting(mContext, true);
                    }
                }
        });

        ServiceAlert.setNegativeButton(strNegButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mWfcInfoDialog.dismiss();
                    }
                });

        AlertDialog lo_alert = ServiceAlert.create();
        lo_alert.setCancelable(false);
        lo_alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        lo_alert.show();
        mWfcInfoDialog = lo_alert;
    }

    /**
     * Types 3, 4 and 5 pick their text by operator group. Any type or group that does not supply
     * all three strings returns without a dialog; for example, type 4 outside its group leaves
     * every string null. The single button only closes the dialog.
     */
    private void showWarningDialog(int type) {
        WfcLog.i("");
        String strMsg = null;
        String strTitle = null;
        String strPosButton = null;

        if (mWaringDialog != null) {
            mWaringDialog.dismiss();
            mWaringDialog = null;
        }

        switch (type) {
            case 3:
                if (WfcUtil.checkVideotron(mContext)) {
                    strTitle = mResources.getString(R.string.wificalling_No_WiFi_title);
                    strMsg = mResources.getString(R.string.wificalling_No_WiFi_msg);
                    strPosButton = mResources.getString(R.string.wificalling_waring_btn_close);
                } else if (WfcUtil.checkRogersFido(mContext)) {
                    String operator_numeric = WfcUtil.getOperatorNumeric();
                    strTitle = mResources.getString(R.string.wifi_disconnected_title);
                    if ("302720".equals(operator_numeric)) {
                        strMsg = mResources.getString(R.string.wifi_disconnected_msg_rgs);
                    } else {
                        strMsg = mResources.getString(R.string.wifi_disconnected_msg);
                    }
                    strPosButton = mResources.getString(android.R.string.ok);
                }
                break;
            case 4:
                if (WfcUtil.checkVideotron(mContext)) {
                    strTitle = mResources.getString(R.string.wificalling_No_cellular_title);
                    strMsg = mResources.getString(R.string.wificalling_No_cellular_msg);
                    strPosButton = mResources.getString(R.string.wificalling_waring_btn_close);
                }
                break;
            case 5:
                if (WfcUtil.checkVideotron(mContext)) {
                    strTitle = mResources.getString(R.string.wificalling_sim_invalid_title);
                    strMsg = mResources.getString(R.string.wificalling_sim_invalid_msg);
                    strPosButton = mResources.getString(R.string.wificalling_waring_btn_close);
                }
                break;
            default:
                break;
        }

        if (TextUtils.isEmpty(strTitle) || TextUtils.isEmpty(strMsg) || TextUtils.isEmpty(strPosButton)) {
            return;
        }

        AlertDialog.Builder alertExitMsg = new AlertDialog.Builder(mContext, 34210251);
                alertExitMsg.setMessage(strMsg)
                .setTitle(strTitle);

        alertExitMsg.setPositiveButton(strPosButton, null);

        AlertDialog alert = alertExitMsg.create();
        alert.setCancelable(false);
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
        mWaringDialog = alert;
    }

    /**
     * Compares the SIM line number with the saved SIM_MDN. With nothing saved, it stores the
     * current number and returns the inverse of putString's result. A saved value that differs
     * from the current one, including a null current number, counts as changed.
     */
    private boolean isSimMDNChanged(Context mContext) {
        TelephonyManager tm = (TelephonyManager)mContext
            .getSystemService(Context.TELEPHONY_SERVICE);
        String simMDN = tm.getLine1Number();
        String preMDN = WfcDBSetting.getString(mContext, "SIM_MDN", null);

        if (preMDN == null) {
            WfcLog.d("saved number is null");
            return !(WfcDBSetting.putString(mContext, "SIM_MDN", simMDN));
        } else if (!preMDN.equals(simMDN)) {
            WfcLog.d("SIM card is changed.");
            return true;
        }

        return false;
    }

    /**
     * Restores carrier defaults after a SIM or operator change. It saves the current number as the
     * new SIM_MDN, sets the mode from carrier_default_wfc_ims_mode_int, and switches WFC off if it
     * is on.
     */
    private void resetVoWiFiSettings(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }

        String simMDN = tm.getLine1Number();
        WfcDBSetting.putString(context, "SIM_MDN", simMDN);

        int carrierConfigWfcMode = WfcCarrierConfigUtil.getIntCarrierConfig(mContext
            , "carrier_default_wfc_ims_mode_int");

        WfcFeatureUtil.setWfcMode(mContext, carrierConfigWfcMode);
        WfcLog.d("WfcMode = " + carrierConfigWfcMode);

        if (WfcFeatureUtil.isWfcEnabledByUser(context)) {
            WfcLog.d("Turn off WFC swtich");
            WfcFeatureUtil.setWfcSetting(context, false);
        }
    }

    /**
     * Copies each name/value row of the old provider into WfcDBSetting. WFC_STATUS and
     * WFC_STATUS_STRING are renamed to WFC_SETTINGS_STATUS and WFC_SETTINGS_SUMMARY, and other
     * rows keep their names. Each copied row is then deleted from the old provider. A null cursor
     * or an SQLiteException means there is nothing to migrate.
     */
    private void MigrateCommonWFCDBIfNeed() {
        WfcLog.d("");
        Cursor curWFCOldDB = null;
        Uri content_uri = Uri.parse("content://ipprovider/ipphonesettings");
        ContentResolver cr = mContext.getContentResolver();
        int needMigrate = 0;

        try {
            curWFCOldDB = cr.query(content_uri, new String[] { "name", "value" },  null, null, null);
            if (curWFCOldDB != null) {
                needMigrate = 1;
            }
        } catch (SQLiteException e) {
            WfcLog.d(e.toString());
        } finally {
            if (needMigrate != 0) {
                WfcLog.d("need migrate common WFC");
                for (int row = 0; row < curWFCOldDB.getCount(); row++) {
                    curWFCOldDB.moveToPosition(row);
                    if (curWFCOldDB.getString(0).equals("WFC_STATUS")) {
                        WfcDBSetting.putString(mContext, "WFC_SETTINGS_STATUS", curWFCOldDB.getString(1), 1);
                    } else if (curWFCOldDB.getString(0).equals("WFC_STATUS_STRING")) {
                        WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY", curWFCOldDB.getString(1), 1);
                    } else {
                        WfcDBSetting.putString(mContext, curWFCOldDB.getString(0), curWFCOldDB.getString(1), 4);
                    }
                    cr.delete(content_uri, "name = ?", new String[]{ curWFCOldDB.getString(0) });
                }
                curWFCOldDB.close();
            } else {
                WfcLog.d("No need migrate common WFC : no DB or no data");
            }
        }
    }

    /**
     * Scans every installed application, read with flags 0, for an exact package-name match.
     */
    private boolean isPackageExisted(String oldWFCPackage) {
        final PackageManager mPackageManager = mContext.getPackageManager();
        final List<ApplicationInfo> packages = mPackageManager.getInstalledApplications(0);

        for (ApplicationInfo packageInfo : packages) {
            if (packageInfo.packageName.equals(oldWFCPackage)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Order matters here. The policy map must load before initValues classifies connectivity, and
     * the system services must be fetched before initValues uses them.
     * processProfileChange(mProfile, mProfile) then runs the first registration check. mReceiver
     * is registered only when WFC is on. The observers, the SIM, locale and resolution receivers
     * and the handover listener stay registered until cleanAll.
     */
    public IPPolicy(Context context) {
        mContext = context;
        mResources = context.getResources();
        mResolver = mContext.getContentResolver();

        readImsPolicyFromXml();

        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        if (isPackageExisted("com.lge.ipprovider")) {
            MigrateCommonWFCDBIfNeed();
        }

        initValues(context);
        processProfileChange(mProfile, mProfile);

        if(WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
            WfcLog.d("initial broadcast init");
            registerConnectivityReceiver(context);
        } else {
            WfcLog.d("non broadcast init");
            notifyWifiCallStateChanged(1);
        }

        Uri preferredUri = Settings.Global.getUriFor(WfcFeatureUtil.getKeyForWfcMode(0));
        mContext.getContentResolver().registerContentObserver(preferredUri, false, mObserver_preferred);

        Uri onoffUri = Settings.Global.getUriFor(WfcFeatureUtil.getKeyForWfcEnabled(0));
        mContext.getContentResolver().registerContentObserver(onoffUri, false, mObserver);

        // monitor of SIM state changed.
        WfcLog.d("register mSimCheckReceiver");
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(TelephonyIntents.ACTION_SIM_STATE_CHANGED);
        intentfilter.addAction(CarrierConfigManager.ACTION_CARRIER_CONFIG_CHANGED);
        mContext.registerReceiver(mSimCheckReceiver, intentfilter);

        mContext.registerReceiver(mLocaleChangeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        mContext.registerReceiver(mResolutionChangedReceiver,
            new IntentFilter(mACTION_RESOLUTION_SWITCH_MODE_CHANGED));

        mResolver.registerContentObserver(LOCATION_PROVIDERS_ALLOWED_URI, true
            , mOnGPSChangeObserver, UserHandle.myUserId());

        mContext.getContentResolver().registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_CANADA
            , "WFC_SHOW_DIALOG"), false, mShowDialogObserver);

        // 268435456: listen for handover info changes
        ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).listen(mHandoverStateListener, 268435456);

        // USER_SETUP_COMPLETE defaults to 1, so a missing setting counts as complete. If setup is
        // done and the first-Wi-Fi prompt has not been shown, mOOBEReceiver waits for Wi-Fi. If
        // setup is still running, a one-shot observer waits for completion. Then, except for one
        // operator group, PackageStatusReceiver waits for the wizard component to be disabled.
        if(Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.USER_SETUP_COMPLETE, 1) == 1) {
            if(!WfcDBSetting.getBoolean(mContext, "WIFI_FIRST_CONNECTED", false)) {
                WfcLog.d("Register BR for OOBE wifi dialog after setup wizard process done");
                mContext.registerReceiver(mOOBEReceiver,
                        new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
            }
        } else if (!(WfcDBSetting.getBoolean(mContext, "WIFI_FIRST_CONNECTED", false))) {
            mSetupWizardObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    if (mContext != null &&
                            Settings.Secure.getInt(mContext.getContentResolver(),
                            Settings.Secure.USER_SETUP_COMPLETE, 1) == 1) {
                        WfcLog.d("onChange USER_SETUP");
                        mContext.getContentResolver().unregisterContentObserver(mSetupWizardObserver);
                        if(!WfcUtil.checkFreedom(mContext)) {
                            PackageStatusReceiver();
                        }
                    }
                }
            };

            WfcLog.d("Register ContentObserver for Setup Wizard");
            mContext.getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.USER_SETUP_COMPLETE),
                    false, mSetupWizardObserver);
        }
    }

    /**
     * Parses the ims_policy XML into mImsMap. A NetworkType text opens a group keyed by that text,
     * and MobileNetwork and IMSRegistration texts are appended to it. The next NetworkType or a
     * Service element stores the finished group. Service texts then accumulate, and whatever
     * remains at the end is stored under the key Service. Example: NetworkType A, MobileNetwork X,
     * IMSRegistration ON gives A mapped to {X, ON}. A missing resource returns early; parse errors
     * are rethrown as RuntimeException.
     */
    private void readImsPolicyFromXml() {

       XmlResourceParser parser = null;
       try {
          parser =  mContext.getResources().getXml(R.xml.ims_policy);
       }
       catch (Exception e) {
          WfcLog.e(e.toString());
          return;
       }

       final ArrayList<String> array = new ArrayList<String> ();
       String name = null;
       String element;

       try { // read file
          XmlUtils.beginDocument(parser, TAG_POLICY);

          while (true) {
             XmlUtils.nextElement(parser);

             element = parser.getName();
             // XmlUtils.nextElement leaves a null name at the end of the document, which ends the
             // loop.
             if (element == null) {
                break;
             }

             if (TAG_NWTYPE.equals(element)) {
                if (name != null && array.size() != 0) {
                   mImsMap.put(name, array.toArray(new String[array.size()]));
                   name = null;
                   array.clear();
                }

                if (parser.next() == XmlPullParser.TEXT) {
                   name = parser.getText();
                }

             } else if (TAG_MOBILE.equals(element) || TAG_IMSREG.equals(element)) {

                if (parser.next() == XmlPullParser.TEXT) {
                   array.add(parser.getText());
                }

             } else if (TAG_SERVICE.equals(element)) {
                if (name != null && array.size() != 0) {
                    mImsMap.put(name,array.toArray(new String[array.size()]));
                    name = null;
                    array.clear();
                 }
                 if(parser.next() == XmlPullParser.TEXT) {

                    array.add(parser.getText());
                 }
             }
          }

          mImsMap.put(TAG_SERVICE, array.toArray(new String[array.size()]));

       } catch (XmlPullParserException e) {
          throw new RuntimeException(e);
       } catch (IOException e) {
          throw new RuntimeException(e);
       } finally {
          parser.close();
       }
    }

    /**
     * Maintains one sticky WFC_REGISTRATION intent, removing the previous sticky copy before its
     * extras change. A registered status is published only for type 1, so a registered type 2
     * leaves no sticky copy. An unregistered status is always published.
     */
    private void sendRegBroadcast(boolean registered, int type) {

        if (intentForReg == null) {
            intentForReg = new Intent("com.lge.wfc.action.WFC_REGISTRATION");
            WfcLog.d("new intentForReg");
        } else {
            mContext.removeStickyBroadcast(intentForReg);
            WfcLog.d("removeStickyBroadcast intentForReg");
        }

        WfcLog.d("sendRegBroadcast. " + registered + ", " + type);
        intentForReg.putExtra("IMS_REG_STATUS", registered);
        intentForReg.putExtra("IMS_REG_TYPE", type);
        if(registered) {
            if(type == 1) mContext.sendStickyBroadcast(intentForReg);
        } else {
            mContext.sendStickyBroadcast(intentForReg);
        }
    }

    /**
     * The last radio direction requested through changeRadio; DEFAULT means no request is
     * recorded.
     */
    enum RadioRequest {
        DEFAULT,
        ON,
        OFF
    }

    /**
     * Retry policy after a failure. The switch in notifyIPServiceRegistration acts on KEEP_RETRY,
     * LIMIT_RETRY and STOP_RETRY.
     */
    enum ServerNotify {
        NONE,
        KEEP_RETRY,
        STOP_RETRY,
        LIMIT_RETRY,
        NOT_CONTAINED,
        KEEP_ONLINE
    }

    /**
     * Mobile fit from parseMobileConnectivity: CONNECTED_IN when the policy allows IMS on the
     * current type, CONNECTED_OUT when it does not, and OTHERS when the type is not in the policy.
     */
    enum MobileIMS {
        NO_MOBILE,
        DISCONNECTED,
        CONNECTED_IN,
        CONNECTED_OUT,
        OTHERS
    }

    /**
     * Wi-Fi fit from parseWifiConnectivity and calculateRssi. CONNECTED covers RSSI above the
     * rove-out bound and at or below the rove-in bound.
     */
    enum WifiIMS {
        DISCONNECTED,
        CONNECTED_ROVE_IN,
        CONNECTED_ROVE_OUT,
        CONNECTED,
        OTHERS
    }

    /**
     * The last broadcast registration pair. Type 99 matches no real path, so the first
     * notifyRegisteredStateChanged call always broadcasts.
     */
    private boolean mPrevRegStatus = false;
    private int mPrevRegType = 99;
    private boolean mPrevLowSignalStatus = false;

    /**
     * Suppresses a repeat of the same status and type, so the sticky broadcast is rebuilt only on
     * a real change.
     */
    void notifyRegisteredStateChanged(boolean registered, int type) {
        if (DBG) WfcLog.d("notifyRegisteredStateChanged. register: "
                + registered + ", type: " + type);

        if (mPrevRegStatus == registered && mPrevRegType == type) {
            return;
        }

        mPrevRegStatus = registered;
        mPrevRegType = type;
        if (DBG) WfcLog.d("notifyRegisteredStateChanged. Register: " + registered + ", Type: " + type);

        sendRegBroadcast(registered, type);
    }

    /**
     * Maps the state to a stored status code: 1 gives 0, 2 gives 3, 9 gives 2, and every other
     * state gives 1. It writes the code and the summary only when either differs from what is
     * stored, and sends no intent itself. Example: going from 6 to 7 stores code 1 both times, but
     * the summary changes, so the write happens.
     */
    private void sendStatusBroadcast(int state, String summary) {

        int mPrevWFCStatus = 0;
        int mCurrentWFCStatus = 0;
        String mPrevWFCStatusString = "";

        mPrevWFCStatus = WfcDBSetting.getInt(mContext, "WFC_SETTINGS_STATUS", 0, 1);
        mPrevWFCStatusString = WfcDBSetting.getString(mContext, "WFC_SETTINGS_SUMMARY", "", 1);

        switch (state) {
            case 1:
                mCurrentWFCStatus = 0;
                break;
            case 2:
                mCurrentWFCStatus = 3;
                break;
            case 9:
                mCurrentWFCStatus = 2;
                break;
            default:
                mCurrentWFCStatus = 1;
                break;
        }

        WfcLog.i("sendStatusBroadcast : " + state);
        WfcLog.d("sendStatusBroadcast : " + mPrevWFCStatus + " ->" +  mCurrentWFCStatus);
        WfcLog.d("sendStatusBroadcast : " + mPrevWFCStatusString + " ->" + summary);

        if (mPrevWFCStatus == mCurrentWFCStatus && mPrevWFCStatusString.equals(summary)) {
            WfcLog.i("return same statue/summary"); //do not change
            return;
        }
        WfcDBSetting.putInt(mContext,"WFC_SETTINGS_STATUS", mCurrentWFCStatus,1);
        WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY", summary,1);
    }

    /**
     * The single entry point for status changes. While retries are stopped or blocked, any state
     * other than 1 and 9 becomes 10. Any state other than 2 cancels the enabling timer. A change
     * into 2 arms the 120 s enabling timer, and a change into 9 arms the 3 s disabling timer. The
     * state must lie in 0 to 13, the range of mWFCStatusStr.
     */
    void notifyWifiCallStateChanged(int state) {

        if((mServerNotify == ServerNotify.STOP_RETRY || mBlockReg.get() == true)
                && state != 1 && state != 9) {
            state = 10;
        }

        if (state != 2 && mHandler.hasMessages(mEVENT_ENABLING_TIMER)) {
            WfcLog.d("mEVENT_ENABLING_TIMER was removed");
            mHandler.removeMessages(mEVENT_ENABLING_TIMER);
        }

        // Timers are armed only on a change, so repeating state 2 does not restart the 120 s wait.
        if (mState != state) {
            switch(state) {
                case 2:
                    WfcLog.d("triggering mEVENT_ENABLING_TIMER when WFC state is change to Enabling");
                    if (mHandler.hasMessages(mEVENT_ENABLING_TIMER)) {
                        mHandler.removeMessages(mEVENT_ENABLING_TIMER);
                    }

                    // Enabling during a call is reported as state 0, and no timer is armed.
                    if (mIsIncall || TelephonyManager.getDefault().getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                        WfcLog.d("we should not doIPServiceRegistration during call");
                        state = 0;
                    } else {
                        mHandler.sendMessageDelayed(Message.obtain(mHandler, mEVENT_ENABLING_TIMER), ENABLING_TIMER);
                    }
                    break;
                case 9:
                    WfcLog.d("triggering mEVENT_DISABLING_TIMER when WFC state is change to Disabling");
                    if (mHandler.hasMessages(mEVENT_DISABLING_TIMER)) {
                        mHandler.removeMessages(mEVENT_DISABLING_TIMER);
                    }

                    mHandler.sendMessageDelayed(Message.obtain(mHandler, mEVENT_DISABLING_TIMER), DISABLING_TIMER);
                    break;
                default:
                    break;
            }
        }

        mState = state;
        // States 0, 3, 4, 8 and 10 map to empty summaries.
        mWifiCallStateStatus = mWFCStatusStr[mState];
        WfcLog.d("notifyWifiCallStateChanged. " + state + ", string: " + mWifiCallStateStatus);

        sendStatusBroadcast(state,mWifiCallStateStatus);
    }

    private void sendLowSignalBroadcast(boolean low) {
        if (intentForLowSignal != null) {
            if (mPrevLowSignalStatus == low) return;
            mContext.removeStickyBroadcast(intentForLowSignal);
        }

        mPrevLowSignalStatus = low;
        intentForLowSignal = new Intent("IMS_LOWSIGNAL");
        intentForLowSignal.putExtra("IMS_LOWSIGNAL_STATUS",low);
        mContext.sendStickyBroadcast(intentForLowSignal);
    }

    /**
     * Derives Wi-Fi connectivity for an RSSI update. Connected means supplicant COMPLETED with
     * network CONNECTED, or, if Wi-Fi was not already disconnected, both still in a connecting
     * state. Only a changed RSSI leads to Wi-Fi being processed again.
     */
    public void notifyRssiChange(int rssi) {
        SupplicantState suppState = mWifiManager.getConnectionInfo().getSupplicantState();
        NetworkInfo.DetailedState netState = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getDetailedState();

        boolean connected = (suppState == SupplicantState.COMPLETED && netState == NetworkInfo.DetailedState.CONNECTED) ? true : false;

        WfcLog.d("notifyRssiChange. suppState="+suppState+", netState="+netState+", mWifiFit="+mWifiFit);
        if (!connected && mWifiFit != WifiIMS.DISCONNECTED) {
            if (isConnecting(netState) && isConnecting(suppState)) {
                connected = true;
            }
        }

        WfcLog.d("notifyRssiChange. connected: " + connected + ", original: " + mRssi + ", new: " + rssi);

        if (mRssi != rssi) {
            mRssi = rssi;
            processConnectivity(connected, ConnectivityManager.TYPE_WIFI);
        }
    }

    /**
     * One sub-operator gets its own string set; every other one shares the common set.
     */
    private String[] getWFCStatusStr() {
        WfcLog.d("getWFCStatusStr : "+WfcFeatureUtil.getSubOperator(mContext));
        if ("RGS".equalsIgnoreCase(WfcFeatureUtil.getSubOperator(mContext))) {
            return getWFCStatusStrForRGS();
        } else {
            return getWFCStatusStrCommon();
        }
    }

    /**
     * Each filled slot is the summary for that state index; slots 0, 3, 4, 8 and 10 stay empty.
     */
    private String[] getWFCStatusStrForRGS() {
        String[] strArr = new String[14];

        for (int i = 0; i < 14; i++) {
            switch (i) {
                case 1:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_disabled);
                    break;
                case 2:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_enabling);
                    break;
                case 5:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_mobile_nw_preferred);
                    break;
                case 6:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_enabled);
                    break;
                case 7:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_no_wifi);
                    break;
                case 9:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_disabling);
                    break;
                case 11:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_invalid_sim);
                    break;
                case 12:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_wifi_off);
                    break;
                case 13:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_err24);
                    break;
                default:
                    strArr[i] = "";
                    break;
            }
        }

        return strArr;
    }

    /**
     * Same index layout as the sub-operator set, built from the common resources.
     */
    private String[] getWFCStatusStrCommon() {
        String[] strArr = new String[14];

        for (int i = 0; i < 14; i++) {
            switch (i) {
                case 1:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_disabled_common);
                    break;

                case 2:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_enabling_common);
                    break;

                case 5:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_mobile_nw_preferred_common);
                    break;

                case 6:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_enabled_common);
                    break;

                case 7:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_no_wifi_common);
                    break;

                case 9:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_disabling_common);
                    break;

                case 11:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_invalid_sim_common);
                    break;

                case 12:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_wifi_off_common);
                    break;

                case 13:
                    strArr[i] = mResources.getString(R.string.wifi_calling_status_err24_common);
                    break;

                default:
                    strArr[i] = "";
                    break;
            }
        }

        return strArr;
    }

    /**
     * Association and handshake states and COMPLETED count as connecting, so a supplicant in a
     * handshake keeps an established Wi-Fi fit.
     */
    private boolean isConnecting(SupplicantState state){

        if(state == SupplicantState.AUTHENTICATING ||
                state == SupplicantState.ASSOCIATING ||
                state == SupplicantState.ASSOCIATED ||
                state == SupplicantState.FOUR_WAY_HANDSHAKE ||
                state == SupplicantState.GROUP_HANDSHAKE ||
                state == SupplicantState.COMPLETED) {
            return true;
        }

        return false;
    }

    /**
     * CONNECTED, the earlier connection stages, and the poor-link and captive-portal checks all
     * count as connecting.
     */
    private boolean isConnecting(NetworkInfo.DetailedState state) {
        if (state == NetworkInfo.DetailedState.CONNECTING ||
                state == NetworkInfo.DetailedState.AUTHENTICATING ||
                state == NetworkInfo.DetailedState.OBTAINING_IPADDR ||
                state == NetworkInfo.DetailedState.CONNECTED ||
                state == NetworkInfo.DetailedState.VERIFYING_POOR_LINK ||
                state == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
            return true;
        }
        return false;
    }
}
