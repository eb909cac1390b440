/*
 * Keeps exactly one per-operator Wi-Fi calling service running and re-applies carrier default
 * settings when the device's operator changes. A single instance is built through create(), which
 * reads the stored operator and starts the matching service. onBootCompleted() and
 * onCarrierConfigLoaded() set readiness flags and re-run updateActivatedOperator(). That method
 * compares the values stored in WfcDBSetting with what WfcFeatureUtil reports now, stops the other
 * services, rewrites the stored operator and defaults if needed, and starts the chosen service.
 * The static operator fields are shared with other code and are refreshed from the DB on every
 * update.
 */
package com.lge.wfcservice;

import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemProperties;
import android.provider.Settings;
import android.telephony.CarrierConfigManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.ims.ImsStateProvider;
import com.lge.wfcservice.att.WfcServiceGlobal;
import com.lge.wfcservice.canada.IPService_canada;
import com.lge.wfcservice.spr.SPRWfcService;
import com.lge.wfcservice.telus.WfcServiceTLS;
import com.lge.wfcservice.tmus.IPService_tmus;
import com.lge.wfcservice.vzw.WfcServiceVZW;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcCarrierConfigUtil;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;

public class WfcServiceManager extends ContextWrapper {

    /**
     * Operator whose service should be running, mirrored from the WFC_OPERATOR DB key; public
     * static so other code reads it without the instance.
     */
    public static int sWfcOperator = 0;
    /**
     * Operator whose carrier defaults were last loaded, mirrored from the DB_OPERATOR key;
     * updateGlobalSettings() branches on it.
     */
    public static int sDBOperator = 0;

    private static WfcServiceManager mInstance = null;

    private WfcSettingsController mWfcSettingsController = null;

    private Context mContext;
    private Handler mHandler;

    private boolean mBootCompleted = false;
    private boolean mCarrierConfigLoaded = false;
    /**
     * True once updateGlobalSettings() has written carrier defaults; resetToPreviousSetting()
     * clears it again.
     */
    private boolean mDefaultSettingLoaded = false;
    /**
     * User values captured just before carrier defaults overwrite them, so
     * resetToPreviousSetting() can restore them. They stay false and 0 until
     * updateGlobalSettings() first runs.
     */
    private boolean mPreviousEnabled = false;
    private int mPreviousMode = 0;

    /**
     * True when the persist property holds a positive integer; a missing property reads as 0 and
     * gives false.
     */
    private static final boolean OPEN_DEVICE = SystemProperties.getInt("persist.product.lge.ims.volte_open", 0) > 0;

    private WfcServiceManager(Context context) {
        super(context);
        // Assigned before init() runs, so getInstance() already returns this object while the
        // first update is in progress.
        mInstance = this;
        init();
    }

    private void init() {
        // The manager is its own Context, as a wrapper around the one passed to create(), and
        // every DB and service call below goes through it.
        mContext = this;
        WfcLog.i("");
        AppContext.init(mContext);
        mHandler = AppContext.getMainHandler();

        // Switch and summary are cleared on every creation, and again whenever the operator
        // changes in updateActivatedOperator().
        WfcDBSetting.updateString(mContext, "WFC_SETTINGS_SUMMARY", "", 1);
        WfcDBSetting.updateInt(mContext, "WFC_SWITCH", 0, 1);
        // Both readiness flags are still false here, so the update keeps the stored operator: it
        // only stops the other services and starts the stored one. The controller below is
        // therefore built with the operator already in the DB.
        updateActivatedOperator();
        mWfcSettingsController = new WfcSettingsController(mContext, sWfcOperator);
    }

    public static WfcServiceManager getInstance() {
        return mInstance;
    }

    public static WfcServiceManager create(Context context) {
        // Returns the existing instance when one exists and ignores the new context; only the
        // first call builds and initialises the manager.
        return (mInstance == null) ? new WfcServiceManager(context) : mInstance;
    }

    public boolean isBootCompleted() {
        return mBootCompleted;
    }

    public boolean isDefaultSettingLoaded() {
        return mDefaultSettingLoaded;
    }

    /**
     * Puts back the user values saved by updateGlobalSettings(). The mode is skipped when the
     * saved mode is -1.
     */
    public void resetToPreviousSetting() {
        WfcLog.i("resetToPreviousSetting : " + "WFC_IMS_ENABLED=" + mPreviousEnabled);
        WfcFeatureUtil.setWfcSetting(mContext, mPreviousEnabled);

        if (mPreviousMode != -1) {
            WfcLog.i("resetToPreviousSetting : " + "WFC_IMS_MODE=" + mPreviousMode);
            WfcFeatureUtil.setWfcMode(mContext, mPreviousMode);
        }
        mDefaultSettingLoaded = false;
    }

    void onBootCompleted() {
        mBootCompleted = true;
        updateActivatedOperator();
    }

    void onCarrierConfigLoaded() {
        mCarrierConfigLoaded = true;
        updateActivatedOperator();
    }

    /**
     * True only when the IMS call state reads 1 and registration is over IWLAN; every other pair
     * gives false.
     */
    private boolean isInWifiCall() {
        int networkType = ImsStateProvider.RegState.getNetworkType(mContext.getContentResolver());
        int imsStatus = ImsStateProvider.CallState.getState(mContext.getContentResolver());

        if ((imsStatus == 1)
                && (networkType == TelephonyManager.NETWORK_TYPE_IWLAN)) {
            return true;
        }

        return false;
    }


    /**
     * Called at creation, after boot and after carrier config loads, so it must work whether or
     * not it changes anything. For example, with stored WFC_OPERATOR 0 and DB_OPERATOR 0, a
     * supported operator of 2, a current operator of 2 and boot completed, it stops every service
     * but 2's. It then stores DB_OPERATOR=2, loads the carrier defaults, stores WFC_OPERATOR=2,
     * clears switch and summary, tells the controller, and starts WfcServiceGlobal.
     */
    protected void updateActivatedOperator() {
        // The stored values are re-read on each call rather than trusted from the statics, so the
        // DB stays the source of truth.
        sWfcOperator = WfcDBSetting.getInt(mContext, "WFC_OPERATOR", 0, 1);
        sDBOperator = WfcDBSetting.getInt(mContext, "DB_OPERATOR", 0, 1);
        int newWfcOperator = WfcFeatureUtil.getWfcSupportedOperator(mContext);
        int currentOperator = WfcFeatureUtil.getCurrentOperator();

        if (CommonConfig.sDEBUG) {
            WfcLog.i("WFC_OPERATOR : "
                    + WfcFeatureUtil.getOperatorString(sWfcOperator) + " -> "
                    + WfcFeatureUtil.getOperatorString(newWfcOperator));
            WfcLog.i("DB_OPERATOR : "
                    + WfcFeatureUtil.getOperatorString(sDBOperator)
                    + " / Curr OPERATOR : "
                    + WfcFeatureUtil.getOperatorString(currentOperator));
        } else {
            WfcLog.i("WFC_OPERATOR(Old/New)/OPERATOR(DB/New) : "
                    + sWfcOperator + "/" + sDBOperator + "/"
                    + newWfcOperator + "/" + currentOperator);
        }

        // 3 = TMUS, 4 = Canada: these wait for the carrier config only
        if ((newWfcOperator == 3
                || newWfcOperator == 4
                || currentOperator == 3
                || currentOperator == 4)) {
            // For operators 3 and 4, a completed boot alone is not enough. Until carrier config
            // arrives, the previous operator is kept.
            if (!mCarrierConfigLoaded) {
                WfcLog.w("Skip update until boot completed or carrier config loaded. Use prev for Canada/Tmus");
                newWfcOperator = sWfcOperator;
            }
        } else if (!mBootCompleted && !mCarrierConfigLoaded) {
            WfcLog.w("Skip update until boot completed or carrier config loaded. Use prev");
            newWfcOperator = sWfcOperator;
        }

        // Runs before any switch, so a service for any operator other than the target is stopped
        // even when the stored operator does not change.
        stopServiceExcept(newWfcOperator);
        // Defaults are reloaded only on a real switch to an operator in 2..99 whose defaults are
        // not yet stored. A switch to 0 or 1 changes the service but leaves user settings alone.
        if (sDBOperator != currentOperator
                && sWfcOperator != newWfcOperator
                && newWfcOperator > 1
                && newWfcOperator <= 99) {
            WfcLog.w("UPDATE Default Config !!");
            // DB_OPERATOR is written before updateGlobalSettings(), because that method decides on
            // sDBOperator whether to also fill the slot-0 global keys.
            WfcDBSetting.putInt(mContext, "DB_OPERATOR", currentOperator, 1);
            sDBOperator = currentOperator;
            updateGlobalSettings();
        }
        if (sWfcOperator != newWfcOperator) {
            WfcLog.e("SERVICE CHANGED");

            WfcDBSetting.putInt(mContext, "WFC_OPERATOR", newWfcOperator, 1);
            sWfcOperator = newWfcOperator;

            WfcDBSetting.updateInt(mContext, "WFC_SWITCH", 0, 1);
            WfcDBSetting.updateString(mContext, "WFC_SETTINGS_SUMMARY", "", 1);

            if (mWfcSettingsController != null) {
                // The null check covers the call from init(), which runs before the controller is
                // built; an operator change cannot occur there anyway.
                mWfcSettingsController.updateOperator(sWfcOperator);
            }
        }

        // Called even when nothing changed, so a service that was stopped externally is started
        // again. startService(int) does nothing if it is already running.
        startService(sWfcOperator);
    }

    /**
     * Fills the slot-0 Settings.Global keys only where they are absent. A missing key reads as -1,
     * and any value already present, including one set by the user, is kept.
     */
    private void setDefaultSettingsToDB(boolean carrierConfigWfcEnabled, int carrierConfigWfcMode) {
        int initWfcEnabled = Settings.Global.getInt(mContext.getContentResolver(),
                WfcFeatureUtil.getKeyForWfcEnabled(0), -1);
        int initWfcMode = Settings.Global.getInt(mContext.getContentResolver(), WfcFeatureUtil.getKeyForWfcMode(0),
                -1);
        WfcLog.i("init DB Value : " + "WFC_IMS_ENABLED=" + initWfcEnabled + ", WFC_IMS_MODE=" + initWfcMode);

        if (initWfcEnabled == -1) {
            WfcFeatureUtil.setWfcSetting(mContext, carrierConfigWfcEnabled);
        }

        if (initWfcMode == -1) {
            WfcFeatureUtil.setWfcMode(mContext, carrierConfigWfcMode);
        }
    }

    /**
     * Saves the current user values for resetToPreviousSetting(), then writes the carrier-config
     * defaults only where they differ from those values.
     */
    private void updateGlobalSettings() {
        boolean carrierConfigWfcEnabled = WfcCarrierConfigUtil.getBooleanCarrierConfig(mContext,
                CarrierConfigManager.KEY_CARRIER_DEFAULT_WFC_IMS_ENABLED_BOOL);
        int carrierConfigWfcMode = WfcCarrierConfigUtil.getIntCarrierConfig(mContext,
                CarrierConfigManager.KEY_CARRIER_DEFAULT_WFC_IMS_MODE_INT);

        mPreviousEnabled = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        mPreviousMode = WfcFeatureUtil.getWfcMode(mContext);
        WfcLog.i("Load Default : " + "WFC_IMS_ENABLED=" + carrierConfigWfcEnabled + ", WFC_IMS_MODE=" + carrierConfigWfcMode);

        if (mPreviousEnabled != carrierConfigWfcEnabled) {
            WfcFeatureUtil.setWfcSetting(mContext, carrierConfigWfcEnabled);
        }

        if (mPreviousMode != carrierConfigWfcMode) {
            WfcFeatureUtil.setWfcMode(mContext, carrierConfigWfcMode);
        }

        // TMUS, Canada, ATT, SPR
        if (sDBOperator == 3 || sDBOperator == 4
                || sDBOperator == 2 || sDBOperator == 5) {
            setDefaultSettingsToDB(carrierConfigWfcEnabled, carrierConfigWfcMode);
        }
        mDefaultSettingLoaded = true;
    }

    /**
     * Stops every known operator service that is currently running, regardless of the stored
     * operator.
     */
    private void stopAllServices() {
        WfcLog.i("");
        if (isServiceRunning(WfcServiceGlobal.class)) {
            WfcLog.d("stopService ATT");
            mContext.stopService(new Intent(mContext, WfcServiceGlobal.class));
        }
        if (isServiceRunning(IPService_canada.class)) {
            WfcLog.d("stopService CANADA");
            mContext.stopService(new Intent(mContext, IPService_canada.class));
        }
        if (isServiceRunning(SPRWfcService.class)) {
            WfcLog.d("stopService SPR");
            mContext.stopService(new Intent(mContext, SPRWfcService.class));
        }
        if (isServiceRunning(IPService_tmus.class)) {
            WfcLog.d("stopService TMUS");
            mContext.stopService(new Intent(mContext, IPService_tmus.class));
        }
        if (isServiceRunning(WfcServiceVZW.class)) {
            WfcLog.d("stopService VZW");
            mContext.stopService(new Intent(mContext, WfcServiceVZW.class));
        }
        if (isServiceRunning(WfcServiceTLS.class)) {
            WfcLog.d("stopService TELUS");
            mContext.stopService(new Intent(mContext, WfcServiceTLS.class));
        }
    }

    /**
     * Operator-to-service mapping: 2 WfcServiceGlobal, 3 IPService_tmus, 4 IPService_canada, 5
     * SPRWfcService, 6 WfcServiceVZW, 7 WfcServiceTLS. It must match the cases in
     * startService(int). Any other value, such as 0 or 1, stops all six.
     */
    private void stopServiceExcept(int currentOp) {
        if (currentOp != 2 && isServiceRunning(WfcServiceGlobal.class)) {
            WfcLog.d("stopService ATT");
            mContext.stopService(new Intent(mContext, WfcServiceGlobal.class));
        }
        if (currentOp != 4 && isServiceRunning(IPService_canada.class)) {
            WfcLog.d("stopService CANADA");
            mContext.stopService(new Intent(mContext, IPService_canada.class));
        }
        if (currentOp != 5 && isServiceRunning(SPRWfcService.class)) {
            WfcLog.d("stopService SPR");
            mContext.stopService(new Intent(mContext, SPRWfcService.class));
        }
        if (currentOp != 3 && isServiceRunning(IPService_tmus.class)) {
            WfcLog.d("stopService TMUS");
            mContext.stopService(new Intent(mContext, IPService_tmus.class));
        }
        if (currentOp != 6 && isServiceRunning(WfcServiceVZW.class)) {
            WfcLog.d("stopService VZW");
            mContext.stopService(new Intent(mContext, WfcServiceVZW.class));
        }
        if (currentOp != 7 && isServiceRunning(WfcServiceTLS.class)) {
            WfcLog.d("stopService TELUS");
            mContext.stopService(new Intent(mContext, WfcServiceTLS.class));
        }
    }

    /**
     * Distinct from the inherited startService(Intent): the calls inside pass an Intent and go to
     * the ContextWrapper method. Each case returns right after starting its service. Reaching the
     * warning means the service was already running or the operator has no service.
     */
    private void startService(int op) {
        switch (op) {
            case 2:
                if (!isServiceRunning(WfcServiceGlobal.class)) {
                    WfcLog.d("startService ATT");
                    startService(new Intent(this, WfcServiceGlobal.class));
                    return;
                }
                break;
            case 5:
                if (!isServiceRunning(SPRWfcService.class)) {
                    WfcLog.d("startService SPR");
                    startService(new Intent(this, SPRWfcService.class));
                    return;
                }
                break;
            case 4:
                if (!isServiceRunning(IPService_canada.class)) {
                    WfcLog.d("startService CANADA");
                    startService(new Intent(this, IPService_canada.class));
                    return;
                }
                break;
            case 3:
                if (!isServiceRunning(IPService_tmus.class)) {
                    WfcLog.d("startService TMUS");
                    startService(new Intent(this, IPService_tmus.class));
                    return;
                }
                break;
            case 6:
                if (!isServiceRunning(WfcServiceVZW.class)) {
                    WfcLog.d("startService VZW");
                    startService(new Intent(this, WfcServiceVZW.class));
                    return;
                }
                break;
            case 7:
                if (!isServiceRunning(WfcServiceTLS.class)) {
                    WfcLog.d("startService TELUS");
                    startService(new Intent(this, WfcServiceTLS.class));
                    return;
                }
                break;
            default:
                break;
        }
        WfcLog.w("Already started or Nothing to start");
    }

    /**
     * Scans the platform's running-service list for a component whose class name equals the given
     * class's fully qualified name. Integer.MAX_VALUE asks for the whole list.
     */
    private boolean isServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Logs the running state of all six services, only when debug logging is on.
     */
    private void printServiceStatus() {
        if (CommonConfig.sDEBUG) {
            WfcLog.d("===========================");
            WfcLog.d("isServiceRunning ATT : " + isServiceRunning(WfcServiceGlobal.class));
            WfcLog.d("isServiceRunning CANADA : " + isServiceRunning(IPService_canada.class));
            WfcLog.d("isServiceRunning SPR : " + isServiceRunning(SPRWfcService.class));
            WfcLog.d("isServiceRunning TMUS : " + isServiceRunning(IPService_tmus.class));
            WfcLog.d("isServiceRunning VZW : " + isServiceRunning(WfcServiceVZW.class));
            WfcLog.d("isServiceRunning TELUS : " + isServiceRunning(WfcServiceTLS.class));
            WfcLog.d("===========================");
        }
    }

    /**
     * Answers a request that names a broadcast action and a token. If either extra is missing or
     * empty, nothing is sent.
     */
    public void processAttSntIneligible(Intent intent) {
        WfcLog.i("");
        String responseReceiver = intent.getStringExtra("responseReceiver");
        String token = intent.getStringExtra("token");
        if (TextUtils.isEmpty(responseReceiver) || TextUtils.isEmpty(token)) {
            WfcLog.e("Receiver or Token is null");
            return;
        }
        String version = WfcFeatureUtil.getBuildVersion();
        if (CommonConfig.sDEBUG) WfcLog.i("version = " + version);

        // The responseReceiver string becomes the action of the reply, and
        // FLAG_RECEIVER_INCLUDE_BACKGROUND lets receivers registered in the manifest of background
        // apps get it.
        Intent response = new Intent(responseReceiver);
        response.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
        response.putExtra("token", token);
        response.putExtra("launchSource", "com.lge.wfcsettings.att.SntSettings");
        response.putExtra("launchPackageName", "com.lge.wfcsettings");
        response.putExtra("launchVersion", version);
        response.putExtra("cellConnectionRequired", false);
        response.putExtra("voiceConnectionRequired", false);
        response.putExtra("networkConnectionRequired", false);
        // Of the four connection requirements, only internet is reported as needed. With
        // configured, inProgress and eligible all false, the reply reports the feature as not
        // eligible.
        response.putExtra("internetConnectionRequired", true);
        response.putExtra("optimizedSupport", "handset");
        response.putExtra("languagesSupported", "en");
        response.putExtra("configured", false);
        response.putExtra("inProgress", false);
        response.putExtra("multipleAccounts", false);
        response.putExtra("editAccounts", false);
        response.putExtra("eligible", false);

        mContext.sendBroadcast(response);
    }
}
