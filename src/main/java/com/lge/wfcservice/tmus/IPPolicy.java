package com.lge.wfcservice.tmus;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.AvailableRatInfo;
import android.telephony.HandoverInfo;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.ims.ImsStateProvider;
import com.android.internal.telephony.ILGImsIsim;
import com.android.internal.telephony.ILGImsPhoneProxy;
import com.android.internal.telephony.ITelephony;
import com.android.internal.telephony.dataconnection.DcFailCause;
import com.android.internal.util.XmlUtils;
import com.lge.os.PropertyUtils;
import com.lge.wfcservice.R;
import com.lge.wfcsupport.IPDraBroadcaster;
import com.lge.wfcsupport.IPDraSettings;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class IPPolicy {
    private Context mContext = null;
    private Notification mNotification = null;
    private int mCurrentWfcIcon = 0;
    private final int IMS_NOTIFICATION_ID = 34472131;
    private final int WIFI_NOTIFICATION_ID = 17303464;
    /**
     * Network type name (as returned by getNetworkTypeName, plus "WIFI" and "Service") mapped to
     * the String[] of texts read from the ims_policy XML; parseMobileConnectivity and
     * parseWifiConnectivity test element 1 for "ON".
     */
    private HashMap<String, Object> mImsMap = new HashMap<>();
    /**
     * Error code mapped to message text from the chosen error-code XML; a code whose element had
     * no text maps to null, which string concatenation later renders as "null" in the built
     * messages.
     */
    private HashMap<String, String> mImsECMap = new HashMap<>();
    private PendingIntent mPendingIntent = null;
    /**
     * Failures counted while mServerNotify is LIMIT_RETRY; once the count exceeds mRetryLimit,
     * notifyIPServiceRegistration switches the policy to STOP_RETRY.
     */
    private int mRetryCount = 0;
    /**
     * Count of ePDG error reason 4; while unregistered the second occurrence reports ER081. Reset
     * on ePDG registration, in dismissNotification and in initValues.
     */
    private int mEPDGerrorCount = 0;
    /**
     * Number of ISIM rereads issued by reReadISimRecords; any non-zero value makes
     * doIPServiceRegistration return early until the check alarm finds an IMPU or the stop alarm
     * resets it.
     */
    private int mReadImpuCount = 0;
    private int mReadImpuLimit = 0;
    private boolean mReadImuLimitReached = false;
    /**
     * Alarm intents for the IMPU check and for ending the check cycle; a null mReadImpuIntent
     * means no check is pending, so reReadISimRecords may issue another reread.
     */
    private PendingIntent mReadImpuIntent = null, mStopImpuIntent = null;
    private ToneGenerator mToneGenerator = null;
    /**
     * Last RSSI handed to notifyRssiChange; connectivity is re-evaluated only when a new value
     * differs from it.
     */
    private int mRssi = 0;
    /**
     * mConObject serializes processConnectivity so both fitness fields are read and replaced
     * together; mRegObject serializes processRegCheck.
     */
    private Object mConObject = new Object();
    private Object mRegObject = new Object();
    /**
     * Registration type in use: 0 none, 1 over ePDG (set when the IMS broadcast reports REGISTERED
     * with rat EPDG), 2 over the mobile network.
     */
    private int mRtype = 0;
    /**
     * One-shot reasons for a dialog after a drop; notifyIPServiceRegistration or
     * dismissNotification shows dialog 6, 7, 9 or 10 for them and clears the flags.
     */
    private boolean mLostSignal = false;
    private boolean mLostPackets = false;
    private boolean mHandoverFailure = false;
    private boolean mNoVoLTEToHandover = false;
    /**
     * Retry policy from the last failure: STOP_RETRY makes notifyWifiCallStateChanged publish
     * state 10 for every state except 1 and 9 and makes doIPServiceRegistration return;
     * LIMIT_RETRY counts failures against mRetryLimit.
     */
    private ServerNotify mServerNotify = ServerNotify.NONE;
    private boolean mIsMetroPCS = false;
    private boolean mIsRegisteredForIntents = false;
    private boolean mIsRegisteredForSimStateChange = false;
    /**
     * Result of isTmusWfcSupported, refreshed on SIM LOADED, on the VoLTE change broadcast and
     * when WFC is switched on; updateWifiNotification raises the low-signal broadcast only while
     * it is true.
     */
    private boolean mIsWfcEnabledByPlatform = false;
    /**
     * Text shown for state 10; when null, notifyWifiCallStateChanged uses mErrorDefault instead.
     */
    private String mErrorStackReturn = null;
    /**
     * Built in initValues as "Error: <code> <text>" from the default_error_code resource and
     * mImsECMap; getErrorCodeString also returns it for codes missing from the map.
     */
    private String mErrorDefault = null;
    private String mWifiCallStateStatus = null;

    /**
     * Set by stopRetrying for a blocking code; like STOP_RETRY it turns published states into 10
     * and makes doIPServiceRegistration return. Cleared by initValues, dismissNotification and a
     * successful ePDG registration.
     */
    private final AtomicReference<Boolean> mBlockReg = new AtomicReference<Boolean>();
    /**
     * True while WFC is being torn down (switched off, or terminate); processRegCheck then does
     * nothing and destroyService acts only while it is set. initValues clears it when WFC is
     * switched on again.
     */
    private final AtomicReference<Boolean> mDestroy = new AtomicReference<Boolean>();
    /**
     * Kept so the previous sticky broadcast can be removed before a new one is sent, and again in
     * destroyService.
     */
    private Intent mIntentForReg = null;
    private Intent mIntentForLowSignal = null;
    private boolean isCellLocationUpdated = false;
    private boolean pendingCellRegCheck = false;
    /**
     * Daemon timer that periodically calls updateWifiNotification; it exists only while activity
     * checking is on and the screen was on when it started.
     */
    private Timer mTaskStateTimer = null;
    /**
     * mIsWifiNotificationCanceled records that a false low-signal broadcast was already sent, so
     * updateWifiNotification does not repeat it.
     */
    private boolean mIsWifiNotificationCanceled = false, mIsScreenOn = false;
    /**
     * Error code rendered for state 3 through getErrorCodeString; initValues and the disabling
     * timer reset it to "Unknown".
     */
    private String mErrorCode = "Unknown";
    private String mContent = null;
    /**
     * Status strings indexed by mState; reloaded when the locale changes.
     */
    private String[] mWifiStatus = null;

    private Resources mResources;
    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private AlarmManager mAlarmManager;
    private ActivityManager mActivityManager;

    private static final String INTENT_ACTION_LOCKSCREEN_CREATE =
            "com.lge.lockscreen.intent.action.LOCKSCREEN_CREATE";

    /**
     * Action of the IMS registration broadcast; mReceiver compares its rat, state and reason
     * extras with the constants below.
     */
    private final String INTENT_IMSREGISTRATION_ACTION = "com.lge.ims.action.REGISTRATION_STATE";

    private final String IDLE = "IDLE";
    private final String REGISTERING = "REGISTERING";
    private final String REG_FAILED = "REG_FAILED";
    private final String REGISTERED = "REGISTERED";
    private final String REFRESHING = "REFRESHING";
    private final String REFRESH_FAILED = "REFRESH_FAILED";
    private final String DEREGISTERING = "DEREGISTERING";
    /**
     * Values of the rat extra; EPDG gets the Wi-Fi registration handling, any other value takes
     * the mobile-network branch of mReceiver.
     */
    private final String RAT_EPDG = "EPDG";
    private final String RAT_MOBILE = "MOBILE";
    private final String RAT_NONE = "NONE";
    private final String IMS_RAT_WIFI = "wifi";
    private final String IMS_RAT_LTE = "lte";

    private static final String SUBSCRIBE_FORBIDDEN_TERMINATE = "SUBSCRIBE_FORBIDDEN_TERMINATE";

    /**
     * Reason values of the registration broadcast: TRANSACTION_TIMEOUT, ESP_IPSEC_FAILED and
     * ALL_OTHER_FAILURES become REG99, while SUBSCRIBE_FORBIDDEN and NOTIFY_TERMINATED go to
     * handleMissingE911AddressError.
     */
    private final String ESP_IPSEC_FAILED = "ESP_IPSEC_FAILED";
    private final String TRANSACTION_TIMEOUT = "TRANSACTION_TIMEOUT";
    private final String NOTIFY_TERMINATED = "NOTIFY_TERMINATED";
    private final String SUBSCRIBE_FORBIDDEN = "SUBSCRIBE_FORBIDDEN";
    private final String ALL_OTHER_FAILURES = "ALL_OTHER_FAILURES";
    private final String INTENT_IMS_NOT_READY = "com.lge.ims.action.REGISTRATION_NOT_READY";

    /**
     * Reason extras of the not-ready broadcast: the two IP failures report REG99, the user-info
     * and GBA ones publish state 11.
     */
    private final String GET_PCSCF_IP_FAILED = "GET_PCSCF_IP_FAILED";
    private final String GET_LOCAL_IP_FAILED = "GET_LOCAL_IP_FAILED";
    private final String NO_USER_INFO = "NO_USER_INFO";
    private final String GBA_NOT_SUPPORTED = "GBA_NOT_SUPPORTED";
    private String mCHANNEL_ID_WFC = null;
    private ILGImsPhoneProxy mIMSPhone = null;
    private int mOutOfCoverageCounter = 0;

    private boolean mIsDraEnabled = false;

    /**
     * Element names read by readImsPolicyFromXml and readImsErrorCodeFromXml.
     */
    private static final String TAG_POLICY = "IMSRegistrationPolicy";
    private static final String TAG_NWTYPE = "NetworkType";
    private static final String TAG_MOBILE = "MobileNetwork";
    private static final String TAG_SERVICE = "Service";
    private static final String TAG_IMSREG = "IMSRegistration";
    private static final String TAG_IMSEC = "IMSErrorCode";
    private static final String TAG_ERROR = "error";

    private static final String TAG_PROBLEMATIC_ICON = "EmergencyMessage";

    /**
     * WFC mode from settings. In processRegCheck profile 0 uses only Wi-Fi and turns the cellular
     * radio off, 1 uses the mobile network while it is in service, 2 tries Wi-Fi first and then a
     * mobile network marked ON in ims_policy.
     */
    private int mProfile;
    private int mThreshold;
    /**
     * Rove-in RSSI threshold in dBm from resources; calculateWifiRssi treats a stronger signal as
     * CONNECTED_ROVE_IN.
     */
    private int mRovein;
    private int mRoveout;
    /**
     * Current WFC state, an index into mWifiStatus; 6 is the registered state that processRegCheck
     * and the enabling timer test for.
     */
    private int mState;
    /**
     * Number of LIMIT_RETRY failures allowed before the policy becomes STOP_RETRY, from resources.
     */
    private int mRetryLimit;
    /**
     * Slot index passed unchanged to getIsimInterface; nothing here changes it from -1.
     */
    private int mSlotId = -1;

    /**
     * Message codes handled by mHandler.
     */
    private static final int EVENT_IPSERVICE_REGISTERED_STATUS = 41;
    protected static final int EVENT_NOTIFY_ERROR_STATUS = 101;
    protected static final int EVENT_NOTIFY_BLOCK_STATUS = 102;
    protected static final int EVENT_NOTIFY_LOST_ALERT = 105;
    private static final int IMS_OUT_OF_COVERAGE_TIMER = 8;
    private static final int EVENT_DELAYED_RADIO_OFF = 47;
    private static final int EVENT_RADIO_STATUS_CHANGED = 50;
    private static final int EVENT_ENABLING_TIMER = 51;
    private final int mEVENT_DISABLING_TIMER = 52;
    private final int mEVENT_WFC_DRA_INITIAL_STATUS = 60;
    /**
     * Timers in milliseconds: 120000 is two minutes for registration to complete after state 2,
     * 5000 is five seconds before teardown after state 9, 1800000 is thirty minutes before the
     * out-of-coverage alert counter resets.
     */
    private static final int ENABLING_TIMER = 120000;
    private static final int DISABLING_TIMER = 5000;
    private static final int OUT_OF_COVERAGE_TIMER = 1800000;
    /**
     * Handover state in HandoverInfo that onHandoverInfoChanged turns into an error event.
     */
    private static final int HANDOVER_FAILURE = 2;
    /**
     * ePDG failure causes as base plus offset, for example ePDG_FAIL_BAD_LOSSINWIFI is 10000 + 4 =
     * 10004; onNotifyErrorStatus matches them against the reason code.
     */
    private static final int ePDG_FAIL_CAUSE_BASE                                       = 10000;
    private static final int ePDG_FAIL_BAD_LOSSINWIFI                                   = ePDG_FAIL_CAUSE_BASE + 4;
    private static final int ePDG_FAIL_RTP_TIMEOUT                                      = ePDG_FAIL_CAUSE_BASE + 8;
    private static final int ePDG_FAIL_HANDOVER_FAIL                                    = ePDG_FAIL_CAUSE_BASE + 5;
    private static final int ePDG_FAIL_NETWORK_LOST                                     = ePDG_FAIL_CAUSE_BASE + 10;

    /**
     * IPSec failure causes from base 11000, so ePDG_IPSEC_PDN_CONN_REJ is 11001 and
     * ePDG_IPSEC_DNS_RESOLUTION_FAILURE is 11018.
     */
    private static final int ePDG_IPSEC_FAIL_CAUSE_BASE                                 = 11000;
    private static final int ePDG_IPSEC_PDN_CONN_REJ                                    = ePDG_IPSEC_FAIL_CAUSE_BASE + 1;
    private static final int ePDG_IPSEC_PDN_CONN_REJ_WITH_IP_ADDR_INFO                  = ePDG_IPSEC_FAIL_CAUSE_BASE + 2;
    private static final int ePDG_IPSEC_MAX_CONN_REACHED                                = ePDG_IPSEC_FAIL_CAUSE_BASE + 3;
    private static final int ePDG_IPSEC_IKEV2_CONFIG_FAILURE                            = ePDG_IPSEC_FAIL_CAUSE_BASE + 4;
    private static final int ePDG_IPSEC_IKEV2_AUTH_FAILURE                              = ePDG_IPSEC_FAIL_CAUSE_BASE + 5;
    private static final int ePDG_IPSEC_IKEV2_MSG_TIMEOUT                               = ePDG_IPSEC_FAIL_CAUSE_BASE + 6;
    private static final int ePDG_IPSEC_DNS_RESOLUTION_CONFIG_FAILURE                   = ePDG_IPSEC_FAIL_CAUSE_BASE + 12;
    private static final int ePDG_IPSEC_DNS_RESOLUTION_NAME_FAILURE                     = ePDG_IPSEC_FAIL_CAUSE_BASE + 13;
    private static final int ePDG_IPSEC_DNS_RESOLUTION_TIMEOUT                          = ePDG_IPSEC_FAIL_CAUSE_BASE + 14;
    private static final int ePDG_IPSEC_DNS_RESOLUTION_FAILURE                          = ePDG_IPSEC_FAIL_CAUSE_BASE + 18;

    /**
     * Actions of the broadcasts that the IMPU alarms deliver back to mReceiver.
     */
    private static final String INTENT_CHECK_IMPU_ALARM = "ims_check_impu_alarm";
    private static final String INTENT_STOP_CHECK_IMPU_ALARM = "ims_stop_check_impu_alarm";

    /**
     * Call flags: mIsWiFicall marks a call carried over Wi-Fi, mIsEmergencyDialing an outgoing
     * emergency number, mIsIncall any non-idle call state; the phone state listener clears them
     * when the call goes idle.
     */
    private boolean mIsWiFicall = false;
    private boolean mIsEmergencyDialing = false;
    private boolean makeMOCall = false;
    private boolean mIsIncall = false;

    private SignalStrength mSignalStrength;
    /**
     * SIM state derived by processSimState from the "ss" extra of SIM_STATE_CHANGED.
     */
    enum SimState {
        SIM_ABSENT,
        SIM_NOTREADY,
        SIM_READY,
        SIM_LOADED;
    }

    /**
     * Preference derived by getAutoPreference: EPDG when roaming, CELLULAR when in service,
     * otherwise DEFAULT.
     */
    enum AutoPreference {
        DEFAULT,
        CELLULAR,
        EPDG
    }

    /**
     * Fitness of the mobile and Wi-Fi links for IMS, recomputed by processConnectivity; like the
     * other static fields they are shared by every instance of the class.
     */
    private static MobileIMS mMobileFit = null;
    private static WifiIMS mWifiFit = null;
    private static boolean mIsWiFiConnected = false;
    private static boolean sRegistered = false;
    private AutoPreference mAutoPreference = AutoPreference.DEFAULT;
    private AutoPreference mPrevAutoPreference = AutoPreference.DEFAULT;
    /**
     * Starts absent, so processRegCheck requests no registration until a SIM state broadcast
     * arrives.
     */
    private static SimState sSimState = SimState.SIM_ABSENT;
    private boolean mIsRoaming = false;
    private boolean mIsInservice = false;
    private static boolean isTracfone = false;
    /**
     * Mode last read or written by processAutoPreferenceChange, and the mode in place before its
     * last automatic change.
     */
    private int mPreferredModeProfile = -1;
    private int mPrevPreferredModeProfile = -1;
    /**
     * mIsToastAppeared limits the auto-preference toast to one until initValues resets it;
     * mIsRoamingAccessed records that roaming was seen, so a later return to service may switch to
     * mode 1.
     */
    private boolean mIsToastAppeared = false;
    private boolean mIsAutoPreferenceChanged = false;
    private boolean mIsRoamingAccessed = false;
    /**
     * Set by SUBSCRIBE_FORBIDDEN_TERMINATE or when a missing E911 address arrives with location
     * off; while set, a connection seen by processConnectivity or location being enabled turns the
     * WFC setting back on.
     */
    private boolean mIsMissing911Terminated = false;
    /**
     * 1 after sendStatusBroadcast handled state 2 or 9, 0 after any other state; a SERVICE_STATE
     * broadcast starts teardown only while it is not 1.
     */
    private int mIsInprogress = 0;
    private ILGImsIsim mIsim = null;

    /**
     * ServiceState value of the voice service; mReceiver upgrades out of service to in service
     * when data is in service.
     */
    private static int sGsmRadioState = 0;
    private static final Uri LOCATION_PROVIDERS_ALLOWED_URI = Settings.Secure.getUriFor(
            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
    enum ServerNotify {
        NONE,
        KEEP_RETRY,
        STOP_RETRY,
        LIMIT_RETRY,
        NOT_CONTAINED,
        KEEP_ONLINE
    }

    enum RadioRequest {
        DEFAULT,
        ON,
        OFF;
    }

    /**
     * Mobile fitness: CONNECTED_IN when the connected type is marked ON in ims_policy,
     * CONNECTED_OUT when marked otherwise, OTHERS when the type has no entry.
     */
    enum MobileIMS {
        NO_MOBILE,
        DISCONNECTED,
        CONNECTED_IN,
        CONNECTED_OUT,
        OTHERS;
    };

    /**
     * Wi-Fi fitness from calculateWifiRssi, or OTHERS when the WIFI policy entry is missing or not
     * ON.
     */
    enum WifiIMS {
        DISCONNECTED,
        CONNECTED_ROVE_IN,
        CONNECTED_ROVE_OUT,
        CONNECTED,
        OTHERS;
    };

    enum DelayedReg {
        DELAYED_START,
        DELAYED_FINISH,
        DEFAULT;
    }

    enum WifiNotification {
        HOME,
        DIALER,
        MMS,
        OTHERS,
        DEFAULT;
    }

    private static boolean sIsNAO = false;

    static {
        // Operator flags read once at class load; "TRF" and "NAO" builds wait for SIM LOADED
        // before registering the WFC receivers, and "TRF" builds skip auto-preference handling.
        String currOperatorBy = SystemProperties.get("ro.vendor.lge.build.target_operator");
        if ("TRF".equals(currOperatorBy)) {
            isTracfone = true;
        }
        else if ("NAO".equals(currOperatorBy)) {
            sIsNAO = true;
        }
    }

    /**
     * Initialisation order matters: both XML tables feed initValues, and mIsMetroPCS must be set
     * before the error-code table is chosen.
     */
    public IPPolicy(Context context) {
        mContext = context;
        mResources = context.getResources();
        WfcLog.init();
        WfcLog.i("");
        // Fills mImsMap, which initValues reaches through parseMobileConnectivity and
        // parseWifiConnectivity.
        readImsPolicyFromXml();
        String optrString = SystemProperties.get("ro.vendor.lge.build.target_operator");
        if ("MPCS".equals(optrString)) {
            mIsMetroPCS = true;
        }
        // Chooses the table from mIsMetroPCS, set just above, and must run before initValues
        // builds mErrorDefault from it.
        readImsErrorCodeFromXml();
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        mAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        resetRetryManager();
        initValues(context);
        WfcLog.d("processAutoPreferenceChange - Init value");
        // initValues left the radio state powered off or out of service and mIsRoaming false, so
        // this yields DEFAULT, equal to mPrevAutoPreference, and returns without changing the
        // mode.
        processAutoPreferenceChange();
        mIsDraEnabled = IPDraSettings.isLgeDiagInstalled(mContext);
        if (mIsDraEnabled) {
            initWfcDraValues(context);
        }
        // Old and new profile are equal, so this call only logs; registration checks come later
        // from broadcasts and observers.
        processProfileChange(mProfile, mProfile);
        registerForAlwaysReceiver(mContext);

        // With WFC on, other builds start activity checking and register the full receiver set
        // now, while "TRF"/"NAO" builds only listen for SIM changes and register the rest on
        // LOADED; with WFC off the published state is 1.
        if (isWiFiCallingEnabled()) {
            WfcLog.d("initial broadcast init");
            if (!isTracfone && !sIsNAO) {
                doActivityChecking(true);
                registerConnectivityReceiver(mContext);
            } else {
                registerForSimStateChange(mContext);
            }
        } else {
            WfcLog.d("non broadcast init");
            doActivityChecking(false);
            notifyWifiCallStateChanged(1);
        }

        // Observers for the mode and on/off settings of index 0, which drive profile changes and
        // the enable and teardown paths.
        Uri preferredUri = Settings.Global.getUriFor(WfcFeatureUtil.getKeyForWfcMode(0));
        mContext.getContentResolver().registerContentObserver(preferredUri, false,
                mObserver_preferred);
        Uri onoffUri = Settings.Global.getUriFor(WfcFeatureUtil.getKeyForWfcEnabled(0));
        mContext.getContentResolver().registerContentObserver(onoffUri, false, mObserver);

        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("com.movial.gba_initialized");
        mContext.registerReceiver(mGBAInitReceiver, intentfilter);
        // Cleared at start; the GBA broadcast, or doIPServiceRegistration seeing ISIM GBA support,
        // sets it again.
        WfcDBSetting.putBoolean(mContext, "GBA_INIT", false);

        // Watches location providers so WFC can be switched back on after an E911 address failure.
        mContext.getContentResolver().registerContentObserver(LOCATION_PROVIDERS_ALLOWED_URI,
                true, mOnGPSChangeObserver, UserHandle.myUserId());

        mAppArray = mResources.getStringArray(R.array.config_wifion_packages);
        mClassArray = mResources.getStringArray(R.array.config_wifion_classes);
        mWifiCurr = WifiNotification.DEFAULT;
        mWifiPrev = WifiNotification.DEFAULT;
    }

    private BroadcastReceiver mGBAInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WfcLog.i("receive intent " + intent.getAction());
            String action = intent.getAction();
            if ("com.movial.gba_initialized".equals(action)) {
                WfcLog.i("GBA init intent received");
                // Marks GBA ready and reruns the registration check, which doIPServiceRegistration
                // gates on this flag.
                WfcDBSetting.putBoolean(context, "GBA_INIT", true);
                processRegCheck();
            }
        }
    };

    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Idle ends the call: the out-of-coverage counter and its reset timer, the call flags
            // and any hidden E911 icon are handled; any other state only marks the device as in a
            // call.
            WfcLog.d("state = " + state);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                mIsIncall = false;
                mOutOfCoverageCounter = 0;
                if (mHandler.hasMessages(IMS_OUT_OF_COVERAGE_TIMER)) {
                    mHandler.removeMessages(IMS_OUT_OF_COVERAGE_TIMER);
                }
                // Restore the WFC icon hidden for an E911 call
                if (sRegistered && mIsEmergencyDialing) {
                    sendRegBroadcast(true, mRtype);
                }
                makeMOCall = false;
                mIsWiFicall = false;
                mIsEmergencyDialing = false;
                // Profile 1 skips the registration check at call end.
                if (mProfile != 1) {
                    processRegCheck();
                }
            } else {
                mIsIncall = true;
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            // Compared by reference; the newest object is kept for isLowSignal.
            if (mSignalStrength != signalStrength) {
                WfcLog.d("onSignalStrengthsChanged");
                mSignalStrength = signalStrength;
            }
        }

        // For a handover in state 2 the fail-cause text is converted to a code and posted to
        // mHandler as EVENT_NOTIFY_ERROR_STATUS with the APN type; a null cause posts code 0,
        // which onNotifyErrorStatus handles in its default branch.
        public void onHandoverInfoChanged(HandoverInfo info) {
            WfcLog.d("info = " + info.toString());
            String apnType = info.getAPNType();
            int state = info.getHandoverState();
            String failCause = info.getFailCause();
            int failCode = 0;
            if (failCause != null) {
                failCode = DcFailCause.fromText(failCause);
            }
            if (state == HANDOVER_FAILURE) {
                mHandler.sendMessage(mHandler.obtainMessage(
                        EVENT_NOTIFY_ERROR_STATUS, failCode, 0, apnType));
            }
        }
    };

    /**
     * Sets cellular radio power through the phone service, then schedules
     * EVENT_RADIO_STATUS_CHANGED in 4 s, whose handler reruns processRegCheck. While that message
     * is pending a non-forced call is dropped: a call 1 s after a previous toggle does nothing
     * unless force is true. Without the phone service nothing happens.
     */
    private void radioControl(boolean turnON, boolean force) {
        try {
            ITelephony mPhoneService = ITelephony.Stub
                    .asInterface(ServiceManager.getService("phone"));
            if (mPhoneService != null) {
                WfcLog.d("radio control TurnON/OFF : " + turnON + " force : " + force);
                if (mHandler.hasMessages(EVENT_RADIO_STATUS_CHANGED) && !force) {
                    WfcLog.d("wait radio status for" + " 4sec");
                    return;
                }
                mPhoneService.setRadioPower(turnON);
                // Restarts the 4 s wait so only one check follows the latest toggle.
                if (mHandler.hasMessages(EVENT_RADIO_STATUS_CHANGED))
                    mHandler.removeMessages(EVENT_RADIO_STATUS_CHANGED);
                mHandler.sendEmptyMessageDelayed(EVENT_RADIO_STATUS_CHANGED, 4000);
            }
        } catch (RemoteException ex) {
            WfcLog.d("telphony get exception");
            ex.printStackTrace();
        }
    }

    /**
     * Loads the RSSI thresholds from resources; calculateWifiRssi compares against mRovein.
     */
    private void getWifiThr() {
        Resources res = mResources;
        mRovein = res.getInteger(R.integer.rssi_rove_in);
        mRoveout = res.getInteger(R.integer.rssi_rove_out);
        mThreshold = res.getInteger(R.integer.rssi_rove_threshold);
    }

    /**
     * Asks the IMS phone service for SYS_INFO_CS_CALL_STATE and parses the first string; returns 0
     * when the service is absent, the call throws, the result is null or the value is not numeric.
     */
    public int getCSCallState() {

        mIMSPhone = ILGImsPhoneProxy.Stub.asInterface(
                ServiceManager.getService("com.lge.ims.phone"));

        if (mIMSPhone == null) {
            WfcLog.i("mIMSPhone is null");
            return 0;
        }

        final int SYS_INFO_CS_CALL_STATE = 15;
        String[] result = null;
        try {
            result = mIMSPhone.getSysInfo(SYS_INFO_CS_CALL_STATE, 0, "");
        } catch (Exception e) {
            WfcLog.e("mIMSPhone.getSysInfo failed: " + e);
        }

        if (result == null) {
            return 0;
        }

        int callState = 0;
        try {
            callState = Integer.parseInt(result[0]);
        } catch (NumberFormatException e) {
            WfcLog.e("Integer.parseInt failed: " + e);
        }

        WfcLog.d("getCallState :: (from IMSPhone) CSCallState=" + callState);

        return callState;
    }

    /**
     * True when the IMS state provider reports call state 1; IDLE handling combines it with
     * mIsWiFicall to classify a dropped Wi-Fi call.
     */
    private boolean isInDataCall() {
        int imsStatus = ImsStateProvider.CallState.getState(mContext.getContentResolver());
        return imsStatus == 1;
    }

    /**
     * Posts the DRA initial status for 30 s later; the handler then writes the mProfile and mState
     * current at that moment.
     */
    private void initWfcDraValues(Context context) {
        WfcLog.d("initWfcDraValues");
        mHandler.sendEmptyMessageDelayed(mEVENT_WFC_DRA_INITIAL_STATUS, 30000);
    }

    /**
     * Resets per-session state from the live system; called by the constructor and when WFC is
     * switched on. It clears mDestroy and mBlockReg, reloads limits and the mode, resyncs
     * sRegistered from the IMS provider and recomputes both fitness values.
     */
    private void initValues(Context context) {
        WfcLog.d("initValues");
        // Cancels a pending teardown, so switching WFC back on within 5 s of switching it off does
        // not destroy the new session.
        if (mHandler.hasMessages(mEVENT_DISABLING_TIMER)) {
            WfcLog.d("Init disabling timer");
            mHandler.removeMessages(mEVENT_DISABLING_TIMER);
        }
        mIsScreenOn = getScreenState(context);
        mWifiStatus = mResources.getStringArray(R.array.wifi_calling_status);
        mCHANNEL_ID_WFC = mContext.getResources().getString(R.string.app_name);
        mIsToastAppeared = false;
        mDestroy.set(false);
        mBlockReg.set(false);
        // Seeds mIsIncall from the live call state.
        mIsIncall = (TelephonyManager.getDefault().getCallState() !=
            TelephonyManager.CALL_STATE_IDLE);
        makeMOCall = false;
        mIsWiFicall = false;
        mIsEmergencyDialing = false;
        mErrorCode = "Unknown";
        mServerNotify = ServerNotify.NONE;
        String str = mResources.getString(R.string.default_error_code);
        // Example: default code C with table text T gives "Error: C T"; a code absent from the
        // table gives "Error: C null".
        mErrorDefault = "Error: " + str + " " + mImsECMap.get(str);
        mRetryLimit = mResources.getInteger(R.integer.retry_limit);
        mRetryCount = 0;
        mEPDGerrorCount = 0;
        mReadImpuLimit = mResources.getInteger(R.integer.check_ipmu_limit);
        mReadImpuCount = 0;
        mProfile = getWiFiCallingPreference();
        // Resyncs the cached flag from the IMS provider (registered and on IWLAN).
        sRegistered = isWFCRegistered(mContext);

        // Radio state seed until the first SERVICE_STATE broadcast: powered off in airplane mode,
        // otherwise out of service, which isGsmRadioOn counts as on.
        if (isAirplaneModeOn()) {
            sGsmRadioState = ServiceState.STATE_POWER_OFF;
        } else {
            sGsmRadioState = ServiceState.STATE_OUT_OF_SERVICE;
        }
        // State 1 is the baseline; sendStatusBroadcast maps it to status 0, or 2 during teardown.
        mState = 1;
        getWifiThr();

        boolean connected = false;
        NetworkInfo ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (null != ni) {
            connected = ((ni.getDetailedState() ==
                    NetworkInfo.DetailedState.CONNECTED) ? true : false);
        }
        mMobileFit = parseMobileConnectivity(connected, MobileIMS.NO_MOBILE);

        // Wi-Fi counts as connected in CONNECTED or CAPTIVE_PORTAL_CHECK; with no NetworkInfo the
        // static flag keeps its previous value.
        ni = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (null != ni) {
            WfcLog.d("wifi detailed state = " + ni.getDetailedState());
            if (ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED
                    || ni.getDetailedState() == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
                setWifiConnected(true);
            }
            else {
                setWifiConnected(false);
            }
        }
        // Depends on mImsMap and on the connection flag set just above.
        mWifiFit = parseWifiConnectivity(isWiFiConnected(), WifiIMS.DISCONNECTED);
    }

    /**
     * Sends no request itself: after a series of gates it records the wanted type in mRtype and,
     * for Wi-Fi, publishes state 2, which arms the two-minute enabling timer.
     */
    private void doIPServiceRegistration(int type) {

        boolean gbaInit = WfcDBSetting.getBoolean(mContext, "GBA_INIT", false);
        // An ISIM reporting GBA support counts as initialized without waiting for the GBA
        // broadcast.
        if ( ! gbaInit && isGbaSupported()) {
            WfcDBSetting.putBoolean(mContext, "GBA_INIT", true);
            gbaInit = true;
        }

        WfcLog.i("gbaInit = " + gbaInit + ", sim state = " + sSimState);
        // Without GBA and while unregistered, only profile 1 with cellular in service continues;
        // any other case shows state 2 and stops, so the enabling timer can later report REG99.
        if (!gbaInit) {
            if (!sRegistered) {
                if (mProfile != 1
                        || sGsmRadioState != ServiceState.STATE_IN_SERVICE) {

                    notifyWifiCallStateChanged(2);
                    return;
                }
            }
            else {
                WfcLog.d("Already registered, don't update WFC Status with GBA Value");
            }
        }

        WfcLog.d("sRegistered = " + sRegistered + ", mServerNotify = " + mServerNotify
                + ", mBlockReg = " + String.valueOf(mBlockReg.get()) + ", mReadImpuCount = "
                + mReadImpuCount);
        // Already registered, told to stop retrying, blocked, or waiting on an ISIM reread:
        // nothing to do.
        if (sRegistered || mServerNotify == ServerNotify.STOP_RETRY || mBlockReg.get() == true
                || mReadImpuCount > 0) {
            return;
        }

        // A loaded SIM without UICC, ISIM, IMPU or GBA support is published as state 11, which
        // shows the ER05 text.
        if (sSimState == SimState.SIM_LOADED
                && (!isUiccInserted() || !isIsimSupported() || !isImpuAvailable()
                || !isGbaSupported())) {
            notifyWifiCallStateChanged(11);
            return;
        }

        setRegType(type);

        // Type 2 records the type without changing the published state.
        if (type == 1) {
            notifyWifiCallStateChanged(2);
        }
    }

    private boolean isUiccInserted() {
        TelephonyManager tm = TelephonyManager.getDefault();
        if (tm == null) return false;
        WfcLog.d("uicc inserted = " + tm.hasIccCard());
        return tm.hasIccCard();
    }

    private boolean isIsimSupported() {
        boolean hasIsim = hasIsimInternal();
        WfcLog.d("isim supported = " + hasIsim);
        return hasIsim;
    }

    /**
     * Any non-null IMPU array counts as available, even an empty one; checkImpu also requires a
     * non-blank entry.
     */
    private boolean isImpuAvailable() {
        TelephonyManager tm = TelephonyManager.getDefault();
        if (tm == null) return false;
        String[] mImpu = tm.getIsimImpu();
        boolean isAvailable = false;
        if (mImpu != null) isAvailable = true;
        WfcLog.d("impu available = " + isAvailable);
        return isAvailable;
    }

    private boolean isGbaSupported() {
        boolean isGbaSupported = isGbaSupportedInternal();
        WfcLog.d("gba supported = " + isGbaSupported);
        return isGbaSupported;
    }

    /**
     * Returns the cached ISIM interface while its binder is alive, otherwise asks the IMS phone
     * service again for mSlotId.
     */
    protected ILGImsIsim getIsimInterface() {
        if (mIsim != null) {
            IBinder b = mIsim.asBinder();
            if (b != null && b.isBinderAlive()) return mIsim;
        }
        try {
            ILGImsPhoneProxy ipp = ILGImsPhoneProxy.Stub.asInterface(
                    ServiceManager.getService("com.lge.ims.phone"));
            mIsim = (ipp != null) ? ipp.getIsimInterface(mSlotId) : null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return mIsim;
    }

    private boolean hasIsimInternal() {
        ILGImsIsim isim = getIsimInterface();
        if (isim == null) return false;
        try {
            // Any ISIM state other than NOT_PRESENT counts as present; a remote failure counts as
            // absent.
            return !"NOT_PRESENT".equals(isim.getState());
        } catch (RemoteException e) {
            return false;
        }
    }

    private boolean isGbaSupportedInternal() {
        ILGImsIsim isim = getIsimInterface();
        if (isim == null) return false;
        try {
            return isim.isGbaSupported();
        } catch (RemoteException e) {
            return false;
        }
    }

    /**
     * Unregistered: only destroyService, which acts only during teardown. Registered: record
     * whether this is a lost Wi-Fi call, clear the type and report the drop unless tearing down.
     */
    private void doIPServiceUnregistration() {
        WfcLog.d("sRegistered = " + sRegistered);
        if (!sRegistered) {
            destroyService();
        } else {
            // True only for a Wi-Fi registration (type 1) with Wi-Fi DISCONNECTED during a call;
            // it selects dialog 6 later.
            mLostSignal = checkSignalLost(mWifiFit, mRtype);
            setRegType(0);
            if (mDestroy.get() == false) {
                notifyIPServiceRegistration(false);
            } else {
                destroyService();
            }
        }
    }

    /**
     * Handles a subscription refusal tied to the E911 address: with location off it marks the stop
     * as recoverable and shows the toast; outside a call it then fixes the error at REG09 and
     * stops retrying.
     */
    private void handleMissingE911AddressError() {
        WfcLog.d("");
        if (isGPSEnabled() == false) {
            mIsMissing911Terminated = true;
            // The same long toast queued twice stays on screen for two toast periods.
            Toast.makeText(mContext,
                    R.string.e911_location_toast, Toast.LENGTH_LONG).show();
            Toast.makeText(mContext,
                    R.string.e911_location_toast, Toast.LENGTH_LONG).show();
        }

        // During a call the session is kept; only the flag and toast above apply.
        if (mIsIncall) return;

        mErrorStackReturn = "Error: REG09 " + mImsECMap.get("REG09");
        mErrorCode = "REG09";
        mServerNotify = ServerNotify.STOP_RETRY;
        notifyIPServiceRegistration(false);
    }

    /**
     * Reports a registration result, shows follow-up dialogs or states, applies the retry policy
     * and may schedule a recheck.
     */
    private void notifyIPServiceRegistration(boolean result) {
        WfcLog.d("result: " + result);
        // The type is captured before it is cleared below; only a drop with type 0 schedules the
        // two-second recheck at the end.
        int type = mRtype;
        sRegistered = result;

        if (result) {
            initToneGenerator();
            // Wi-Fi success publishes state 6, restarts activity checking when the screen is on
            // and falls through to the shared retry-alarm reset.
            switch (mRtype) {
                case 1:
                    notifyWifiCallStateChanged(6);
                    if (mIsScreenOn) {
                        doActivityChecking(true);
                    }
                case 2:
                    resetRetryManager();
                    break;
            }
            processRegCheck();
        } else {
            // dismissNotification handles an unregistered drop with Wi-Fi DISCONNECTED; the
            // per-type handling below runs only when it did not.
            if (dismissNotification(mWifiFit) == false) {
                switch (mRtype) {
                    // Type 0 shows the dialogs pending for a lost signal or lost packets (both in
                    // profile 0), a failed handover to VoLTE or no LTE to hand over to, clearing
                    // each flag.
                    case 0:
                        resetRetryManager();

                        if (mLostSignal) {
                            WfcLog.d("Shouldn't be here to show no signal");
                            if (mProfile == 0) {
                                showDialog(6);
                            }
                            mLostSignal = false;
                            mErrorStackReturn = null;
                        }

                        if (mLostPackets
                                && mProfile == 0) {
                            showDialog(7);
                        }
                        mLostPackets = false;

                        if (mHandoverFailure) {
                            WfcLog.d("DIALOG_HANDOVER_TO_VOLTE_FAILS");
                            showDialog(9);
                            mHandoverFailure = false;
                            mErrorStackReturn = null;
                        }

                        if (mNoVoLTEToHandover) {
                            WfcLog.d("DIALOG_WIFI_LOST_AND_NO_LTE_NET_TO_HO");
                            showDialog(10);
                            mNoVoLTEToHandover = false;
                            mErrorStackReturn = null;
                        }

                        break;
                    // Type 1 publishes state 3, whose text is built from mErrorCode.
                    case 1:
                        notifyWifiCallStateChanged(3);
                        break;
                    // Type 2 outside profile 1 stops further retries.
                    case 2:
                        if (mProfile != 1) {
                            mServerNotify = ServerNotify.STOP_RETRY;
                        }
                        break;
                }
            }
            setRegType(0);
        }

        // Uses mRtype after the reset above, so a drop is always broadcast with type 0.
        notifyRegisteredStateChanged(result, mRtype);

        // LIMIT_RETRY counts this failure and becomes STOP_RETRY once the count exceeds
        // mRetryLimit, then falls through; with a limit of 3 the fourth failure stops retries. All
        // three retry policies publish state 10.
        switch (mServerNotify) {
            case LIMIT_RETRY:
                mRetryCount++;
                if (mRetryCount > mRetryLimit) {
                    mServerNotify = ServerNotify.STOP_RETRY;
                    notifyWifiCallStateChanged(10);
                }
            case KEEP_RETRY:
            case STOP_RETRY:
                notifyWifiCallStateChanged(10);
                break;
            default:
                WfcLog.d("serverNotify=" + mServerNotify);
                break;
        }

        // After STOP_RETRY no recheck is scheduled.
        if (ServerNotify.STOP_RETRY == mServerNotify) {
            return;
        }

        // Two seconds later EVENT_IPSERVICE_REGISTERED_STATUS reruns processRegCheck if still
        // unregistered.
        if (type == 0) {
            mHandler.sendEmptyMessageDelayed(EVENT_IPSERVICE_REGISTERED_STATUS, 2000L);
        }
    }

    /**
     * With the screen on, the keyguard counts as locked only when locked or restricting input;
     * with it off, a secure keyguard or a positive lock-after timeout also counts.
     */
    private boolean isKeyguardLocked() {
        KeyguardManager mKeyguardManager =
            (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        boolean bIsKeyguardSecure = mKeyguardManager.isKeyguardSecure();
        boolean bIsKeyguardLocked = mKeyguardManager.isKeyguardLocked();
        boolean bInKeyguardRestrictedInputMode = mKeyguardManager.inKeyguardRestrictedInputMode();
        int mlockTimer = Settings.Secure.getIntForUser(mContext.getContentResolver(),
                "lock_screen_lock_after_timeout", 0, -2);
        WfcLog.d("isKeyguardSecure:  " + bIsKeyguardSecure + ", isKeyguardLocked:  " +
                bIsKeyguardLocked+ ", inKeyguardRestrictedInputMode: " +
                bInKeyguardRestrictedInputMode+ ", lockTimer: " + mlockTimer);

        boolean bIsLockTimerState = (mlockTimer > 0);

        if (mIsScreenOn) {
            if (bIsKeyguardLocked || bInKeyguardRestrictedInputMode) {
                return true; // KeyguardLocked
            }
        } else {
            if (bIsKeyguardSecure ||  bIsKeyguardLocked || bInKeyguardRestrictedInputMode ||
                    bIsLockTimerState) {
                return true; // KeyguardLocked
            }
        }
        return false; // KeyguardUnlocked
    }

    /**
     * Reads a numeric system property through PropertyUtils with "0" as default; a non-numeric
     * value throws NumberFormatException.
     */
    private int getLockScreenStatusValue() {
        String keyGuardStatus = PropertyUtils.getInstance().get(2100,"0");
        return Integer.parseInt(keyGuardStatus);
    }

    /**
     * Raises the sticky low-signal broadcast when not removing, cellular signal is low, Wi-Fi is
     * enabled but its fitness is DISCONNECTED, the platform supports WFC, a SIM is present and
     * cellular is out of service or off. Synchronized because the activity timer thread also calls
     * it.
     */
    private synchronized void updateWifiNotification(boolean removed, boolean task, ComponentName cn) {
        if (!removed && isLowSignal()
                && mWifiFit == WifiIMS.DISCONNECTED && mWifiManager.isWifiEnabled()
                && mIsWfcEnabledByPlatform
                && sSimState != SimState.SIM_ABSENT) {
            // If the outer conditions hold but cellular is in service with no reading or level 0,
            // neither branch runs and the last broadcast stays.
            if (sGsmRadioState == ServiceState.STATE_OUT_OF_SERVICE
                    || sGsmRadioState == ServiceState.STATE_POWER_OFF) {
                    sendLowSignalBroadcast(true);
                    mIsWifiNotificationCanceled = false;
            }
        } else {
            // The false broadcast is sent once until the true one is raised again.
            if (!mIsWifiNotificationCanceled) {
                sendLowSignalBroadcast(false);
                mIsWifiNotificationCanceled = true;
            }
        }
    }

    /**
     * Blocks registration for ER05, REG02, REG90 or REG91 in the text, or whenever STOP_RETRY is
     * set, and keeps the text for state 10. It is evaluated only while not blocked and with a
     * non-empty text, so a block stays until another path clears mBlockReg.
     */
    private void stopRetrying(String str) {
        if (mBlockReg.get() == false && !TextUtils.isEmpty(str)) {
            if (str.contains("ER05")
                    || str.contains("REG02")
                    || mServerNotify == ServerNotify.STOP_RETRY
                    || str.contains("REG91")
                    || str.contains("REG90")) {
                mBlockReg.set(true);
                mErrorStackReturn = str;
            } else {
                mBlockReg.set(false);
            }
        }
    }

    /**
     * Looks up the first five characters as a code: "REG99 timeout" uses "REG99". A shorter value
     * such as "ER05" makes substring throw and is looked up whole. A hit gives "Error: <code>
     * <text>", a miss gives mErrorDefault, or the input when that is empty.
     */
    private String getErrorCodeString(String failedstr) {
        String substr = failedstr;
        try {
            substr = failedstr.substring(0, 5);
        } catch (Exception e) {
            // Shorter codes are looked up as they are
        }

        if (mImsECMap.containsKey(substr)) {
            return "Error: " + substr + " " + mImsECMap.get(substr);
        } else {
            if (!TextUtils.isEmpty(mErrorDefault)) {
                return mErrorDefault;
            }
        }
        return failedstr;
    }

    /**
     * Targets the activity whose flattened component name is in the given string resource; the
     * action stays ACTION_WIFI_SETTINGS.
     */
    private Intent createSettingsActivityIntent(int resid) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        ComponentName comp = ComponentName.unflattenFromString(mResources.getString(resid));
        intent.setComponent(comp);
        return intent;
    }

    /**
     * Cancels the retry alarm held in mPendingIntent, if any, and forgets it.
     */
    private void resetRetryManager() {
        WfcLog.d("resetRetryManager");

        if (mPendingIntent != null) {
            mAlarmManager.cancel(mPendingIntent);
        }
        mPendingIntent = null;
    }

    /**
     * Registered for the object's lifetime until terminate: a locale change reloads the status
     * strings and republishes mState, a connectivity change updates the Wi-Fi connection flag.
     */
    private final BroadcastReceiver mAlwaysReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }

            String action = intent.getAction();
            WfcLog.d("action = " + action);

            if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                mWifiStatus = mResources.getStringArray(R.array.wifi_calling_status);
                notifyWifiCallStateChanged(mState);
            } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                handleConnectivityAction(intent);
            }
        }
    };

    /**
     * The check and set run under the object lock so mReceiver is registered for SIM changes at
     * most once; terminate and startToDestroy clear the flag when they unregister mReceiver.
     */
    private void registerForSimStateChange(Context context) {
        WfcLog.d("registerForSimStateChange");

        if (context == null) return;

        synchronized (this) {
            if (mIsRegisteredForSimStateChange) {
                WfcLog.d("already registered for sim state!!");
                return;
            }
            mIsRegisteredForSimStateChange = true;
        }
        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction("android.intent.action.SIM_STATE_CHANGED");

        context.registerReceiver(mReceiver, intentfilter);
    }

    private void registerForAlwaysReceiver(Context context) {
        WfcLog.d("registerForAlwaysReceiver");

        if (context == null) return;

        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(Intent.ACTION_LOCALE_CHANGED);
        intentfilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(mAlwaysReceiver, intentfilter);
    }

    /***
     * Registers the receivers and the phone state listener used while WFC is on.
     */
    private void registerConnectivityReceiver(Context context) {
        WfcLog.d("registerConnectivityReceiver");

        if (context == null) return;

        // Same once-only guard as registerForSimStateChange, on its own flag.
        synchronized (this) {
            if (mIsRegisteredForIntents) {
                WfcLog.d("already registered!!");
                return;
            }
            mIsRegisteredForIntents = true;
        }
        final IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentfilter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        intentfilter.addAction("android.intent.action.ANY_DATA_STATE");

        // Registers mReceiver for SIM changes first, unless already done, before the larger
        // filter.
        registerForSimStateChange(context);
        intentfilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intentfilter.addAction("com.movial.ACTION_SHUTDDOWN");
        intentfilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentfilter.addAction(Intent.ACTION_SCREEN_ON);
        intentfilter.addAction(Intent.ACTION_USER_PRESENT);
        intentfilter.addAction(INTENT_ACTION_LOCKSCREEN_CREATE);
        intentfilter.addAction(INTENT_CHECK_IMPU_ALARM);
        intentfilter.addAction(INTENT_STOP_CHECK_IMPU_ALARM);
        intentfilter.addAction("android.intent.action.SERVICE_STATE");
        intentfilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        intentfilter.addAction("com.lge.ims.service.uc.processingINVITEMsg");
        intentfilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentfilter.addAction(INTENT_IMSREGISTRATION_ACTION);
        intentfilter.addAction(INTENT_IMS_NOT_READY);
        intentfilter.addAction("com.lge.action.VOLTE_CHANGED_INFO");

        final TelephonyManager tm = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        // Subscribes mPhoneStateListener with a fixed event mask; terminate and startToDestroy
        // pass LISTEN_NONE to stop it.
        tm.listen(mPhoneStateListener, 268436784);

        context.registerReceiver(mReceiver, intentfilter);

        // ePDG data-connection and RAT-availability broadcasts use a separate receiver,
        // unregistered together with mReceiver.
        final IntentFilter ePDGStateIntentfilter = new IntentFilter();
        ePDGStateIntentfilter.addAction(
                "android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED");
        ePDGStateIntentfilter
        .addAction("com.lge.intent.action.ACTION_SMOOTHED_RAT_AVAILABILITY_INFO");
        context.registerReceiver(mEPDGStateListenReceiver, ePDGStateIntentfilter);
    }

    /**
     * Starts a daemon timer that, after delayed_to_check_activity ms and then every
     * period_to_check_activity ms, reads the top task and calls updateWifiNotification; disabling
     * cancels it. A timer is created only when none exists and the screen is on, while the
     * cancelled flag follows the argument, so enabling with the screen off leaves no timer yet
     * marks checking as active.
     */
    private void doActivityChecking(boolean enabled) {
        WfcLog.d("enabled = " + enabled);
        if (enabled) {
            if (mTaskStateTimer == null && mIsScreenOn) {
                mTaskStateTimer = new Timer(true);
                mTaskStateTimer.schedule(new TimerTask()
                {
                    @Override
                    public void run()
                    {
                        ComponentName cn = null;
                        if (mActivityManager != null) {
                            List<ActivityManager.RunningTaskInfo> tasks = mActivityManager
                                    .getRunningTasks(1);
                            if (tasks != null && tasks.size() > 0) {
                                cn = tasks.get(0).topActivity;
                            }
                        }
                        updateWifiNotification(false, true, cn);
                    }
                }, mResources.getInteger(R.integer.delayed_to_check_activity), mResources
                        .getInteger(R.integer.period_to_check_activity));
            }
        } else {
            if (mTaskStateTimer != null) mTaskStateTimer.cancel();
            mTaskStateTimer = null;
        }
        mActivityCheckingTaskCanceled = !enabled;
    }

    /**
     * Wi-Fi switched on while state 12 shows moves to state 7; Wi-Fi switched off re-evaluates
     * Wi-Fi fitness and resets the IMPU reread counters so a new cycle can start.
     */
    private void processWifiChanged(int state) {
        if (state == WifiManager.WIFI_STATE_ENABLED && mState == 12) {
            notifyWifiCallStateChanged(7);
        } else if (state == WifiManager.WIFI_STATE_DISABLED) {
            processConnectivity(false, ConnectivityManager.TYPE_WIFI);
            mReadImpuCount = 0;
            mReadImuLimitReached = false;
        }
    }

    /**
     * Example: with an ims_policy entry for the current type name whose element 1 is "ON", a
     * connected network gives CONNECTED_IN; a connected type without an entry gives OTHERS. When
     * not connected, the type name "UNKNOWN" gives NO_MOBILE and any other gives DISCONNECTED.
     */
    private MobileIMS parseMobileConnectivity(boolean connected, MobileIMS ims) {
        MobileIMS mobile = MobileIMS.OTHERS;
        String nwtype = TelephonyManager.getDefault().getNetworkTypeName();

        if (connected) {
            if (mImsMap.containsKey(nwtype)) {
                Object data = mImsMap.get(nwtype);
                final int INDEX_STATE = 1;
                if ("ON".equals(((String[]) data)[INDEX_STATE])) {
                    mobile = MobileIMS.CONNECTED_IN;
                } else {
                    mobile = MobileIMS.CONNECTED_OUT;
                }
            }
        } else {
            if ("UNKNOWN".equals(nwtype)) {
                mobile = MobileIMS.NO_MOBILE;
            } else {
                mobile = MobileIMS.DISCONNECTED;
            }
        }
        return mobile;
    }

    /**
     * The result comes from the WIFI policy entry and calculateWifiRssi, which reads the stored
     * connection flag rather than the connected argument; a missing or non-ON entry gives OTHERS.
     */
    private WifiIMS parseWifiConnectivity(boolean connected, WifiIMS ims) {
        WifiIMS wifi = WifiIMS.OTHERS;
        if (mImsMap.containsKey("WIFI")) {
            Object data = mImsMap.get("WIFI");
            final int INDEX_STATE = 1;
            if ("ON".equals(((String[]) data)[INDEX_STATE])) {
                wifi = calculateWifiRssi();
                WfcLog.d("WifiIMS state = " + wifi);
            }
        }
        return wifi;
    }

    /**
     * Recomputes the fitness of one link type under mConObject and, only with WFC enabled and a
     * changed value, stores both values and runs processRegCheck; other types return at once.
     * While WFC is disabled the stored fitness is not updated here.
     */
    private void processConnectivity(boolean connected, int type) {
        synchronized (mConObject) {
            MobileIMS mobile = mMobileFit;
            WifiIMS wifi = mWifiFit;
            switch (type) {
                case ConnectivityManager.TYPE_MOBILE:
                    mobile = parseMobileConnectivity(connected, mMobileFit);
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    wifi = parseWifiConnectivity(connected, mWifiFit);
                    break;
                default:
                    WfcLog.d("ignore no interesting type");
                    return;
            }

            // A connection while the E911-address stop is pending turns the WFC setting back on,
            // whichever link reported it.
            if (mIsMissing911Terminated) {
                if (connected) {
                    WfcFeatureUtil.setWfcSetting(mContext, true);
                }
            }

            WfcLog.d("connected: " + connected
                    + ", sRegistered: " + sRegistered
                    + ", mobile_original: " + mMobileFit
                    + ", mobile_change: " + mobile
                    + ", wifi_original: " + mWifiFit
                    + ", wifi_change: " + wifi);
            if (isWiFiCallingEnabled()) {
                if (mMobileFit != mobile || mWifiFit != wifi) {
                    WfcLog.d("MoileFit is changed so do processRegCheck");
                    mMobileFit = mobile;
                    mWifiFit = wifi;
                    processRegCheck();
                }
            }
        }
    }

    /**
     * Derives the Wi-Fi connection flag from the broadcast NetworkInfo: CONNECTED or
     * CAPTIVE_PORTAL_CHECK connect, VERIFYING_POOR_LINK or OBTAINING_IPADDR keep an existing
     * connection, anything else disconnects. Non-Wi-Fi broadcasts are ignored.
     */
    private void handleConnectivityAction(Intent intent) {
        if (intent == null) {
            return;
        }

        final NetworkInfo ni = intent
                .getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (ni == null) {
            return;
        }

        if (ni.getType() != ConnectivityManager.TYPE_WIFI) {
            return;
        }
        WfcLog.d("wifi detailed state = " + ni.getDetailedState());
        if (ni.getDetailedState() == NetworkInfo.DetailedState.CONNECTED ||
                ni.getDetailedState() == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK) {
            setWifiConnected(true);
        } else if (isWiFiConnected() && (ni.getDetailedState() ==
                NetworkInfo.DetailedState.VERIFYING_POOR_LINK ||
                ni.getDetailedState() == NetworkInfo.DetailedState.OBTAINING_IPADDR)) {
            setWifiConnected(true);
        } else {
            setWifiConnected(false);
        }

        processConnectivity(isWiFiConnected(), ConnectivityManager.TYPE_WIFI);
    }

    private boolean isWiFiConnected() {
        return mIsWiFiConnected;
    }

    /**
     * The flag is static and shared; every write reruns processAutoPreferenceChange, including the
     * one calculateWifiRssi makes for an RSSI of -127 or lower.
     */
    private void setWifiConnected(boolean connected) {
        if (connected) {
            WfcLog.d("wifi is connected");
        } else {
            WfcLog.d("wifi is not connected");
        }
        mIsWiFiConnected = connected;
        /* Update auto preference mode whenever wifi connectivity changes */
        processAutoPreferenceChange();
    }

    private void setRegType(int regType) {
        mRtype = regType;
        WfcLog.d("mRtype = " + mRtype);
    }

    /**
     * Retrieves Wifi Calling settings
     *
     * @return true if Wifi calling is enabled by user
     */
    private boolean isWiFiCallingEnabled() {
        // Any exception from the settings read counts as disabled.
        try {
            return WfcFeatureUtil.isWfcEnabledByUser(mContext);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Retrieves WifiCallingSettings profile
     */
    private int getWiFiCallingPreference() {
        return WfcFeatureUtil.getWfcMode(mContext);
    }

    /***
     * Process the profile change of Wifi calling setting according to the new
     * profile. If not in airplane mode make radio on based on the profile that
     * user selected.
     */
    private void processProfileChange(int oldprofile, int newprofile) {
        WfcLog.d("old profile: " + oldprofile + ", new profile: " + newprofile);

        if (oldprofile != newprofile) {
            // The new mode is stored before the airplane-mode return, so later checks use it even
            // when this call stops early.
            mPreferredModeProfile = newprofile;
            mPrevPreferredModeProfile = oldprofile;
            mProfile = newprofile;
            resetRetryManager();

            if (isAirplaneModeOn()) {
                return;
            }

            switch (newprofile) {

            // Profiles 1 and 2 need the cellular radio: with it off, the forced power-on schedules
            // EVENT_RADIO_STATUS_CHANGED, whose handler runs the check 4 s later.
            case 1:
            case 2:
                if (isGsmRadioOn()) {
                    processRegCheck();
                } else {
                    radioControl(true, true);
                }
                break;
            default:
                processRegCheck();
                break;
            }
        } else {
            WfcLog.d("do nothing profile is same value!!");
        }
    }

    /**
     * Derives the wanted registration type from mProfile and the fitness values, adjusts cellular
     * radio power, then requests registration. Serialized on mRegObject; does nothing during
     * teardown.
     */
    private void processRegCheck() {
        synchronized (mRegObject) {
            if (mDestroy.get() == true) {
                return;
            }

            // A loaded SIM without GBA support only publishes state 11.
            if (sSimState == SimState.SIM_LOADED && !isGbaSupported()) {
                notifyWifiCallStateChanged(11);
                return;
            }
            int regiType = 0;
            // A registered session republishes state 6 with type 1 if another state was showing,
            // then continues so radio power is still adjusted.
            if (sRegistered) {
                WfcLog.d("do nothing already registered");
                if (mState != 6) {
                    WfcLog.d("do nothing already REGISTERD. mState: " + mState);
                    setRegType(1);
                    notifyWifiCallStateChanged(6);
                }
            }

            MobileIMS mobile = mMobileFit;
            WifiIMS wifi = mWifiFit;

            switch (mProfile) {
                case 0:
                    {
                        // Profile 0: Wi-Fi only; the radio is switched off when on and no call is
                        // active, except during emergency dialing or with WFC off.
                        regiType = processWifiRegCheck(wifi);
                        if (isGsmRadioOn() && !mIsIncall) {

                            if (mIsEmergencyDialing) {
                                WfcLog.d("Do not turn radio off, " +
                                    "emergency call dialing is in progress!!");
                                break;
                            }

                            if (!isWiFiCallingEnabled()) {
                                WfcLog.d("Do not turn radio off in case of WFC setting is off");
                                break;
                            }

                            radioControl(false, false);
                        }
                        break;
                    }
                case 1:
                    {
                        // Profile 1: cellular in service means mobile registration (type 2),
                        // publishing state 5 if unregistered; otherwise Wi-Fi is tried. The radio
                        // is powered on when off outside airplane mode.
                        if (sGsmRadioState == ServiceState.STATE_IN_SERVICE) {
                            if (!sRegistered) {
                                mServerNotify = ServerNotify.NONE;
                                notifyWifiCallStateChanged(5);
                            }
                            regiType = 2;
                        } else {
                            regiType = processWifiRegCheck(wifi);
                        }

                        if (!isAirplaneModeOn() && !isGsmRadioOn()) {
                            radioControl(true, false);
                        }
                        break;
                    }
                case 2:
                    {
                        // Profile 2: Wi-Fi first; if that gives 0 and the mobile network is
                        // CONNECTED_IN, type 2 is used, except when already registered over Wi-Fi,
                        // where the empty statement keeps the Wi-Fi result.
                        regiType = processWifiRegCheck(wifi);
                        if (sRegistered && mRtype == 1);
                        else {
                            if (regiType == 0 && mobile == MobileIMS.CONNECTED_IN) regiType = 2;
                        }
                        if (!isAirplaneModeOn() && !isGsmRadioOn()) {
                            radioControl(true, false);
                        }
                        break;
                    }
            }
            WfcLog.d("need to register = " + ((regiType != 0 && mState != 6) ? true : false));
            WfcLog.d("registration regiType = " + regiType
                    + ", sRegistered = " + sRegistered
                    + ", mMobileFit = " + mobile
                    + ", mWifiFit = " + wifi
                    + ", mProfile: " + mProfile
                    + ", mRtype = " + mRtype);

            if (!sRegistered && (regiType == 0 || regiType != mRtype)) {
                doIPServiceUnregistration();
            }

            // Example: profile 2, Wi-Fi DISCONNECTED, mobile CONNECTED_IN, unregistered:
            // processWifiRegCheck publishes state 7 or 12 and returns 0, the profile rule turns it
            // into 2, and doIPServiceRegistration(2) records type 2. Nothing is requested while
            // state 6 shows or the SIM is absent.
            if (regiType != 0 && mState != 6 && sSimState != SimState.SIM_ABSENT) {
                doIPServiceRegistration(regiType);
            }
        }
    }

    /**
     * Maps Wi-Fi fitness to a type: DISCONNECTED gives 0 after dismissNotification and state 7
     * (Wi-Fi on) or 12 (off); CONNECTED gives 1 unless state 11 shows without a Wi-Fi
     * registration; CONNECTED_ROVE_IN gives 1, or under state 11 only with GBA initialized and the
     * SIM ready or loaded; OTHERS publishes state 0 and gives 0.
     */
    private int processWifiRegCheck(WifiIMS wifi) {
        int regiType = 0;
        WfcLog.d("wifi state = " + wifi);
        switch (wifi) {
            case DISCONNECTED:
                dismissNotification(wifi);
                if (mWifiManager.isWifiEnabled()) {
                    notifyWifiCallStateChanged(7);
                } else {
                    notifyWifiCallStateChanged(12);
                }
                break;
            case CONNECTED:
                if (sRegistered && mRtype == 1) {
                    regiType = 1;
                }
                if (mState != 11) {
                    regiType = 1;
                }
                break;
            case CONNECTED_ROVE_IN:
                if (mState != 11) {
                    regiType = 1;
                } else if (mState == 11) {
                    boolean gbaInit = WfcDBSetting.getBoolean(mContext, "GBA_INIT", false);
                    if (gbaInit && (sSimState == SimState.SIM_READY
                            || sSimState == SimState.SIM_LOADED)) {
                        regiType = 1;
                    }
                }
                break;
            default:
                notifyWifiCallStateChanged(0);
                break;
        }
        WfcLog.d("registration type = " + regiType);
        return regiType;
    }

    /**
     * NOT_READY clears the GBA flag; ABSENT resets the retry policy and withdraws the low-signal
     * broadcast; READY or IMSI set state 0 directly without publishing it; LOADED refreshes
     * platform support and, with WFC on, registers the WFC receivers for "TRF"/"NAO" builds and
     * runs the check. Only LOADED reaches processRegCheck.
     */
    private void processSimState(String simstate) {
        WfcLog.d("sim state : " + simstate);

        if (TextUtils.isEmpty(simstate)) return;

        if ("NOT_READY".equals(simstate)) {
            sSimState = SimState.SIM_NOTREADY;
            WfcDBSetting.putBoolean(mContext, "GBA_INIT", false);
            return;
        }

        if ("ABSENT".equals(simstate)) {
            sSimState = SimState.SIM_ABSENT;
            mServerNotify = ServerNotify.NONE;
            updateWifiNotification(true, true, null);
        }

        if ("READY".equals(simstate)
            || "IMSI".equals(simstate)) {

            sSimState = SimState.SIM_READY;
            mState = 0;
        }

        if ("LOADED".equals(simstate)) {
            sSimState = SimState.SIM_LOADED;
            mIsWfcEnabledByPlatform = isTmusWfcSupported();
            WfcLog.d("isWfcEnabledByPlatform : " + mIsWfcEnabledByPlatform);
            if (!isWiFiCallingEnabled()) return;
            if ((isTracfone || sIsNAO) && mIsWfcEnabledByPlatform) {
                registerConnectivityReceiver(mContext);
                doActivityChecking(true);
            }
            processRegCheck();
        }
    }

    /**
     * Handles an unregistered drop with Wi-Fi DISCONNECTED: clears the block, retry policy and
     * counters, publishes state 7 or 12, cancels the retry alarm and, for type 0, shows one
     * pending dialog in the order lost signal, lost packets, handover failure, no LTE, the first
     * two only in profile 0. All dialog flags are then cleared and true returned; false tells
     * callers to run their own handling.
     */
    private boolean dismissNotification(WifiIMS wifi) {
        WfcLog.d("sRegistered = " + sRegistered + ", wifi = " + wifi);
        // Deregistered state but can't start reg. process.
        if (!sRegistered && wifi == WifiIMS.DISCONNECTED) {
            mBlockReg.set(false);
            mServerNotify = ServerNotify.NONE;
            mRetryCount = 0;
            mEPDGerrorCount = 0;
            mReadImpuCount = 0;
            if (mWifiManager.isWifiEnabled()) {
                notifyWifiCallStateChanged(7);
            } else {
                notifyWifiCallStateChanged(12);
            }
            resetRetryManager();

            if (mRtype == 0) {
                if (mLostSignal && mProfile == 0) {
                    showDialog(6);
                } else if (mLostPackets
                        && mProfile == 0) {
                    WfcLog.d("Shouldn't be here to show lost packets");
                    showDialog(7);
                } else if (mHandoverFailure) {
                    WfcLog.d("dismissNotification: DIALOG_HANDOVER_TO_VOLTE_FAILS");
                    showDialog(9);
                } else if (mNoVoLTEToHandover) {
                    WfcLog.d("dismissNotification: DIALOG_WIFI_LOST_AND_NO_LTE_NET_TO_HO");
                    showDialog(10);
                }
            }
            mLostSignal = false;
            mLostPackets = false;
            mHandoverFailure = false;
            mNoVoLTEToHandover = false;
            mErrorStackReturn = null;

            return true;
        }
        return false;
    }

    /**
     * An RSSI of -127 or lower is treated as no link and clears the connection flag. Example with
     * rssi_rove_in at -75: -60 gives CONNECTED_ROVE_IN, -80 gives CONNECTED, -127 gives
     * DISCONNECTED.
     */
    private WifiIMS calculateWifiRssi() {
        if (mContext == null) return WifiIMS.OTHERS;

        WifiManager wm =
            (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

        if (wm == null) return WifiIMS.OTHERS;

        int rssi = wm.getConnectionInfo().getRssi();
        WfcLog.d("wifi rssi = " + rssi);
        if (rssi <= -127) {
            setWifiConnected(false);
        }
        if (!isWiFiConnected()) {
            return WifiIMS.DISCONNECTED;
        }
        if (rssi > mRovein) {
            return WifiIMS.CONNECTED_ROVE_IN;
        }
        return WifiIMS.CONNECTED;

    }

    /**
     * Runs for a text containing ER06 or when forced. Under the limit and with no check pending it
     * counts a reread, asks for the ISIM records to be reread and arms the check alarm, whose
     * handler either finds an IMPU and resets or calls back with force. With a limit of 3, three
     * rereads are made and the fourth call arms the stop alarm instead, whose handler resets the
     * count to 0.
     */
    private void reReadISimRecords(String content, boolean force) {
        if (!TextUtils.isEmpty(content) && content.contains("ER06") || force) {
            resetRetryManager();
            if (mReadImpuCount >= mReadImpuLimit) {
                if (mStopImpuIntent != null) {
                    mAlarmManager.cancel(mStopImpuIntent);
                }
                mStopImpuIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(INTENT_STOP_CHECK_IMPU_ALARM), 0);
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()
                        + mResources.getInteger(R.integer.delayed_stop_check_impu),
                        mStopImpuIntent);
                mReadImuLimitReached = true;
                return;
            }

            if (mReadImpuIntent == null) {
                mReadImpuCount++;
                mContext.sendBroadcast(new Intent("com.movial.reread_isim_records"));
                mReadImpuIntent = PendingIntent.getBroadcast(mContext, 0,
                    new Intent(INTENT_CHECK_IMPU_ALARM), 0);
                mAlarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime()
                        + mResources.getInteger(R.integer.delayed_check_impu),
                        mReadImpuIntent);
            }
        }
    }

    /**
     * True when at least one IMPU entry is non-blank after trimming.
     */
    private boolean checkImpu() {
        String[] impu = TelephonyManager.getDefault().getIsimImpu();
        if (impu != null && impu.length > 0) {
            for (int ind = 0; ind < impu.length; ind++) {
                if (impu[ind] != null && impu[ind].trim().length() != 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Reads the global airplane-mode setting; a missing value counts as off.
     */
    private boolean isAirplaneModeOn() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    /**
     * Out of service counts as on; only POWER_OFF counts as off.
     */
    private boolean isGsmRadioOn() {
        WfcLog.d("radio state = " + sGsmRadioState);
        return (sGsmRadioState != ServiceState.STATE_POWER_OFF);
    }

    /**
     * Low when cellular is out of service or off, when no signal strength has arrived yet, or when
     * its level is 0.
     */
    private boolean isLowSignal() {
        if (sGsmRadioState != ServiceState.STATE_OUT_OF_SERVICE
                && sGsmRadioState != ServiceState.STATE_POWER_OFF
                && mSignalStrength != null && mSignalStrength.getLevel() != 0) {
            return false;
        }
        return true;
    }

    /**
     * Type 2 runs only in a call registered over Wi-Fi with profile 0: the first three calls beep,
     * the third arms the 30-minute counter reset, from the fourth on it returns; otherwise it
     * falls through to launch the dialog. Types 6, 7, 9 and 10 launch IPDialog with the type; any
     * other type only logs.
     */
    private void showDialog(int type) {
        switch (type) {
            case 2 :
                if (!mIsIncall) {
                    return;
                }

                if (sRegistered == true && mRtype == 1) {
                    if (mProfile != 0) {
                        return;
                    }
                    if ( mOutOfCoverageCounter < 3) {
                        new NotificationTonePlayer(28, 300).start();
                    }
                    mOutOfCoverageCounter++;
                    WfcLog.d("mOutOfCoverageCounter="+mOutOfCoverageCounter);
                    if ((mOutOfCoverageCounter >= 3) && !mHandler.hasMessages(IMS_OUT_OF_COVERAGE_TIMER)){
                        WfcLog.d("send IMS_OUT_OF_COVERAGE_TIMER");
                        Message msg = mHandler.obtainMessage(IMS_OUT_OF_COVERAGE_TIMER);
                        mHandler.sendMessageDelayed(msg, OUT_OF_COVERAGE_TIMER);
                    }
                    if (mOutOfCoverageCounter > 3) return;
                } else {
                    return;
                }

            case 6 :
            case 7 :
            case 9 :
            case 10 :
            Intent intent = new Intent(mContext, IPDialog.class);
            intent.putExtra("dialog_type", type);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
            break;
        }
        WfcLog.d("showDialog: " + type);
    }

    private boolean checkSignalLost(WifiIMS wifi, int type) {
        WfcLog.d("wifiims: " + wifi + ", type: " + type + ", incall: " + mIsIncall);
        return wifi == WifiIMS.DISCONNECTED &&
                type == 1 && mIsIncall;
    }

    /**
     * Removes the lifetime receivers and observers first; if teardown had already started it stops
     * there. Otherwise it marks teardown, removes the WFC receivers and phone listener and clears
     * sRegistered, so doIPServiceUnregistration goes to destroyService, which publishes state 1
     * and removes the sticky broadcasts. An exception skips the remaining steps of its try block.
     */
    private void terminate() {
        WfcLog.d("terminate all");

        try {
            mContext.unregisterReceiver(mAlwaysReceiver);
            mContext.unregisterReceiver(mGBAInitReceiver);
            mContext.getContentResolver().unregisterContentObserver(mObserver_preferred);
            mContext.getContentResolver().unregisterContentObserver(mObserver);
            mContext.getContentResolver().unregisterContentObserver(mOnGPSChangeObserver);
        } catch(IllegalArgumentException e) {
            WfcLog.e("catch IllegalArgumentException");
        } catch (Exception e) {
            WfcLog.e(e.toString());
        }
        if (mDestroy.get() == true) {
            return;
        }
        mDestroy.set(true);
        resetRetryManager();
        try {
            mContext.unregisterReceiver(mReceiver);
            mContext.unregisterReceiver(mEPDGStateListenReceiver);
            mIsRegisteredForIntents = false;
            mIsRegisteredForSimStateChange = false;
            sRegistered = false;
            mWifiFit = WifiIMS.OTHERS;
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
            doIPServiceUnregistration();
        } catch (IllegalArgumentException e) {
            WfcLog.e("catch IllegalArgumentException");
        } catch (Exception e) {
            WfcLog.e(e.toString());
        }
    }

    /***
     * Unregisters the WFC receivers and listener, then deregisters the service.
     */
    private void startToDestroy() {
        WfcLog.d("startToDestroy");
        try {
            mContext.unregisterReceiver(mReceiver);
            mContext.unregisterReceiver(mEPDGStateListenReceiver);
            mIsRegisteredForIntents = false;
            mIsRegisteredForSimStateChange = false;
            sRegistered = false;
            mWifiFit = WifiIMS.OTHERS;
            TelephonyManager tm = (TelephonyManager) mContext.getSystemService(
                    Context.TELEPHONY_SERVICE);
            if (tm != null) {
                tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
            }
        } catch (IllegalArgumentException e) {
            WfcLog.e("catch IllegalArgumentException");
        } catch (Exception e) {
            WfcLog.e(e.toString());
        } finally {
            // Runs even when unregistering threw; with sRegistered cleared above it reaches
            // destroyService, but if an unregister threw first while registered it reports a drop
            // instead.
            doIPServiceUnregistration();
        }
    }

    /**
     * Entry point for full shutdown: terminate, then release the tone generator.
     */
    protected void cleanAll() {
        terminate();
        if (mToneGenerator != null) {
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /**
     * Acts only while mDestroy is set: publishes state 1 (status 2 during teardown), broadcasts
     * unregistered with type 0, removes both sticky broadcasts, stops activity checking and
     * withdraws the low-signal state.
     */
    private void destroyService() {
        WfcLog.d("destroyService = " + String.valueOf(mDestroy.get()));
        if (mDestroy.get() == false) {
            return;
        }

        notifyWifiCallStateChanged(1);
        notifyRegisteredStateChanged(false, 0);

        if (mIntentForReg != null) mContext.removeStickyBroadcast(mIntentForReg);
        if (mIntentForLowSignal != null) mContext.removeStickyBroadcast(mIntentForLowSignal);

        doActivityChecking(false);
        updateWifiNotification(true, true, null);
    }

    private boolean getScreenState(Context context) {
        final PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (pm == null) {
            WfcLog.e("power manager is null");
            return false;
        }
        WfcLog.d("screen is " + (pm.isScreenOn()?"on":"off"));
        return pm.isScreenOn();
    }

    /**
     * Builds mImsMap from ims_policy: each NetworkType text opens a key, MobileNetwork and
     * IMSRegistration texts are appended, and the next NetworkType or a Service element stores the
     * key. Service texts collect until the end under "Service", as do texts of a last NetworkType
     * not followed by either. Example: NetworkType LTE, MobileNetwork X, IMSRegistration ON,
     * Service S gives LTE to {X, ON} and Service to {S}. A parse error becomes a RuntimeException
     * that fails construction.
     */
    private void readImsPolicyFromXml() {

        XmlResourceParser parser = null;
        try {
            parser = mContext.getResources().getXml(R.xml.ims_policy);
        } catch (Exception e) {
            WfcLog.e(e.toString());
            return;
        }
        ArrayList<String> array = new ArrayList<String>();
        try {
            XmlUtils.beginDocument(parser, TAG_POLICY);
            String key = null;
            while (true) {
                XmlUtils.nextElement(parser);
                String name = parser.getName();
                if (name == null) {
                    break;
                }
                if (TAG_NWTYPE.equals(name)) {
                    if (key != null && array.size() != 0) {
                        mImsMap.put(key, array.toArray(new String[array.size()]));
                        key = null;
                        array.clear();

                    }
                    if (parser.next() == XmlPullParser.TEXT) {
                        key = parser.getText();
                    }
                } else if (TAG_MOBILE.equals(name) || TAG_IMSREG.equals(name)) {
                    if (parser.next() == XmlPullParser.TEXT) {
                        array.add(parser.getText());
                    }
                } else if (TAG_SERVICE.equals(name)) {
                    if (key != null && array.size() != 0) {
                        mImsMap.put(key, array.toArray(new String[array.size()]));
                        key = null;
                        array.clear();
                    }
                    if (parser.next() == XmlPullParser.TEXT) {
                        array.add(parser.getText());
                    }
                }
            }
            mImsMap.put("Service", array.toArray(new String[array.size()]));
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
    }

    /**
     * Fills mImsECMap from the chosen error-code XML: each error element's code attribute maps to
     * its text, or to null when it has none. A parse error fails construction.
     */
    private void readImsErrorCodeFromXml() {
        WfcLog.d("readImsErrorCodeFromXml");
        XmlResourceParser parser = null;
        try {
            parser = mResources.getXml(mIsMetroPCS
                    ? R.xml.ims_error_code_metropcs : R.xml.ims_error_code_tmo);
        } catch (Exception e) {
            WfcLog.e(e.toString());
            return;
        }
        String code = null;
        try {
            XmlUtils.beginDocument(parser, TAG_IMSEC);
            String errortag = null;
            while (true) {
                XmlUtils.nextElement(parser);
                errortag = parser.getName();
                if (TextUtils.isEmpty(errortag)) {
                    break;
                }
                if (TAG_ERROR.equals(errortag)) {
                    code = parser.getAttributeValue(null, "code");
                    if (parser.next() == XmlPullParser.TEXT) {
                        String estring = parser.getText();
                        mImsECMap.put(code, estring);
                    } else {
                        mImsECMap.put(code, null);
                    }
                }
            }
        } catch (XmlPullParserException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            parser.close();
        }
    }

    /**
     * Reuses one sticky intent, removing the previous copy first. A registration is broadcast only
     * for type 1, so a mobile registration just removes the old copy; any unregistration is
     * broadcast with its type.
     */
    private void sendRegBroadcast(boolean registered, int type) {
        if (mIntentForReg == null) {
            mIntentForReg = new Intent("com.lge.wfc.action.WFC_REGISTRATION");
            WfcLog.d("new intentForReg");
        } else {
            mContext.removeStickyBroadcast(mIntentForReg);
            WfcLog.d("removeStickyBroadcast intentForReg");
        }

        WfcLog.d("registered = " + registered + ", type = " + type);
        mIntentForReg.putExtra("IMS_REG_STATUS", registered);
        mIntentForReg.putExtra("IMS_REG_TYPE", type);

        if (registered) {
            if (type == 1) {
                mContext.sendStickyBroadcast(mIntentForReg);
            }
        } else {
            mContext.sendStickyBroadcast(mIntentForReg);
        }
    }

    /**
     * Last pair sent; the initial type 99 differs from every type used, so the first call is
     * broadcast.
     */
    private int mPrevRegType =99;
    private boolean mPrevRegStatus = false;
    /**
     * Skips repeats of the same status and type; the direct sendRegBroadcast calls for the E911
     * icon bypass this record, so a later call with the remembered pair is still skipped.
     */
    void notifyRegisteredStateChanged(boolean registered, int type) {
        WfcLog.d("registered = " + registered + ", type = " + type);
        if (mPrevRegStatus == registered && mPrevRegType == type) {
            return;
        }
        mPrevRegStatus = registered;
        mPrevRegType = type;
        sendRegBroadcast(registered, type);
    }

    /**
     * Persists the WFC status for the settings screen: state 2 gives status 3 in progress, 9 gives
     * 2 in progress, 1 gives 0 (2 during teardown), other states give 1 with WFC on, or the off
     * text with 0 (2 during teardown) with WFC off.
     */
    private void sendStatusBroadcast(int state, String summary) {
        int mPrevWFCStatus = WfcDBSetting.getInt(mContext,
                "WFC_SETTINGS_STATUS", 0, 1);
        String mPrevWFCStatusString = WfcDBSetting.getString(mContext,
                "WFC_SETTINGS_SUMMARY", "", 1);
        String mCurrentErrorString = null;
        int mCurrentWFCStatus = 0;
        int mIsWfcOffByServer = WfcDBSetting.getInt(mContext,
                "WFC_OFF_BY_SERVER", 0, 1);
        switch (state) {
            case 2 :
                mCurrentWFCStatus = 3;
                mIsInprogress = 1;
                break;
            case 9 :
                mCurrentWFCStatus = 2;
                mIsInprogress = 1;
                break;
            case 1 :
                mCurrentWFCStatus = mDestroy.get() ? 2 : 0;
                mIsInprogress = 0;
                break;
            default :
                if (isWiFiCallingEnabled()) {
                    mCurrentWFCStatus = 1;
                } else {
                    summary = mWifiStatus[1];
                    mCurrentWFCStatus = mDestroy.get() ? 2 : 0;
                }
                mIsInprogress = 0;
                break;
        }

        WfcLog.i("sendStatusBroadcast : " + state);
        WfcLog.d("sendStatusBroadcast : " + mPrevWFCStatus + " ->" + mCurrentWFCStatus);
        WfcLog.d("sendStatusBroadcast : " + mPrevWFCStatusString + " ->" + summary);

        // While the server-off flag is 1, summaries without "Wi-Fi" are dropped; initErrorStatus
        // clears the flag.
        if (!summary.contains("Wi-Fi") && mIsWfcOffByServer == 1) return;

        // Error summaries (containing REG or ER0) are stored as the error summary, replaced by the
        // generic notification text and set the server-off flag, so later non-Wi-Fi summaries are
        // dropped until it is cleared.
        if (summary.contains("REG") || summary.contains("ER0")) {
            WfcDBSetting.putString(mContext, "WFC_ENABLER_ERROR_SUMMARY",
                    summary, 1);
            mCurrentErrorString = summary;
            summary = mResources.getString(R.string.wfc_tab_notification);
            if (isWfcOffRequired(mCurrentErrorString)) {
                WfcFeatureUtil.setWfcSetting(mContext, false);
            }
            WfcDBSetting.putInt(mContext, "WFC_OFF_BY_SERVER", 1, 1);
        }

        // Example: state 2 twice with the same summary finds status 3 and that text already
        // stored, and writes nothing.
        if (mPrevWFCStatus == mCurrentWFCStatus && mPrevWFCStatusString.equals(summary)) {
            WfcLog.i("return same status/summary");
            return;
        }

        WfcDBSetting.putInt(mContext, "IN_PROGRESS", mIsInprogress, 3);
        WfcDBSetting.putInt(mContext, "WFC_SETTINGS_STATUS", mCurrentWFCStatus, 1);
        WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY",
                summary, 1);
        WfcDBSetting.putString(mContext, "WFC_ENABLER_ERROR_SUMMARY",
                mCurrentErrorString, 1);

    }

    /**
     * Shares its monitor with updateWifiNotification. Disabling also withdraws the low-signal
     * broadcast, which doActivityChecking(false) alone does not.
     */
    private synchronized void controlActivityCheckingTask(boolean enabled) {
        if (enabled) {
            doActivityChecking(true);
        } else {
            mIsWifiNotificationCanceled = true;
            sendLowSignalBroadcast(false);
            if (mTaskStateTimer != null) {
                mTaskStateTimer.cancel();
            }
            mTaskStateTimer = null;
        }
        mActivityCheckingTaskCanceled = !enabled;
    }

    /**
     * Whether the activity timer was last stopped; notifyWifiCallStateChanged checks it to avoid
     * redundant start or stop calls.
     */
    private boolean mActivityCheckingTaskCanceled = false;
    /**
     * True after state 7, false after state 12.
     */
    private boolean mCurrWifiEnabled = false;
    /**
     * Publishes a WFC state: adjusts timers and activity checking for a new state, then builds its
     * text and writes it through sendStatusBroadcast and the DRA broadcaster.
     */
    void notifyWifiCallStateChanged(int state) {
        WfcLog.d("state: " + state + ", mServerNotify: " + mServerNotify);

        // Example: with STOP_RETRY set, a request for state 7 is published as state 10 with
        // mErrorStackReturn or mErrorDefault; states 1 and 9 still pass.
        if ((mServerNotify == ServerNotify.STOP_RETRY
                || mBlockReg.get() == true) && state != 1 && state != 9) {
            state = 10;
        }

        // Any state other than 2 cancels the enabling timer.
        if (state != 2 && mHandler.hasMessages(EVENT_ENABLING_TIMER)) {
            WfcLog.d("EVENT_ENABLING_TIMER was removed");
            mHandler.removeMessages(EVENT_ENABLING_TIMER);
        }

        if (mState != state) {
            mState = state;
            WfcLog.d("mState: " + mState);
            switch (mState) {
                case 12:
                    mCurrWifiEnabled = false;
                    if (!mActivityCheckingTaskCanceled) {
                        controlActivityCheckingTask(false);
                    }
                    break;
                case 2:
                    {
                        // If the IMS provider already shows a Wi-Fi registration, mState stays 2
                        // and nothing is published or timed.
                        sRegistered = isWFCRegistered(mContext);
                        if (sRegistered) {
                            WfcLog.d("do nothing already registered");
                            return;
                        }

                        WfcLog.d("triggering EVENT_ENABLING_TIMER when WFC state is change to Enabling");
                        if (mHandler.hasMessages(EVENT_ENABLING_TIMER)) {
                            mHandler.removeMessages(EVENT_ENABLING_TIMER);
                        }
                        // Clears the server-off flag and arms the two-minute timer; if state 6 is
                        // not reached by then, REG99 is reported with STOP_RETRY.
                        initErrorStatus();
                        mHandler.sendMessageDelayed(Message.obtain(mHandler,
                                EVENT_ENABLING_TIMER), ENABLING_TIMER);
                        break;
                    }
                case 9:
                    WfcLog.d("triggering mEVENT_DISABLING_TIMER when WFC state is change to Disabling");
                    // Five seconds after state 9 the handler resets error state and calls
                    // startToDestroy.
                    if (mHandler.hasMessages(mEVENT_DISABLING_TIMER)) {
                        mHandler.removeMessages(mEVENT_DISABLING_TIMER);
                    }
                    mHandler.sendMessageDelayed(Message.obtain(mHandler,
                                mEVENT_DISABLING_TIMER), DISABLING_TIMER);
                    break;
                // State 7 marks Wi-Fi enabled and falls through with 5 and 10 to restart activity
                // checking.
                case 7:
                    mCurrWifiEnabled = true;
                case 5:
                case 10:
                    if (mActivityCheckingTaskCanceled) {
                        controlActivityCheckingTask(true);
                    }
                    break;
                // States 6 and 8 stop activity checking.
                case 6:
                case 8:
                    if (!mActivityCheckingTaskCanceled) {
                        controlActivityCheckingTask(false);
                    }
                    break;
            }
        } else if (mState == 7 || mState == 12) {
            // A repeated 7 or 12 only resyncs activity checking with the last Wi-Fi enabled state.
            if (mCurrWifiEnabled && mActivityCheckingTaskCanceled) {
                controlActivityCheckingTask(true);
            } else if (!mCurrWifiEnabled && !mActivityCheckingTaskCanceled){
                controlActivityCheckingTask(false);
            }
        }

        if (mIsDraEnabled) {
            IPDraSettings.putDraWfcSettingStatus(mContext.getContentResolver(),
                    "CallSettingWFC", mState);
        }

        String str=null;
        try {
            switch(mState) {
            // State 3 text comes from mErrorCode, with an "Error Code: " prefix when it does not
            // start with "Error"; with a READY SIM an ER06 text stops activity checking.
            case 3:
                str = getErrorCodeString(mErrorCode);
                if (!str.startsWith("Error")) {
                    str = "Error Code: " + str;
                }
                if (sSimState == SimState.SIM_READY && !TextUtils.isEmpty(str)) {
                    if (str.contains("ER06") && !mActivityCheckingTaskCanceled) {
                        controlActivityCheckingTask(false);
                    }
                }
                break;
            // State 10 prefers the stored error text, 11 shows the ER05 entry, other states index
            // mWifiStatus.
            case 10 :
                str = mErrorStackReturn != null ? mErrorStackReturn : mErrorDefault;
                break;
            case 11 :
                str = getErrorCodeString("ER05");
                break;
            default:
                str = mWifiStatus[mState];
                break;
            }

        } catch (Exception e) {
            WfcLog.e("queryLastRegisterFailureReasonData FAILED. "+e.toString());
            str = mWifiStatus[state];
        }

        mWifiCallStateStatus = str;
        WfcLog.d("state = " + mState + ", string = " + str);
        sendStatusBroadcast(mState, str);
        IPDraBroadcaster.broadcastForSVCREG(mContext, mState, str);
    }

    private boolean mPrevLowSignalStatus = false;
    /**
     * Sends the sticky IMS_LOWSIGNAL broadcast with the status; once one exists an equal status is
     * skipped, otherwise the old copy is removed first.
     */
    private void sendLowSignalBroadcast(boolean status) {
        if (mIntentForLowSignal != null) {
            if (mPrevLowSignalStatus == status) {
                return;
            } else {
                mContext.removeStickyBroadcast(mIntentForLowSignal);
            }
        }
        mPrevLowSignalStatus = status;
        mIntentForLowSignal = new Intent("IMS_LOWSIGNAL");
        mIntentForLowSignal.putExtra("IMS_LOWSIGNAL_STATUS", status);
        mContext.sendStickyBroadcast(mIntentForLowSignal);
    }

    /**
     * Connected means supplicant COMPLETED and network CONNECTED; if not, but Wi-Fi fitness is not
     * DISCONNECTED and both states are still connecting, it counts as connected. Only a changed
     * RSSI is reprocessed, and the connected result matters in processConnectivity only for the
     * E911-address recovery.
     */
    public void notifyRssiChange(int rssi) {
        SupplicantState suppState = mWifiManager.getConnectionInfo().getSupplicantState();
        NetworkInfo.DetailedState netState = mConnectivityManager.getNetworkInfo(
            ConnectivityManager.TYPE_WIFI) .getDetailedState();
        boolean connected = ((suppState == SupplicantState.COMPLETED)
                && (netState == NetworkInfo.DetailedState.CONNECTED));

        WfcLog.d("suppState= " + suppState + ", netState= " + netState
                + ", mWifiFit= " + mWifiFit);
        if (connected == false && mWifiFit != WifiIMS.DISCONNECTED) {
            if (isConnecting(netState) && isConnecting(suppState)) {
                connected = true;
            }
        }

        WfcLog.d("connected: " + connected
            + ", original: " + mRssi
            + ", new: " + rssi);

        if (mRssi != rssi) {
            mRssi = rssi;
            processConnectivity(connected, ConnectivityManager.TYPE_WIFI);
        }
    }

    private boolean isConnecting(SupplicantState state) {
        return (state == SupplicantState.AUTHENTICATING ||
                state == SupplicantState.ASSOCIATING ||
                state == SupplicantState.ASSOCIATED ||
                state == SupplicantState.FOUR_WAY_HANDSHAKE ||
                state == SupplicantState.GROUP_HANDSHAKE ||
                state == SupplicantState.COMPLETED);
    }

    private boolean isConnecting(NetworkInfo.DetailedState state) {
        return (state == NetworkInfo.DetailedState.CONNECTING ||
                state == NetworkInfo.DetailedState.AUTHENTICATING ||
                state == NetworkInfo.DetailedState.OBTAINING_IPADDR ||
                state == NetworkInfo.DetailedState.CONNECTED ||
                state == NetworkInfo.DetailedState.VERIFYING_POOR_LINK ||
                state == NetworkInfo.DetailedState.CAPTIVE_PORTAL_CHECK);
    }

    /**
     * For access network 1 returns the four block bits of state and drops the rest, the same as
     * state & 0xF; other networks give 0. Example: 22 (binary 10110) gives 6, bad signal plus bad
     * loss.
     */
    public static int getLegacyState(int accessNetwork, int state) {
        final int NETWORK_TYPE_EPDG = 1;
        final int BLOCK_RTP_TIMEOUT = 1<<0;
        final int BLOCK_BAD_SIGNAL = 1<<1;
        final int BLOCK_BAD_LOSS = 1<<2;
        final int BLOCK_BAD_LINK = 1<<3;

        int legacyState = 0;
        if (accessNetwork == NETWORK_TYPE_EPDG) {
            if ((state & BLOCK_RTP_TIMEOUT) != 0) {
                legacyState |= BLOCK_RTP_TIMEOUT;
            }
            if ((state & BLOCK_BAD_SIGNAL) != 0) {
                legacyState |= BLOCK_BAD_SIGNAL;
            }
            if ((state & BLOCK_BAD_LOSS) != 0) {
                legacyState |= BLOCK_BAD_LOSS;
            }
            if ((state & BLOCK_BAD_LINK) != 0) {
                legacyState |= BLOCK_BAD_LINK;
            }
       }
       return legacyState;
    }

    /**
     * Maps a data-connection or ePDG failure reason to an error code, retry policy and drop
     * report.
     */
    private void onNotifyErrorStatus(String apnType, int reason) {
        if (apnType == null) {
            WfcLog.e("apnType is null");
            return;
        }

        WfcLog.i("apnType = " + apnType + ", reason = " + reason);

        switch (reason) {
            // Reasons 1, 2 and the two PDN rejections: ER082 and stop retrying.
            case 1:
            case 2:
            case ePDG_IPSEC_PDN_CONN_REJ:
            case ePDG_IPSEC_PDN_CONN_REJ_WITH_IP_ADDR_INFO:
                /* WFC Deactivation Case.*/
                mErrorCode = "ER082";
                mServerNotify = ServerNotify.STOP_RETRY;
                mErrorStackReturn = "Error: ER082 " + mImsECMap.get("ER082");
                notifyIPServiceRegistration(false);
                break;

            // Reason 4 drops a registered session at once with ER081; unregistered, the second
            // occurrence reports it. The count is not reset here.
            case 4:
                mEPDGerrorCount++;
                if (sRegistered) {
                    mErrorCode = "ER081";
                    notifyIPServiceRegistration(false);
                    break;
                }
                if (mEPDGerrorCount >= 2) {
                    WfcLog.d("FADE Error: In sRegistered FALSE");
                    mErrorCode = "ER081";
                    notifyIPServiceRegistration(false);
                }
                break;

            // Reasons 5 and 6, IKE authentication failure, connection limit and IKE timeout: ER081
            // and stop retrying.
            case 5:
            case ePDG_IPSEC_IKEV2_AUTH_FAILURE:
            case 6:
            case ePDG_IPSEC_MAX_CONN_REACHED:
            case ePDG_IPSEC_IKEV2_MSG_TIMEOUT:
                /* WFC Deactivation Case.*/
                mErrorCode = "ER081";
                mServerNotify = ServerNotify.STOP_RETRY;
                mErrorStackReturn = "Error: ER081 " + mImsECMap.get("ER081");
                notifyIPServiceRegistration(false);
                break;

            // Ignored in state 1; while unregistered they report REG99 with limited retries.
            case 26:
            case 30:
            case 31:
                if (mState == 1) {
                    return;
                }
                if( !sRegistered ) {
                    mErrorCode = "REG99";
                    mServerNotify = ServerNotify.LIMIT_RETRY;
                    mErrorStackReturn = null;
                    notifyIPServiceRegistration(false);
                }
                break;

            // Reported as ER081 only for a registered session, without changing the retry policy.
            case 27:
            case 1003:
            case 2000:
                /* WFC Deactivation Case.*/
                if (sRegistered) {
                    mErrorCode = "ER081";
                    notifyIPServiceRegistration(false);
                }
                break;

            // Packet loss or RTP timeout: during a registered call it marks lost packets (dialog 7
            // in profile 0) and drops with type 0; otherwise ER081.
            case ePDG_FAIL_BAD_LOSSINWIFI:
            case ePDG_FAIL_RTP_TIMEOUT:
                if (mIsIncall && sRegistered) {
                    mLostPackets = true;
                    setRegType(0);
                    notifyIPServiceRegistration(false);
                    break;
                }
                mErrorCode = "ER081";
                notifyIPServiceRegistration(false);
                break;

            // Handover failure: unregistered means REG99 and stop retrying; registered is only
            // logged.
            case ePDG_FAIL_HANDOVER_FAIL:
               if( !sRegistered ) {
                   WfcLog.d("CD03 case : VOLTE -> WFC FAIL");
                   mErrorCode = "REG99";
                   mServerNotify = ServerNotify.STOP_RETRY;
                   notifyIPServiceRegistration(false);
               } else {
                   if(mIsIncall) {
                       WfcLog.d(" WFC -> IMS InCall Handover FAIL");
                   } else {
                       WfcLog.d(" WFC -> IMS Idle Handover FAIL");
                   }
               }
               break;

            // Network lost: a registered call drops with lost packets, a registered idle session
            // is kept, unregistered gives REG99 and stop retrying.
            case ePDG_FAIL_NETWORK_LOST:
                if (sRegistered) {
                    if (mIsIncall) {
                        mLostPackets = true;
                        setRegType(0);
                        notifyIPServiceRegistration(false);
                    }
                    break;
                }
                mErrorCode = "REG99";
                mServerNotify = ServerNotify.STOP_RETRY;
                notifyIPServiceRegistration(false);
                break;

            // IKE configuration and DNS failures: ER041 and stop retrying.
            case ePDG_IPSEC_IKEV2_CONFIG_FAILURE:
            case ePDG_IPSEC_DNS_RESOLUTION_TIMEOUT:
            case ePDG_IPSEC_DNS_RESOLUTION_NAME_FAILURE:
            case ePDG_IPSEC_DNS_RESOLUTION_CONFIG_FAILURE:
            case ePDG_IPSEC_DNS_RESOLUTION_FAILURE:
                /* WFC Deactivation Case.*/
                mErrorCode = "ER041";
                mServerNotify = ServerNotify.STOP_RETRY;
                mErrorStackReturn = "Error: ER041 " + mImsECMap.get("ER041");
                notifyIPServiceRegistration(false);
                break;

            case 131072:
                /* DO NOTHING */
                return;

            // Other reasons: lost packets during a registered call; otherwise, outside state 1 and
            // unregistered, REG99 with limited retries.
            default:
                if (mIsIncall && sRegistered) {
                    mLostPackets = true;
                    setRegType(0);
                    notifyIPServiceRegistration(false);
                } else if (mState != 1) {
                    if( !sRegistered ) {
                        mErrorCode = "REG99";
                        mServerNotify = ServerNotify.LIMIT_RETRY;
                        mErrorStackReturn = null;
                        notifyIPServiceRegistration(false);
                    }
                }
                break;
         }
    }
    /**
     * Acts on ePDG block bits for access network 1 only. The switch matches the whole value, so
     * only a single bit of 2, 4 or 8 gets its own case; RTP timeout alone (1) or any combination
     * takes the default branch.
     */
    private void onNotifyePDGblockinfo(int accessNetwork, int state) {

        if (accessNetwork != 1/*NETWORK_TYPE_EPDG*/) {
            WfcLog.d("do not notify accessNetwork=" + accessNetwork);
            return;
        }
        if (state == -1) {
            WfcLog.d("no state infor");
            return;
        }

        WfcLog.d("accessNetwork=" + accessNetwork + ", state=" + state);

        int legacyState = getLegacyState(accessNetwork, state);

        if (legacyState == 0) {
            return;
        }

        WfcLog.d("legacyState = " + legacyState);

        switch (legacyState) {
            // Bad signal while unregistered publishes state 4; registered is only logged.
            case 2: /* BLOCK_BAD_SIGNAL */
                if (sRegistered) {
                    WfcLog.d("BLOCK_BAD_SIGNAL is received in WFC registered");
                    break;
                }
                notifyWifiCallStateChanged(4);
                break;

            // Bad loss during a registered call shows dialog 7 in profile 0 and keeps the session;
            // otherwise REG99 and stop retrying.
            case 4: /* BLOCK_BAD_LOSS */
                if (mIsIncall && sRegistered) {
                    if (mProfile == 0) {
                        showDialog(7);
                    }
                } else {
                    mErrorCode = "REG99";
                    mServerNotify = ServerNotify.STOP_RETRY;
                    notifyIPServiceRegistration(false);
                }
                break;

            case 8: /* BLOCK_BAD_LINK */
                mErrorCode = "ER081";
                mServerNotify = ServerNotify.STOP_RETRY;
                mErrorStackReturn = "Error: ER081 " + mImsECMap.get("ER081");
                notifyIPServiceRegistration(false);
                break;

                // REG99 with LIMIT_RETRY and the count preset to 4, so the increment to 5 in
                // notifyIPServiceRegistration stops retries for any limit below 5. Example: value
                // 6 takes this path.
                default :
                mErrorCode = "REG99";
                mServerNotify = ServerNotify.LIMIT_RETRY;
                mRetryCount = 4;
                notifyIPServiceRegistration(false);
                break;
        }
    }

    /**
     * Handles EVENT_NOTIFY_LOST_ALERT, which the ePDG receiver posts when neither LTE nor IWLAN is
     * available; it works like showDialog type 2 without the profile and type checks. During a
     * registered call the first three alerts beep and show dialog 2, the third arms the 30-minute
     * reset, later ones do nothing until the reset or the call ends.
     */
    private void onNotifyLostAlert() {
        WfcLog.d("onNotifyLostAlert(): enter");
        if (mIsIncall && sRegistered == true) {
            if (mOutOfCoverageCounter < 3) {
                if (mToneGenerator == null) {
                    initToneGenerator();
                }
                new NotificationTonePlayer(28, 300).start();
            }
                    mOutOfCoverageCounter++;
                    WfcLog.d("mOutOfCoverageCounter="+mOutOfCoverageCounter);
                    if ((mOutOfCoverageCounter >= 3)
                        && !mHandler.hasMessages(IMS_OUT_OF_COVERAGE_TIMER)){
                        WfcLog.d("send IMS_OUT_OF_COVERAGE_TIMER");
                        Message msg = mHandler.obtainMessage(IMS_OUT_OF_COVERAGE_TIMER);
                        mHandler.sendMessageDelayed(msg, OUT_OF_COVERAGE_TIMER);
                    }
                    if (mOutOfCoverageCounter > 3) return;

                Intent intent = new Intent(mContext, IPDialog.class);
                intent.putExtra("dialog_type", 2);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mContext.startActivity(intent);
        }
    }

    /**
     * Plays one tone on its own thread for the given milliseconds, so the caller does not wait;
     * does nothing if the shared tone generator is missing.
     */
    private class NotificationTonePlayer extends Thread {
        int mToneId;
        int mToneLength;
        NotificationTonePlayer(int toneId, int toneLength) {
            mToneId = toneId;
            mToneLength = toneLength;
        }
        @Override
        public void run() {
            if (mToneGenerator != null) {
                WfcLog.d("run(toneId = " + mToneId + ")");
                mToneGenerator.startTone(mToneId);
                SystemClock.sleep(mToneLength);
                mToneGenerator.stopTone();
            }
        }
    };

    /**
     * Creates the shared tone generator once, on the voice-call stream at volume 80; a failure
     * leaves it null, which silences NotificationTonePlayer.
     */
    private void initToneGenerator() {
        if (mToneGenerator != null) {
            return;
        }
        WfcLog.d("create a ToneGenerator");
        try {
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 80);
        } catch(RuntimeException e) {
            WfcLog.e("failed to create ToneGenerator" + e.toString());
            mToneGenerator = null;
        }
    }

    /**
     * Turns ePDG broadcasts into handler messages: an ims data-connection failure with a non-zero
     * cause code becomes EVENT_NOTIFY_ERROR_STATUS, and an ims RAT list with neither LTE nor
     * IWLAN, including an empty list, becomes EVENT_NOTIFY_LOST_ALERT.
     */
    private final BroadcastReceiver mEPDGStateListenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            WfcLog.i("receive intent " + action);

            if ("android.intent.action.PRECISE_DATA_CONNECTION_STATE_CHANGED"
                    .equals(action)) {
                String apnType = (String) intent.getExtra("apnType");
                if (apnType == null) return;
                if (apnType.equals("ims")) {
                    String failCause = (String)intent.getExtra("failCause");
                    if (failCause == null) return;
                    int errorcode = DcFailCause.fromText(failCause);
                    if (errorcode != 0) {
                        mHandler.sendMessage(mHandler.obtainMessage(
                            EVENT_NOTIFY_ERROR_STATUS, errorcode, 0, apnType));
                    }
                }
            } else if ("com.lge.intent.action.ACTION_SMOOTHED_RAT_AVAILABILITY_INFO".equals(action)) {
            	String[] apnList = intent.getStringArrayExtra("apnTypes");
            	AvailableRatInfo ari = (AvailableRatInfo) intent.getExtra("rats");
            	WfcLog.d("received ACTION_SMOOTHED_RAT_AVAILABILITY_INFO ari = " + ari);
                if (apnList != null && apnList.length > 0
                        && "ims".equals(apnList[0]) && ari != null) {
                	// 14: LTE, 18: IWLAN radio technology
                	for (int i = 0; i < ari.rats.length; i++) {
                		if (14 == ari.rats[i].intValue() ||
                				18 == ari.rats[i].intValue()) return;
                	}
                	WfcLog.d("No LTE or Wi-Fi - Send EVENT_NOTIFY_LOST_ALERT");
                	mHandler.sendMessage(mHandler.obtainMessage(EVENT_NOTIFY_LOST_ALERT));
                }
            }
        }
    };

    /**
     * Main WFC receiver, registered by registerConnectivityReceiver and registerForSimStateChange
     * and removed by terminate and startToDestroy.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            WfcLog.d("action = " + action);
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Wi-Fi on/off also clears the server-off flag and re-evaluates the auto
                // preference.
                processWifiChanged(
                    intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,
                        WifiManager.WIFI_STATE_UNKNOWN));
                    WfcLog.d("processAutoPreferenceChange - wifi state changed");
                    initErrorStatus();
                    processAutoPreferenceChange();
            } else if (WifiManager.RSSI_CHANGED_ACTION.equals(action)) {
                // The current mRssi is the default, so a broadcast without the extra changes
                // nothing.
                notifyRssiChange(intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, mRssi));
            } else if ("android.intent.action.ANY_DATA_STATE".equals(action)) {
                // Mobile data counts as connected when the state extra equals CONNECTED.
                processConnectivity(intent.getStringExtra("state")
                        .equals("CONNECTED"),
                        ConnectivityManager.TYPE_MOBILE);
            } else if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                initErrorStatus();
                processSimState(intent.getStringExtra("ss"));
            } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                // Airplane mode with profile 0, the radio off and Wi-Fi off (state 12) publishes
                // state 8.
                if (isAirplaneModeOn() && mProfile == 0
                        && !isGsmRadioOn() && mState == 12) {
                    notifyWifiCallStateChanged(8);
                }
            } else if ("com.movial.ACTION_SHUTDDOWN".equals(action)) {
                doIPServiceUnregistration();
            } else if (INTENT_CHECK_IMPU_ALARM.equals(action)) {
                // IMPU check alarm: an IMPU ends the cycle and rechecks registration; otherwise
                // another reread is forced, up to the limit.
                if (checkImpu()) {
                    mReadImpuCount = 0;
                    if (mReadImpuIntent != null) {
                        mAlarmManager.cancel(mReadImpuIntent);
                    }
                    mReadImpuIntent = mStopImpuIntent = null;
                    // IMPU is available now, check registration again
                    processRegCheck ();
                } else {
                    mReadImpuIntent = null;
                    reReadISimRecords(null, true);
                }
            } else if (INTENT_STOP_CHECK_IMPU_ALARM.equals(action)) {
                // End of the IMPU cycle: cancel the pending check and reset the count, so
                // doIPServiceRegistration may proceed again.
                if (mReadImpuIntent != null) {
                    mAlarmManager.cancel(mReadImpuIntent);
                }
                mReadImpuIntent = mStopImpuIntent = null;
                mReadImpuCount = 0;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // Screen state gates the activity timer, which only starts with the screen on.
                mIsScreenOn = false;
                doActivityChecking (false);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                mIsScreenOn = true;
                doActivityChecking (true);
            } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
                // Data in service lifts a voice out-of-service state to in service. With the radio
                // not off, the check runs, or during teardown, unless state 2 or 9 was last
                // published, the WFC receivers are removed.
                Bundle data = intent.getExtras();
                ServiceState serviceState = ServiceState.newFromBundle(data);
                sGsmRadioState = serviceState.getState();
                mIsRoaming = serviceState.getVoiceRoaming();
                if (sGsmRadioState == ServiceState.STATE_OUT_OF_SERVICE
                        && serviceState
                        .getDataRegState() == ServiceState.STATE_IN_SERVICE) {
                    sGsmRadioState = ServiceState.STATE_IN_SERVICE;
                }
                WfcLog.d("processAutoPreferenceChange - Service state changed");
                processAutoPreferenceChange();
                if (isGsmRadioOn()) {
                    if (mDestroy.get() == false) {
                        processRegCheck();
                    } else {
                        if (mIsInprogress != 1) {
                            startToDestroy();
                        }
                    }
                }
            } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo ni = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only a DISCONNECTED Wi-Fi network state is acted on here; connections arrive
                // through CONNECTIVITY_ACTION.
                if (ni.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                    processConnectivity(false, ConnectivityManager.TYPE_WIFI);
                }
            } else if (action.equals("com.lge.ims.service.uc.processingINVITEMsg")) {
                // An INVITE over LTE marks the call as not Wi-Fi and, for E911 while registered,
                // hides the WFC icon with an unregistered broadcast that onCallStateChanged
                // restores at idle. Over Wi-Fi, state 1 marks a Wi-Fi call when registered and
                // state 0 clears it outside a call.
                int nState = intent.getIntExtra("state", 0);
                String nRat = intent.getStringExtra("rat");
                WfcLog.d("processingINVITEMsg. rat : " + nRat
                   + ", state : " + nState);
                if(IMS_RAT_LTE.equals(nRat)){
                    mIsWiFicall = false;
                    if(sRegistered == true && mIsEmergencyDialing) {
                        /* Disable WFC Icon - Handle case for E911 over LTE. */
                        WfcLog.d("Disable WFC Icon. it is E911 over LTE");
                        sendRegBroadcast(false, mRtype);
                    }
                } else {
                    if (nState == 1) {
                        if (sRegistered == true) {
                            // if incall set WFC icon.
                            mIsWiFicall = true;
                        }
                    } else if(nState == 0) {
                        if(!mIsIncall) {
                            mIsWiFicall =
              false;
                        }
                        WfcLog.d("mIsWiFiCall set to False!! nstate: " + nState + ", callState: " + mIsIncall);
                    }
                }
            } else if (action.equals(INTENT_IMSREGISTRATION_ACTION)) {
                String nRat = intent.getStringExtra("rat");
                String rState = intent.getStringExtra("state");
                String nReason = intent.getStringExtra("reason");
                WfcLog.d("rat: " + nRat + ", state: " + rState + ", reason: " + nReason);
                // Registration events over ePDG.
                if (RAT_EPDG.equals(nRat)) {
                    if (REGISTERED.equals(rState)) {
                        // Registered over Wi-Fi: clear retry state, errors and block, mark Wi-Fi
                        // CONNECTED and end any pending E911-address recovery.
                        setRegType(1);
                        mServerNotify = ServerNotify.NONE;
                        mErrorStackReturn = null;
                        mRetryCount = 0;
                        mEPDGerrorCount = 0;
                        mBlockReg.set(false);
                        initErrorStatus();

                        mWifiFit = WifiIMS.CONNECTED;
                        mIsMissing911Terminated = false;

                        /* WFC Registered during VoLTE call special case handling.*/
                        if ((!mIsWiFicall) && (mIsEmergencyDialing)) {
                            // During an E911 call not on Wi-Fi, a new registration is recorded but
                            // its icon broadcast is withdrawn at once; an existing one is left as
                            // it is.
                            if (sRegistered == true) {
                                WfcLog.d("do not add WFC icon during VoLTE E911 call "
                                    + "while WFC is registered!!");
                            } else {
                                notifyIPServiceRegistration(true);
                                sendRegBroadcast(false, mRtype);
                                WfcLog.d("WFC is registered during VoLTE E911 call!!");
                            }
                        } else /* !(VoLTE E911 call). */ {
                            // Otherwise a registration during a call marks the call as a Wi-Fi
                            // call.
                            if (mIsIncall == true) {
                                // if incall set WFC icon.
                                mIsWiFicall = true;
                            }
                            notifyIPServiceRegistration(true);
                        }
                    } else if (DEREGISTERING.equals(rState)) {
                        // Deregistering over ePDG records type 2 and reports the drop, showing
                        // state 2 first when registered. With a profile other than 1 and Wi-Fi not
                        // DISCONNECTED, notifyIPServiceRegistration then sets STOP_RETRY for type
                        // 2.
                        if (sRegistered == true) {
                            /* WFC -> CSFB Case */
                            setRegType(2);
                            notifyWifiCallStateChanged(2);
                            notifyIPServiceRegistration(false);
                            mIsWiFicall = false;
                            WfcLog.d("WFC -> CSFB Case!!");
                        } else {
                            setRegType(2);
                            notifyIPServiceRegistration(false);
                        }
                    } else if (REGISTERING.equals(rState)) {
                        // Registering: report any current session as dropped and show state 2,
                        // which arms the enabling timer.
                        if (sRegistered == true) {
                            notifyIPServiceRegistration(false);
                        }
                        mServerNotify = ServerNotify.NONE;
                        mErrorStackReturn = null;
                        notifyWifiCallStateChanged(2);
                    }
                    /* ========================================== */
                    /* === REGISTRATION FAILURE CASES HANDLING === */
                    /* ========================================== */
                    else if (SUBSCRIBE_FORBIDDEN.equals(nReason)
                            || NOTIFY_TERMINATED.equals(nReason)) {
                        // Subscription refused or terminated, checked for any other state:
                        // E911-address handling, with recovery pending only if location turns out
                        // to be off.
                        mIsMissing911Terminated = false;
                        initErrorStatus();
                        handleMissingE911AddressError();
                    } else if (SUBSCRIBE_FORBIDDEN_TERMINATE.equals(nReason)) {
                        // Recovery is pending even with location on.
                        mIsMissing911Terminated = true;
                        initErrorStatus();
                        handleMissingE911AddressError();
                    } else if (REG_FAILED.equals(rState)) {
                        // Registration failed: 403 and 500 keep their own error text (REG90,
                        // REG91), other reasons map to REG99; all stop retrying.
                        initErrorStatus();

                        if (TRANSACTION_TIMEOUT.equals(nReason)) {
                            mErrorCode = "REG99";
                        } else if (ESP_IPSEC_FAILED.equals(nReason)) {
                            mErrorCode = "REG99";
                        } else if (ALL_OTHER_FAILURES.equals(nReason)) {
                            mErrorCode = "REG99";
                        } else if ("403".equals(nReason)) {
                            mErrorStackReturn = "Error: REG90 "
                                    + mImsECMap.get("REG90");
                            mErrorCode = "REG90";
                            // DRA also records status 13 for a 403.
                            if (mIsDraEnabled) {
                                WfcLog.d("[DR] Sending UNREGISTERED_403");
                                IPDraSettings.putDraWfcSettingStatus(
                                        mContext.getContentResolver(),
                                        "CallSettingWFC",
                                        13);
                            }
                        } else if ("500".equals(nReason)) {
                            mErrorStackReturn = "Error: REG91 "
                                    + mImsECMap.get("REG91");
                            mErrorCode = "REG91";
                        } else {
                            mErrorCode = "REG99";
                        }

                        mServerNotify = ServerNotify.STOP_RETRY;
                        notifyIPServiceRegistration(false);
                    } else {
                        // IDLE over ePDG: during a call in profile 0 this is a lost signal; in
                        // other profiles a dropped Wi-Fi data call is CD04 without LTE to hand
                        // over to, or CD05 with LTE. A session still registered afterwards drops
                        // with state 5 in profile 1 while cellular is in service, otherwise with
                        // REG99.
                        if (IDLE.equals(rState)) {
                            WfcLog.d("mIsIncall: " + mIsIncall);
                            if (mIsIncall) {
                                if(mProfile == 0){
                                    mLostSignal = true;
                                    setRegType(0);
                                    notifyIPServiceRegistration(false);
                                } else {
                                    WfcLog.d("mIsWiFicall: " + mIsWiFicall);
                                    if (mIsWiFicall && isInDataCall()) {
                                        TelephonyManager tm = TelephonyManager.getDefault();
                                        int networkType = tm.getNetworkType();
                                        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
                                            WfcLog.d("CD04 case : WFC -> VOLTE FAIL");
                                            mErrorCode = "CD04";
                                            mErrorStackReturn = "Error: CD04 "
                                                    + mImsECMap.get("CD04");
                                            mNoVoLTEToHandover = true;
                                            setRegType(0);
                                            notifyIPServiceRegistration(false);
                                        } else {
                                            WfcLog.d("CD05/06 case : WFC -> VOLTE FAIL");
                                            mErrorCode = "CD05";
                                            mErrorStackReturn = "Error: CD05 "
                                                    + mImsECMap.get("CD05");
                                            mHandoverFailure = true;
                                            setRegType(0);
                                            notifyIPServiceRegistration(false);
                                        }
                                    }
                                }
                            }
                            if (sRegistered == true) {
                                if (mProfile == 1 &&
                                    sGsmRadioState == ServiceState.STATE_IN_SERVICE) {
                                    mServerNotify = ServerNotify.NONE;
                                    notifyWifiCallStateChanged(5);
                                    setRegType(0);
                                    notifyIPServiceRegistration(
                                        false);
                                } else {
                                    /* WFC Deactivation Case. */

                                    mErrorCode = "REG99";
                                    notifyIPServiceRegistration(
                                        false);
                                }
                            }
                        }
                    }
                } else if (IDLE.equals(rState)) {
                    // IDLE on another RAT: report a registered session as dropped.
                    if (sRegistered == true) {
                        notifyIPServiceRegistration(false);
                    }
                } else if (REGISTERED.equals(rState)) {
                    // IMS registered on another RAT: type 2. Coming from a Wi-Fi registration,
                    // profile 1 shows state 5 and other profiles report REG99 and stop retrying;
                    // either way the drop report runs, and a call in progress stops counting as a
                    // Wi-Fi call.
                    if (sRegistered == true) {
                        setRegType(2);
                        if (mProfile == 1) {
                            mServerNotify = ServerNotify.NONE;
                            notifyWifiCallStateChanged(5);
                            notifyIPServiceRegistration(false);
                        } else {
                            mErrorCode = "REG99";
                            mServerNotify = ServerNotify.STOP_RETRY;
                            notifyIPServiceRegistration(false);
                        }
                    } else {
                        setRegType(2);
                        notifyIPServiceRegistration(false);
                    }
                    if (mIsIncall == true) {
                        // if incall reset WFC icon.
                        mIsWiFicall = false;
                    }
                }
            } else if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                 /**
                 * WFC Registered during VoLTE call special case handling.
                 */
               if (sRegistered == true) {
                   makeMOCall = true;
                } else {
                   makeMOCall = false;
                }

                // An emergency or potential emergency number sets mIsEmergencyDialing, which keeps
                // the radio on in profile 0 and drives the E911 icon handling until the call goes
                // idle; makeMOCall mirrors sRegistered at dial time.
                String phoneNumber = intent.getStringExtra(
                    Intent.EXTRA_PHONE_NUMBER);
                if (phoneNumber != null && (PhoneNumberUtils. isEmergencyNumber(phoneNumber)
                    || mContext.getSystemService(TelephonyManager.class).isPotentialEmergencyNumber(phoneNumber))) {
                    mIsEmergencyDialing = true;
                }
            } else if (action.equals(INTENT_IMS_NOT_READY)) {
                String reasonInfo = intent.getStringExtra("reason");
                WfcLog.d("IMS_NOT_READY reason : " + reasonInfo);
                // P-CSCF or local IP failure reports REG99 without changing the retry policy;
                // missing user info or GBA publishes state 11 unless the SIM is absent.
                if (GET_PCSCF_IP_FAILED.equals(reasonInfo) ||
                        GET_LOCAL_IP_FAILED.equals(reasonInfo)) {
                    WfcLog.d("REG99 CASE");
                    mErrorCode = "REG99";
                    notifyIPServiceRegistration(false);
                } else if(NO_USER_INFO.equals(reasonInfo) || GBA_NOT_SUPPORTED.equals(reasonInfo)) {
                    WfcLog.d("ER05 CASE");
                    if(sSimState != SimState.SIM_ABSENT) {
                        notifyWifiCallStateChanged(11);
                    }
                }
            } else if ("com.lge.action.VOLTE_CHANGED_INFO".equals(action)) {
                // Refreshes platform support, which gates the low-signal broadcast.
                mIsWfcEnabledByPlatform = isTmusWfcSupported();
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it runs on the looper of the thread that created
     * this object; the ePDG receiver, the phone listener and the timers post here.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            WfcLog.d("handleMessage what = " + msg.what);
            switch (msg.what) {
                case EVENT_IPSERVICE_REGISTERED_STATUS:
                    WfcLog.d("EVENT_IPSERVICE_REGISTERED_STATUS received");
                    // Two-second recheck after a drop, skipped if registration came back.
                    if(!sRegistered) {
                            processRegCheck();
                    }
                    break;
                case EVENT_NOTIFY_ERROR_STATUS:
                    WfcLog.d("EVENT_NOTIFY_ERROR_STATUS received");
                    onNotifyErrorStatus((String)msg.obj, msg.arg1);
                    break;
                case EVENT_NOTIFY_BLOCK_STATUS:
                    WfcLog.d("EVENT_NOTIFY_BLOCK_STATUS received");
                    onNotifyePDGblockinfo(msg.arg1, msg.arg2);
                    break;
                case EVENT_NOTIFY_LOST_ALERT:
                    WfcLog.d("EVENT_NOTIFY_LOST_ALERT received");
                    onNotifyLostAlert();
                    break;
                case IMS_OUT_OF_COVERAGE_TIMER:
                    WfcLog.d("IMS_OUT_OF_COVERAGE_TIMER received");
                    // Thirty minutes after the third alert the counter resets so alerts can sound
                    // again.
                    mOutOfCoverageCounter = 0;
                    break;
                // Four seconds after a radio power change.
                case EVENT_RADIO_STATUS_CHANGED:
                    WfcLog.d("EVENT_RADIO_STATUS_CHANGED received");
                    processRegCheck();
                    break;
                case EVENT_ENABLING_TIMER:
                    WfcLog.d("EVENT_ENABLING_TIMER received");
                    if (mHandler.hasMessages(EVENT_ENABLING_TIMER)) {
                        mHandler.removeMessages(EVENT_ENABLING_TIMER);
                    }
                    // Two minutes after state 2 without reaching state 6: REG99 and stop retrying.
                    if (mState != 6) {
                        WfcLog.d("change WFC status to REG99");
                        mErrorCode = "REG99";
                        mServerNotify = ServerNotify.STOP_RETRY;
                        notifyIPServiceRegistration(false);
                    }
                    break;
                case mEVENT_DISABLING_TIMER:
                    WfcLog.d("mEVENT_DISABLING_TIMER : changing WFC status to off");
                    if (mHandler.hasMessages(mEVENT_DISABLING_TIMER)) {
                        mHandler.removeMessages(mEVENT_DISABLING_TIMER);
                    }
                    // Five seconds after state 9: reset error state and remove the WFC receivers.
                    mErrorCode = "Unknown";
                    mServerNotify = ServerNotify.NONE;
                    mRetryCount = 0;
                    startToDestroy();
                    break;

                case mEVENT_WFC_DRA_INITIAL_STATUS:
                    WfcLog.d("EVENT_WFC_DRA_INITIAL_STATUS received");
                    // Thirty seconds after construction with DRA present: record the current mode
                    // and state.
                    IPDraSettings.putDraWfcPreference(
                        mContext.getContentResolver(),
                        "CallSettingWFCPreference", mProfile);
                    IPDraSettings.putDraWfcSettingStatus(
                        mContext.getContentResolver(),
                        "CallSettingWFC", mState);
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Clears the server-off flag so sendStatusBroadcast publishes non-Wi-Fi summaries again.
     */
    private void initErrorStatus() {
        WfcLog.d("");
        int isWfcDisabledByServer = WfcDBSetting.getInt(mContext,
           "WFC_OFF_BY_SERVER", 0, 1);
        if (isWfcDisabledByServer == 1) {
            WfcDBSetting.putInt(mContext, "WFC_OFF_BY_SERVER", 0, 1);
        }
    }

    /**
     * Returns false for every summary, so sendStatusBroadcast does not switch WFC off.
     */
    private boolean isWfcOffRequired(String summary) {
        return false;
    }

    /**
     * Reads the IMS provider rather than sRegistered, so callers use it to resync the cached flag.
     */
    private boolean isWFCRegistered(Context context) {
        final int networkType = ImsStateProvider.RegState.getNetworkType(context.getContentResolver());
        int imsStatus = ImsStateProvider.RegState.getState(context.getContentResolver());
        // Registered over IWLAN
        return ((imsStatus == 1)
                && (networkType == TelephonyManager.NETWORK_TYPE_IWLAN) ? true : false);
    }

    /**
     * Roaming takes priority: a roaming device in service still gives EPDG.
     */
    private AutoPreference getAutoPreference() {
        return mIsRoaming ? AutoPreference.EPDG
            : (sGsmRadioState == ServiceState.STATE_IN_SERVICE) ? AutoPreference.CELLULAR
            : AutoPreference.DEFAULT;
    }

    /**
     * Platform support for WFC: false when the first WfcFeatureUtil check reports true, otherwise
     * decided by the operator value stored in the WFC DB.
     */
    private boolean isTmusWfcSupported() {
        boolean isFiSimInserted = WfcFeatureUtil.isGoogleFi();
        if (isFiSimInserted) return false;
        return WfcDBSetting.getWfcOperatorFromDB(mContext) == 3 ? true : false;
    }

    /**
     * Switches the WFC mode automatically: roaming sets mode 2, and returning to service after
     * roaming sets mode 1, each with a one-time toast. It acts only when the derived preference
     * changed or an earlier automatic change still awaits its toast; "TRF" builds skip it.
     */
    private void processAutoPreferenceChange() {
        WfcLog.d("");
        if (isTracfone) {
            WfcLog.d("Enhanced Cellular preference is not supported");
            return;
        }

        mAutoPreference = getAutoPreference();
        // Remembering roaming lets the later in-service state switch back to mode 1.
        if (mAutoPreference == AutoPreference.EPDG) {
            mIsRoamingAccessed = true;
        }
        mPreferredModeProfile = WfcFeatureUtil.getWfcMode(mContext);

        WfcLog.d("IsRoaming = " + mIsRoaming
                + " IsInService = " + sGsmRadioState
                + " IsWifiConnected = " + mIsWiFiConnected
                + " Preference mode = " + mPreferredModeProfile
                + " PrevPreferredModeProfile = " + mPrevPreferredModeProfile
                + " AutoPreference = " + mAutoPreference
                + " PrevAutoPreference = " + mPrevAutoPreference
                + "mIsAutoPreferenceChange = " + mIsAutoPreferenceChanged);

        if (mIsAutoPreferenceChanged == false && mAutoPreference == mPrevAutoPreference) {
            return;
        }

        if (mAutoPreference == AutoPreference.CELLULAR) {
            // Example: roaming gives EPDG and mode 2; back home in service gives CELLULAR, mode 2
            // is not 1 and roaming was seen, so mode 1 is written and the toast shows once.
            if (mPreferredModeProfile != 1
                && mIsRoamingAccessed) {
                WfcFeatureUtil.setWfcMode(mContext, 1);
                mPrevPreferredModeProfile = mPreferredModeProfile;
                mIsAutoPreferenceChanged = true;
                mIsRoamingAccessed = false;
            }
            if (mIsToastAppeared == false && mIsAutoPreferenceChanged) {
                Toast.makeText(mContext,
                    R.string.wfc_auto_connection_pref_change, Toast.LENGTH_LONG).show();
                Toast.makeText(mContext,
                    R.string.wfc_auto_connection_pref_change, Toast.LENGTH_LONG).show();
                mIsToastAppeared = true;
                mIsAutoPreferenceChanged = false;
            }
        } else if (mAutoPreference == AutoPreference.EPDG) {
            if (mPreferredModeProfile != 2) {
                WfcFeatureUtil.setWfcMode(mContext, 2);
                mPrevPreferredModeProfile = mPreferredModeProfile;
                mIsAutoPreferenceChanged = true;
            }
            // The EPDG toast waits until Wi-Fi is connected and WFC is on;
            // mIsAutoPreferenceChanged stays true until then, so later calls retry it even with an
            // unchanged preference.
            if (mIsToastAppeared == false && mIsAutoPreferenceChanged
                    && mIsWiFiConnected && isWiFiCallingEnabled()) {
                Toast.makeText(mContext,
                    R.string.wfc_auto_connection_pref_change, Toast.LENGTH_LONG).show();
                Toast.makeText(mContext,
                    R.string.wfc_auto_connection_pref_change, Toast.LENGTH_LONG).show();
                mIsToastAppeared = true;
                mIsAutoPreferenceChanged = false;
            }
        }
        mPrevAutoPreference = mAutoPreference;
        // Re-read after any write so the field matches the stored mode.
        mPreferredModeProfile = WfcFeatureUtil.getWfcMode(mContext);
    }

    /**
     * WFC on/off. Off: unless teardown already started, mark teardown, clear the type, publish
     * state 9 (arming the five-second teardown) and force the radio on outside airplane mode. On:
     * reinitialise, register receivers per operator flag, restart activity checking and apply a
     * changed mode. Both then broadcast IMS_WFC_SWITCH and re-evaluate the auto preference, except
     * a repeated off, which returns first.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            WfcLog.d("ContentObserver onChange");

            boolean mSwitch = false;
            if (isWiFiCallingEnabled() == false) {
                if (mDestroy.get() == true) {
                    return;
                }
                mDestroy.set(true);
                resetRetryManager();
                setRegType(0);
                mWifiFit = parseWifiConnectivity(isWiFiConnected(), WifiIMS.DISCONNECTED);
                notifyWifiCallStateChanged(9);

                if (!isAirplaneModeOn()) {
                    radioControl (true, true);
                }
            } else {
                mSwitch = true;
                initValues(mContext);
                // Other builds register everything now; "TRF"/"NAO" builds need a ready or loaded
                // SIM with platform support, otherwise processSimState registers on LOADED.
                if (!isTracfone && !sIsNAO) {
                    mIsWfcEnabledByPlatform = isTmusWfcSupported();
                    registerConnectivityReceiver(mContext);
                } else {
                    registerForSimStateChange(mContext);
                    if ((sSimState == SimState.SIM_READY || sSimState == SimState.SIM_LOADED)
                            && mIsWfcEnabledByPlatform) {
                        registerConnectivityReceiver(mContext);
                    }
                }
                doActivityChecking (true);
                int newProfile = getWiFiCallingPreference();
                if (newProfile != mProfile) {
                    processProfileChange(mProfile, newProfile);
                }
            }

            // Broadcast for switch update
            WfcLog.d("send switch broadcast : " + mSwitch);
            Intent mSwitch_intent = new Intent("IMS_WFC_SWITCH");
            mSwitch_intent.putExtra("IMS_WFC_SWITCH_STATUS", mSwitch);
            mContext.sendBroadcast(mSwitch_intent);

            WfcLog.d("processAutoPreferenceChange - WFC On Off changed");
            processAutoPreferenceChange();
        }
    };

    /**
     * Mode changes are applied only while WFC is on; switching WFC on applies a pending change.
     */
    private ContentObserver mObserver_preferred = new ContentObserver(
            new Handler()) {

        @Override
        public void onChange(boolean selfChange) {
            if (isWiFiCallingEnabled()) {
                int newProfile = getWiFiCallingPreference();

                if (newProfile != mProfile) {
                    WfcLog.d("profile changed mProfile = " + mProfile + ", newProfile = "
                            + newProfile);
                    processProfileChange(mProfile, newProfile);
                }
            }
        }
    };

    /**
     * Once location is enabled, switches WFC back on if it stopped for a missing E911 address.
     */
    private ContentObserver mOnGPSChangeObserver = new ContentObserver(
            new Handler()) {

                @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            WfcLog.i("GPS Setting onChange");

            WfcLog.d("GPS enabled = " + isGPSEnabled());
            WfcLog.d("mIsMissing911Terminated = " + mIsMissing911Terminated);
        if (isGPSEnabled() && mIsMissing911Terminated) {
                    WfcLog.d("Turn on WFC by GPS");
                    WfcFeatureUtil.setWfcSetting(mContext, true);
                }
            }
    };

    /**
     * Location counts as on when the allowed-providers list contains gps or network.
     */
    private boolean isGPSEnabled() {
        String mAllowedProviders = Settings.Secure.getString(mContext.getContentResolver(),
            Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        boolean mAllowedGPSProviders = false;
        boolean mAllowedNetProviders = false;

        mAllowedGPSProviders = mAllowedProviders.contains("gps");
        mAllowedNetProviders = mAllowedProviders.contains("network");
        WfcLog.d("isGPSON :mAllowedProviders : " + mAllowedGPSProviders +
         "mAllowedNetProviders : " + mAllowedNetProviders);
        return (mAllowedGPSProviders || mAllowedNetProviders);
    }

    /**
     * Package and class name arrays loaded from resources in the constructor.
     */
    private String[] mAppArray = null;
    private String[] mClassArray = null;

    private WifiNotification mWifiCurr, mWifiPrev;

}
