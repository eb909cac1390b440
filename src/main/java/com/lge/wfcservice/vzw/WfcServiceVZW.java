/*
 * Service that, for user 0 only, reacts to boot, SIM state, locale and IMS provisioning changes,
 * deciding whether to show the opt-in notification or turn WFC settings off. init restores the
 * remembered SIM MDN, registers a broadcast receiver and an IMS state observer, and creates the
 * notification helper; cleanup unregisters both. SIM LOADED schedules an MDN check after 2 s, and
 * IMS state changes schedule a provisioning check after 1 s, both through mHandler. A changed MDN
 * or lost VLT/VWF provisioning resets WFC settings. The notification is shown only while
 * def_vowifi_mdn is "0", the DB disable flag is clear and both items are provisioned.
 */
package com.lge.wfcservice.vzw;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.ims.ImsManager;
import com.android.ims.ImsStateProvider;
import com.lge.uicc.LGUiccManager;
import com.lge.wfcservice.WfcServiceManager;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

public class WfcServiceVZW extends Service {
    private static final String TAG = "WFC_WfcServiceVZW";

    /**
     * Debug logging, which includes MDN values, is on for every build type except "user".
     */
    private static final boolean DEBUG_LOG = !"user".equals(Build.TYPE);

    private static final int EVENT_DELAYED_CHECK_MDN = 1001;
    private static final int EVENT_DELAYED_CHECK_PROVISIONING = 1002;

    private static final String WFC_ENABLE_COMPLETE = "com.lge.wfcsettings.enable_complete";
    private static final String ACTION_OPT_IN_NOTIFICATION = "com.lge.wfcsettings.optin_notification";
    private static final String EXTRA_REASON = "reason";
    private static final String REASON_SUCCESS = "success";
    private static final String REASON_CANCEL = "cancel";
    private static final String REASON_NETWORK_ERROR = "network_error";
    private static final String ENABLED = "enabled";

    private static final int VOWIFI_SETTING_ENABLED = 170;
    private static final int WFC_IMS_SETTING_VALUE_OFF = 0;
    private static final int WFC_IMS_SETTING_VALUE_ON = 1;

    private static final String KEY_SIM_STATE = "proxy.sim_state.intent";

    private static final String SHARED_PREFS_WFC_SERVICE_VZW = "wfcservice_vzw";
    private static final String SIM_MDN = "sim_mdn";
    private static final String OPT_IN_NOTIFICATION_DISMISSED = "optin_notification_dismissed";

    private static final int CHECK_PROVISIONING_DELAY = 1000; // 1sec
    private static final int CHECK_MDN_DELAY = 2000;

    /**
     * Compared with mNetworkErrorCount, which counts network_error reasons since the last
     * resetOptInNotification; the third one disables the notification.
     */
    private static final int NETWORK_ERROR_COUNT_LIMIT = 3;

    private Context mContext = null;
    private WfcServiceVZWReceiver mReceiverVzw = null;
    private IntentFilter mIntentFilterVzw;

    private WfcNotification mNotification = null;

    private Handler mHandler = null;
    private ContentObserver mObserver = null;

    private int mNetworkErrorCount = 0;
    /**
     * Last known SIM MDN, compared with TelephonyManager's line-1 number; "-1" is the DB default
     * meaning nothing stored.
     */
    private String mSimMdn = null;
    /**
     * Starts as "UNKNOWN" and is refreshed in init, at boot and on SIM_STATE_CHANGED; the observer
     * ignores IMS changes until it reads "LOADED".
     */
    private String mIccState = "UNKNOWN";

    public WfcServiceVZW() {
        mContext = this;
        mInstance = this;
    }

    private static WfcServiceVZW mInstance = null;

    /**
     * A DB value of "-1" means no MDN stored yet. The value is then migrated from shared
     * preferences, or else from the def_vowifi_mdn setting, and written to the DB. A dismissal
     * recorded in preferences becomes the DB disable flag; mNotification is still null at that
     * point, so only the flag is written.
     */
    public void init() {
        logd("init");

        mSimMdn = getSimMdnFromDB();
        if (mSimMdn.equals("-1")) {
            mSimMdn = getSimMdnFromPreference();
            if (mSimMdn == null) {
                mSimMdn = getVoWiFiMDN();
            }
            setSimMdnToDB(mSimMdn);
            if (isOptInNotificationDismissed()) {
                disableOptInNotification();
            }
        }

        registerVZWReceiver();

        // mHandler exists before the observer registers, so observer callbacks find a handler to
        // post to.
        mHandler = new WfcServiceVZWHandler();
        mObserver = new WfcServiceVZWObserver();
        if (mObserver != null) {
            registerImsObserver(mContext, mObserver);
        }

        mNotification = new WfcNotification(mContext);
        // Initial SIM state, read from the property with "NOT_READY" as fallback, so the observer
        // can act before any SIM broadcast arrives.
        mIccState = getSimState();
        if (DEBUG_LOG) logd("init :: mIccState = " + mIccState);
    }

    public void cleanup() {
        logd("cleanup");

        // Mirrors onCreate: only user 0 registered the receiver and observer, so only user 0
        // unregisters them.
        if (UserHandle.myUserId() == 0) {
            unregisterVZWReceiver();
            if (mObserver != null) {
                unregisterImsObserver(mContext, mObserver);
                mObserver = null;
            }
        }
    }

    @Override
    public void onCreate() {
        logd("onCreate");

        // For other users the service runs with nothing registered and no handler or notification
        // helper.
        if (UserHandle.myUserId() == 0) {
            init();
        }
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        logd("onDestroy");

        cleanup();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        logd("onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        logd("onUnbind");
        super.onUnbind(intent);
        // Returning true makes the system call onRebind for later binds.
        return true;
    }

    private void registerVZWReceiver() {
        // Keeps a second call from registering a second receiver.
        if(mReceiverVzw != null) {
            logi("already registered");
            return;
        }

        logi("registerVZWReceiver");

        mReceiverVzw = new WfcServiceVZWReceiver();
        mIntentFilterVzw = new IntentFilter();

        mIntentFilterVzw.addAction(Intent.ACTION_BOOT_COMPLETED);
        mIntentFilterVzw.addAction("android.intent.action.SIM_STATE_CHANGED");
        mIntentFilterVzw.addAction(ACTION_OPT_IN_NOTIFICATION);
        mIntentFilterVzw.addAction(Intent.ACTION_LOCALE_CHANGED);

        // Priority only orders this receiver among receivers of ordered broadcasts.
        mIntentFilterVzw.setPriority(500);
        registerReceiver(mReceiverVzw, mIntentFilterVzw);
    }

    private void unregisterVZWReceiver() {
        if (mReceiverVzw != null) {
            logi("unregisterVZWReceiver");

            unregisterReceiver(mReceiverVzw);

            mIntentFilterVzw = null;
            mReceiverVzw = null;
        }
    }

    public static String getSimState() {
        return LGUiccManager.getProperty(KEY_SIM_STATE, "NOT_READY");
    }

    private String getVoWiFiMDN() {
        return Settings.System.getString(mContext.getContentResolver(),
                "def_vowifi_mdn");
    }

    /**
     * Writes "0" to both the system setting and the DB copy of the MDN; mSimMdn itself is left
     * unchanged.
     */
    private void resetVoWiFiMDN() {
        Settings.System.putString(mContext.getContentResolver(), "def_vowifi_mdn", "0");
        setSimMdnToDB("0");

    }

    /**
     * Starts at "1", so an exception while reading the IMS config counts as provisioned; only a
     * returned value other than "1", including null, counts as not provisioned.
     */
    private boolean isVoLteProvisioned() {
        String volte = "1";
        try {
            // Uses the phone slot of the default voice subscription.
            ImsManager imsManager = ImsManager.getInstance(mContext, SubscriptionManager.getPhoneId (SubscriptionManager.getDefaultVoiceSubscriptionId ()));
            volte = imsManager.getConfigInterface()
                .getProvisionedStringValue(10);
            if (DEBUG_LOG) logd("isVoLteProvisioned() - VLT = " + volte);
        } catch (Exception e) {
            logd("isVoLteProvisioned() - Exception");
        }
        return "1".equals(volte);
    }

    private boolean isWfcProvisioned() {
        String wfc = "1";
        try {
            ImsManager imsManager = ImsManager.getInstance(mContext, SubscriptionManager.getPhoneId (SubscriptionManager.getDefaultVoiceSubscriptionId ()));
            wfc = imsManager.getConfigInterface().getProvisionedStringValue(
                    VOWIFI_SETTING_ENABLED);
            if (DEBUG_LOG) logd("isWfcProvisioned() - VWF = " + wfc);
        } catch (Exception e) {
            logd("isWfcProvisioned() - Exception");
        }
        return "1".equals(wfc);
    }

    /**
     * A null current number never counts as a change, so an unreadable line-1 number keeps the
     * stored MDN; for example, stored "0" and read "123" returns true.
     */
    private boolean isSimMDNChanged(String currentSimMdn) {
        if(currentSimMdn != null && !currentSimMdn.equals(mSimMdn)) {
            if (DEBUG_LOG) {
                logd("SimMDN has been Changed, old=" + mSimMdn + "," +
                        " new=" + currentSimMdn);
            }
            return true;
        } else
            return false;
    }

    /**
     * Runs 2 s after SIM LOADED. If the number changed, it may restore the manager's previous
     * settings, turns WFC settings off and records the new number. Otherwise it restores previous
     * settings if defaults are loaded, and shows the notification under the same conditions used
     * at boot.
     */
    private void processCheckMDN() {
        TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);

        String strCurrentSimMdn = tm.getLine1Number();
        if(isSimMDNChanged(strCurrentSimMdn)) {
            if (DEBUG_LOG) logd("SIM card (MDN) has been changed. Reset VoWiFi Settings.");
            // mSimMdn still holds the old number here, because updateSimMdn runs afterwards.
            if (mSimMdn.equals("0")) {
                WfcServiceManager sm = WfcServiceManager.getInstance();
                if (sm != null && sm.isDefaultSettingLoaded()) {
                    sm.resetToPreviousSetting();
                }
            }
            resetVoWiFiSettings();
            // Must run after resetVoWiFiSettings, which can write "0" into the DB copy; this then
            // overwrites it with the new number.
            updateSimMdn(strCurrentSimMdn);
        } else {
            WfcServiceManager sm = WfcServiceManager.getInstance();
            if (sm != null && sm.isDefaultSettingLoaded())
                sm.resetToPreviousSetting();
            if (mNotification != null && getVoWiFiMDN().equals("0") &&
                    isOptInNotificationDisabled() == false &&
                    isVoLteProvisioned() && isWfcProvisioned()) {
                mNotification.showOptInNotification();
            }
        }
    }

    /**
     * Runs 1 s after an IMS state change. When both items are provisioned it shows the
     * notification if allowed; when either is de-provisioned it turns WFC settings off.
     */
    private void processCheckProvisioning() {
        if (isVoLteProvisioned() && isWfcProvisioned()) {
            if (mNotification != null && getVoWiFiMDN().equals("0") &&
                    !isOptInNotificationDisabled()) {
                mNotification.showOptInNotification();
            }
        } else {
            if (DEBUG_LOG) logd("processCheckProvisioning :: VLT or VWF are de-provisioned. Reset VoWiFi Settings.");
            resetVoWiFiSettings();
        }
    }

    private void updateSimMdn(String currentSimMdn) {
        mSimMdn = currentSimMdn;
        setSimMdnToDB(currentSimMdn);
    }

    /**
     * DB flag with default false; it is set by success, by cancel or by reaching the network-error
     * limit, and cleared only in resetOptInNotification.
     */
    private boolean isOptInNotificationDisabled() {
        return WfcDBSetting.getBoolean(mContext, "OPT_IN_NOTI_DISABLED", false,
                6);
    }

    private void disableOptInNotification() {
        WfcDBSetting.updateBoolean(mContext, "OPT_IN_NOTI_DISABLED", true,
                6);
        if (mNotification != null)
            mNotification.dismissOptInNotification();
    }

    /**
     * Called at the end of resetVoWiFiSettings. It clears the error count and the disable flag,
     * then shows the notification if both items are provisioned, else removes it.
     */
    private void resetOptInNotification() {
        mNetworkErrorCount = 0;
        WfcDBSetting.updateBoolean(mContext, "OPT_IN_NOTI_DISABLED", false,
                6);
        if (mNotification != null) {
            if (isVoLteProvisioned() && isWfcProvisioned()) {
                mNotification.showOptInNotification();
            } else {
                mNotification.dismissOptInNotification();
            }
        }
    }

    /**
     * Turns WFC and WFC roaming off. Only if WFC had been on does it broadcast enable_complete
     * with enabled=false and notify observers of the global WFC_IMS_ENABLED uri. An exception
     * skips the remaining steps and is only logged.
     */
    private void resetVoWiFiSettings() {
        try {
            if (DEBUG_LOG) logd("resetVoWiFiSettings()");

            // Read before the writes below, so the earlier user choice decides whether listeners
            // are told.
            boolean bPreviousEnabled = WfcFeatureUtil.isWfcEnabledByUser(mContext);
            // Reset VoWiFiSetting value
            WfcFeatureUtil.setWfcSetting(mContext, false);
            // Reset VoWiFiRoamingSetting value
            WfcFeatureUtil.setWfcRoamingSetting(mContext, false);

            if (bPreviousEnabled) {
                Uri uri = Settings.Global.getUriFor(Settings.Global.WFC_IMS_ENABLED);

                ContentResolver cr = mContext.getContentResolver();
                if (cr != null) {
                    Intent intent = new Intent(WFC_ENABLE_COMPLETE);
                    intent.putExtra(ENABLED, false);
                    mContext.sendBroadcast(intent);
                    cr.notifyChange(uri, null);

                    if (DEBUG_LOG) logd("resetVoWiFiSettings() - ToggleOff & notifyChange");
                }
            }

            // Skipped when already "0", which avoids rewriting the setting and the DB copy.
            if (!getVoWiFiMDN().equals("0")) {
                resetVoWiFiMDN();
                if (DEBUG_LOG) logd("resetVoWiFiSettings() - Set VOWIFI_MDN 0");
            }

            resetOptInNotification();
        } catch(Exception e) {
            logd("resetVoWiFiSettings() - Exception");
        }
    }

    private void setSimMdnToDB(String simMdn) {
        WfcDBSetting.updateString(mContext, "SIM_MDN", simMdn,
                6);
    }

    private String getSimMdnFromDB() {
        return WfcDBSetting.getString(mContext, "SIM_MDN", "-1",
                6);
    }

    /**
     * The wfcservice_vzw preferences are only read, here and in isOptInNotificationDismissed, as
     * the source migrated into the DB by init.
     */
    private String getSimMdnFromPreference() {
        String strSimMdn = null;
        SharedPreferences preference = mContext.getSharedPreferences(SHARED_PREFS_WFC_SERVICE_VZW,
                Context.MODE_PRIVATE);
        if (preference != null)
            strSimMdn = preference.getString(SIM_MDN, null);
        return strSimMdn;
    }

    private boolean isOptInNotificationDismissed() {
        boolean isNotificationDismissed = false;
        SharedPreferences preference = mContext.getSharedPreferences(SHARED_PREFS_WFC_SERVICE_VZW,
                Context.MODE_PRIVATE);
        if (preference != null) {
            isNotificationDismissed = preference.getBoolean(OPT_IN_NOTIFICATION_DISMISSED, false);
        }
        return isNotificationDismissed;
    }

    private class WfcServiceVZWReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null) return;

            String action = intent.getAction();
            if(DEBUG_LOG) logd("onReceive() action = " + action);

            // Acts only when the SIM property reads LOADED: if both items are provisioned it shows
            // the notification when allowed, otherwise it turns WFC settings off.
            if(Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                mIccState = getSimState();
                if (DEBUG_LOG) logd("BOOT_COMPLETED : mIccState = " + mIccState);

                if (mIccState.equals ("LOADED")) {
                    if (isVoLteProvisioned() && isWfcProvisioned()) {
                        if (mNotification != null && getVoWiFiMDN().equals("0") &&
                                isOptInNotificationDisabled() == false ) {
                            mNotification.showOptInNotification();
                        }
                    } else {
                        if (DEBUG_LOG) logd("BOOT_COMPLETED : VLT or VWF are de-provisioned. Reset VoWiFi Settings.");
                        resetVoWiFiSettings();
                    }
                }

            } else if("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                // The SIM state arrives in the "ss" extra.
                String iccState = intent.getStringExtra("ss");

                if(DEBUG_LOG) logd("IccState=" + iccState);
                if("LOADED".equals(iccState)) {
                    // Not deduplicated: each LOADED broadcast queues its own MDN check 2 s later.
                    mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_CHECK_MDN, CHECK_MDN_DELAY);
                }

                if (iccState == null) {
                    return;
                }

                if ("SIM_REMOVED".equals(iccState)) {
                    if (mNotification != null)
                        mNotification.dismissOptInNotification();
                }

                // Stored after handling, so the observer starts reacting once LOADED arrives.
                mIccState = iccState;
            } else if(ACTION_OPT_IN_NOTIFICATION.equals(action)) {
                final String strReason = intent.getStringExtra(EXTRA_REASON);
                if(strReason == null) return;

                // success or cancel disables the notification at once; any other reason string is
                // ignored.
                if(strReason.equals(REASON_SUCCESS) || strReason.equals(REASON_CANCEL)) {
                    disableOptInNotification();
                } else if(strReason.equals(REASON_NETWORK_ERROR)) {
                    // Counts toward the limit of 3; for example, counts 1 and 2 keep the
                    // notification and count 3 disables it.
                    mNetworkErrorCount++;
                    if(DEBUG_LOG) logd("NetworkErrorCount = " + mNetworkErrorCount);
                    if(mNetworkErrorCount >= NETWORK_ERROR_COUNT_LIMIT) {
                        disableOptInNotification();
                    }
                }
            } else if (Intent.ACTION_LOCALE_CHANGED.equals(action)) {
                // Re-posts the notification so its strings follow the new locale; this path does
                // not read def_vowifi_mdn.
                if (mNotification != null && !isOptInNotificationDisabled() &&
                        isVoLteProvisioned() && isWfcProvisioned()) {
                    if(DEBUG_LOG) logd("System language has been changed. Update notification.");
                    mNotification.refreshOptInNotification();
                }
            }
        }
    }

    private class WfcServiceVZWHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(msg == null) {
                logd("Message is null");
                return;
            }

            logi("Message(" + msg.what + ")");

            // Any other message code is ignored.
            switch(msg.what) {
                case EVENT_DELAYED_CHECK_PROVISIONING:
                    processCheckProvisioning();
                    break;
                case EVENT_DELAYED_CHECK_MDN:
                    processCheckMDN();
                    break;
            }
        }
    }

    private class WfcServiceVZWObserver extends ContentObserver {
        public WfcServiceVZWObserver(){
            // With a null handler, onChange runs on the delivering thread; it only posts a
            // message, so the checks themselves run on mHandler's thread.
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (!"LOADED".equals(mIccState)) {
                if(DEBUG_LOG) logd("Observer : SIM state is not LOADED");
                return;
            }

            super.onChange(selfChange);
            if (mHandler != null) {
                // hasMessages collapses a burst of changes into one pending check, so all changes
                // within the 1 s window share a single provisioning check.
                if (!mHandler.hasMessages(EVENT_DELAYED_CHECK_PROVISIONING)) {
                    logd("Observer : VLT or VWF have been changed." +
                            " The value will be checked after " + CHECK_PROVISIONING_DELAY + " msec");
                    mHandler.sendEmptyMessageDelayed(EVENT_DELAYED_CHECK_PROVISIONING, CHECK_PROVISIONING_DELAY);
                } else if (DEBUG_LOG)
                    logd("Observer : mHandler is already running");
            } else if (DEBUG_LOG) {
                logd("Observer : mHandler is null");
            }
        }
    }

    public void registerImsObserver(Context context, ContentObserver observer)
    {
        // Registers on the VoLTE state uri, which is the source of the observer's onChange calls.
        ImsStateProvider.VoLteState.registerObserver(context.getContentResolver(), observer);
    }

    public void unregisterImsObserver(Context context, ContentObserver observer)
    {
        ImsStateProvider.VoLteState.unregisterObserver(context.getContentResolver(), observer);
    }

    private void logd(String msg) {
        Log.d(TAG, msg);
    }

    private void logi(String msg) {
        Log.i(TAG, msg);
    }
}
