/*
 * Runs a background Android service that drives Wi-Fi calling enablement, disablement, address and
 * terms updates for one operator profile, and keeps the status summary and notification in step
 * with IMS registration. Most work is started through shared WfcDBSetting keys rather than direct
 * calls: writing IN_PROGRESS starts a request, NetworkHandlerApi does the network exchange, and a
 * WFC_RESULT or LAST_ERROR write comes back through a content observer that turns the setting on
 * or off, shows errors and ends the process. mProcessState (persisted as WFC_ENT_STATUS) gates new
 * requests: 0 is idle, 1 is busy and 2 marks background work whose errors stay silent. The static
 * sServiceActive flag and the singleton mInstance let other classes reach the running service.
 */
package com.lge.wfcservice.telus;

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
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.ims.ImsStateProvider;
import com.lge.wfcservice.R;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;
import com.lge.wfcsupport.WfcUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WfcServiceTLS extends Service {
	/**
	 * Debug switch copied once from CommonConfig; it gates verbose logging and the TESTMODE short
	 * alarm.
	 */
	static private boolean sDEBUG = CommonConfig.sDEBUG;

	/**
	 * Set by the constructor, so getInstance returns the last constructed service, or null with an
	 * error log before one exists.
	 */
	static private WfcServiceTLS mInstance = null;

	/**
	 * Both the "ready" and the "error" notifications share this id, so posting one replaces the
	 * other.
	 */
	private static final int NOTI_ID_RESULT = 1001;
	private static final int NOTI_ID_TURN_WFC_ON = 1002;
	/**
	 * Checked by vowifiTurnOn before it removes the notification; removenotification resets it to
	 * false.
	 */
	private boolean mNotiIsComplete = false;
	private Context mContext = null;

	/**
	 * Possible values of Settings.Global.WIFI_ON that getWiFiStatus switches on.
	 */
	private static final int WIFI_DISABLED = 0;
	private static final int WIFI_ENABLED = 1;
	private static final int WIFI_ENABLED_AIRPLANE_OVERRIDE = 2;
	private static final int WIFI_DISABLED_AIRPLANE_ON = 3;

	private static final String IMS_RAT_WIFI = "wifi";
	private static final String IMS_RAT_LTE = "lte";
	/**
	 * Copies of the WFC_RESULT and LAST_ERROR values last seen by the result observer.
	 */
	private int mLastResult;
	private int mLastError;
	private int mProcessState;
	/**
	 * Read by every Process* entry point; updateActivation recomputes it from operator support and
	 * onDestroy clears it.
	 */
	public static boolean sServiceActive = true;
	public static boolean sBootEntitlementRequired = false;

	private final String ERROR_KOODO_URL =
			"\r\nhttps://www.brand-b.example/help/voLTE\r\nhttps://www.brand-b.example/help/wifi-calling";
	private final String ERROR_TELUS_URL =
			"\r\nhttps://brand-a.example/Volte";

	/**
	 * Receiver and filter are created once and registered in onCreate, then unregistered in
	 * onDestroy.
	 */
	private IntentFilter mIntentFilter;
	private BroadcastReceiver mEnableBR;
	/**
	 * At most one progress dialog and one error dialog are kept; each show method checks the field
	 * first to avoid stacking windows.
	 */
	private ProgressDialog mPendingDialog;
	private AlertDialog mErrorDialog;

	private AlarmManager mAlarmManager;
	/**
	 * Kept so cancelDailyAlarm can cancel the exact alarm that setDailyAlarm scheduled.
	 */
	private PendingIntent mDailyPendingIntent;
	/**
	 * Delay in ms between a result that turns Wi-Fi calling off and the end of the process,
	 * handled by mHandler.
	 */
	private static final int DISABLING_TIMER = 3000;
	private static final int EVENT_DISABLING_TIMER = 100;

	private NetworkHandlerApi mNetworkHandlerApi;

	/**
	 * Decides whether Wi-Fi counts as on, from the WIFI_ON and AIRPLANE_MODE_ON global settings
	 * plus the connectivity state. It returns false early when no ConnectivityManager or Wi-Fi
	 * NetworkInfo is available, so callers treat those cases as Wi-Fi off.
	 */
	public boolean getWiFiStatus() {
		boolean isWifiEnabled = false;
		int airplaneMode = Settings.Global.getInt(mContext.getContentResolver(),
				Settings.Global.AIRPLANE_MODE_ON, 0);
		int wifiMode = Settings.Global.getInt(mContext.getContentResolver(),
				Settings.Global.WIFI_ON, 0);

		ConnectivityManager cm = (ConnectivityManager)
				mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (cm == null) {
			return isWifiEnabled;
		}
		NetworkInfo mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (mWifiInfo == null) {
			return isWifiEnabled;
		}

		boolean isWifiConnected = WfcUtil.isWiFiNetworkavailable(mContext);
		// For example, WIFI_ON 1 or 2 gives true at once; WIFI_ON 0 gives true only when a Wi-Fi
		// network is available and its state is CONNECTING.
		switch (wifiMode) {
			case WIFI_ENABLED:
			case WIFI_ENABLED_AIRPLANE_OVERRIDE:
				isWifiEnabled = true;
				break;
			case WIFI_DISABLED:
				if (isWifiConnected && NetworkInfo.State.CONNECTING == mWifiInfo.getState()) {
					isWifiEnabled = true;
				} else {
					isWifiEnabled = false;
				}
				break;
			case WIFI_DISABLED_AIRPLANE_ON:
				// airplane enable means wifi disable
				if (airplaneMode == WIFI_DISABLED) {
					isWifiEnabled = true;
				} else {
					isWifiEnabled = false;
				}
				break;
			default:
				break;
		}

		return isWifiEnabled;

	}

	/**
	 * Builds the localized status text stored as WFC_SETTINGS_SUMMARY from WFC_SETTINGS_STATUS.
	 * Callers compare or store the result, so an empty string is a valid answer meaning no
	 * summary.
	 */
	public String getWfcStatusStr() {
		String strWfcStatus = "";

		int wfcStatus =
				WfcDBSetting.getInt(mContext, "WFC_SETTINGS_STATUS", 0, 1);
		switch (wfcStatus) {
			case 0: // disabled
				strWfcStatus = mContext.getString(R.string.wifi_calling_status_disabled_common);
				break;
			case 2: // disabling
				strWfcStatus = mContext.getString(R.string.wifi_calling_status_disabling_common);
				break;
			case 3: // enabling
				// While a Wi-Fi call is active an "enabling" status is still shown as enabled.
				boolean bCall = WfcUtil.isInWifiCall(mContext);
				if (bCall) {
					strWfcStatus = mContext.getString(R.string.wifi_calling_status_enabled_common);
				} else {
					strWfcStatus = mContext.getString(R.string.wifi_calling_status_enabling_common);
				}
				break;
			// In the enabled case the text depends on the user switch, IMS registration and Wi-Fi.
			// Example: switch on, not registered, Wi-Fi on but no network gives "no Wi-Fi". Switch
			// off, or Wi-Fi on with a network but no registration, leaves the string empty.
			case 1: // enabled

				boolean isWifion = getWiFiStatus();
				WfcLog.d("isWifion = " + isWifion);

				if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
					if (isWifiCallRegistered()) {
						strWfcStatus = mContext.getString(R.string.wifi_calling_status_enabled_common);
					} else {
						if (isWifion && !WfcUtil.isWiFiNetworkavailable(mContext)) {
							strWfcStatus = mContext.getString(R.string.wifi_calling_status_no_wifi_common);
						} else if (!isWifion) {
							strWfcStatus = mContext.getString(R.string.wifi_calling_status_wifi_off_common);
						}
					}
				}
				break;
			default:
				strWfcStatus = "";
				break;
		}

		WfcLog.d("wfcStatus = " + CommonConfig.convertWfcStatusToString(wfcStatus));
		WfcLog.d("strWfcStatus = " + strWfcStatus);

		return strWfcStatus;

	}

	public int getProcessState() {
		return mProcessState;
	}

	/**
	 * Writes WFC_ENT_STATUS only when the value changes, so repeated calls with the same state
	 * cost one log line and no database write.
	 */
	private void setProcessState(int status) {
		WfcLog.i("status : " + status);

		if (mProcessState != status) {
			mProcessState = status;
			WfcDBSetting.updateInt(mContext, "WFC_ENT_STATUS",
					mProcessState, 7);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		WfcLog.init();
		WfcLog.i("");
		// The application context is used for everything, including the system-alert dialogs,
		// because the service has no activity window.
		mContext = getApplicationContext();

		// NetworkHandlerApi is a singleton started once per service instance and stopped in
		// onDestroy.
		if (mNetworkHandlerApi == null) {
			mNetworkHandlerApi = NetworkHandlerApi.getInstance();
			mNetworkHandlerApi.start();
		}

		sServiceActive = true;

		// wifi calling in_progress, result initialize
		WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 0);

		// The IN_PROGRESS and WFC_RESULT observers form the request and response channel; both run
		// on the main-thread Handler made when the fields were initialized.
		mContext.getContentResolver().registerContentObserver(
				Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_CANADA_TELUS, "IN_PROGRESS"),
				false, mContentObserv_inprogress);
		mContext.getContentResolver().registerContentObserver(
				Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_CANADA_TELUS, "WFC_RESULT"),
				false, mContentObserv_wfcresult);

		// Any change to the settings status, Wi-Fi setting or airplane mode recomputes the summary
		// text.
		mContext.getContentResolver().registerContentObserver(
				Uri.withAppendedPath(WfcDBSetting.CONTENT_URI, "WFC_SETTINGS_STATUS"),
				false, mContentObserv_wfcStatus);

		// The same observer is registered for two URIs; the single unregister call in onDestroy
		// removes it for both.
		mContext.getContentResolver().registerContentObserver(
				Settings.Global.getUriFor(Settings.Global.WIFI_ON),
				false, mContentObserv_wifiSetting);

		mContext.getContentResolver().registerContentObserver(
				Settings.Global.getUriFor(Settings.Global.AIRPLANE_MODE_ON),
				false, mContentObserv_wifiSetting);

		ImsStateProvider.RegState.registerObserver(
				mContext.getContentResolver(),
				mContentObserv_imsRegState);

		// system after boot-up initialize
		resetLastResults();

		// WFC process state init
		if (WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
			String aid = WfcDBSetting.getString(mContext,
					"AID", "");
			if (TextUtils.isEmpty(aid)) {
				WfcLog.d("AID is empty, but remain the wificalling for the testing skip wificalling off");
			}
		}

		// Any saved process state, including -1 for a missing value, is forced back to idle at
		// startup, because no request can still be running after a restart.
		mProcessState = WfcDBSetting.getInt(mContext,
				"WFC_ENT_STATUS", -1, 7);
		if (mProcessState == -1) {
			setProcessState(0);
		} else if (mProcessState != 0) {
			setProcessState(0);
		}

		if (mEnableBR == null) {
			mEnableBR = new EnablerReceiver();
		}

		// Priority 100 only affects delivery order among ordered-broadcast receivers for these
		// actions.
		if (mIntentFilter == null) {
			mIntentFilter = new IntentFilter();
			mIntentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
			mIntentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			mIntentFilter.addAction(Intent.ACTION_BOOT_COMPLETED);
			mIntentFilter.addAction("com.lge.wfcservice.action.UPDATE_SERVER_URL");
			mIntentFilter.addAction("com.lge.wfcservice.action.WFC_DAILY_TIMER");
			mIntentFilter.addAction("com.lge.wfcsettings.action.WFC_UPDATE_ADDRESS");
			mIntentFilter.addAction("com.lge.wfcsettings.action.WFC_SETTING_DESTROYED");
			mIntentFilter.addAction("com.lge.wfcsettings.action.WFC_REVIEW_TNC");
			mIntentFilter.addAction("com.lge.wfcsettings.action.WFC_UPDATE_E911_ADRESS");
			mIntentFilter.addAction("com.lge.wfcsettings.action.WFC_RETRY_CHECKENTITLEMENT");
			mIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			mIntentFilter.addAction("com.lge.ims.action.REGISTRATION_STATE");
			// Registered after all observers and state setup, so a broadcast handled by
			// EnablerReceiver finds mProcessState and mNetworkHandlerApi ready.
			mIntentFilter.setPriority(100);
		}
		mContext.registerReceiver(mEnableBR, mIntentFilter);

		// set daily alarm (every 24 hours)
		setDailyAlarm();

	}

	/**
	 * Tears down in this order: stop network work, mark the service inactive, end any running
	 * process, clear IN_PROGRESS, then drop observers, receiver, dialogs, notification and alarm.
	 */
	@Override
	public void onDestroy() {
		WfcLog.i("");

		if (mNetworkHandlerApi != null) {
			mNetworkHandlerApi.stop();
		}
		// Clearing the flag before vowifiTurnOff means that call does not switch the user's Wi-Fi
		// calling setting off; it only dismisses the dialog, cancels the disabling timer and ends
		// the process.
		sServiceActive = false;

		vowifiTurnOff(false);

		// system unexpectedly killed initialize
		WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 0, 7);

		mContext.getContentResolver().unregisterContentObserver(mContentObserv_inprogress);
		mContext.getContentResolver().unregisterContentObserver(mContentObserv_wfcresult);
		mContext.getContentResolver().unregisterContentObserver(mContentObserv_wfcStatus);
		mContext.getContentResolver().unregisterContentObserver(mContentObserv_wifiSetting);

		ImsStateProvider.RegState.unregisterObserver(
				mContext.getContentResolver(),
				mContentObserv_imsRegState);

		if (mEnableBR != null) {
			mContext.unregisterReceiver(mEnableBR);
		}

		dismissAllDialog();
		removenotification();
		cancelDailyAlarm();
	}

	/**
	 * Returns the running service or null with an error log, so callers must null-check.
	 */
	public static WfcServiceTLS getInstance() {
		if (mInstance == null) {
			WfcLog.e("No WfcServiceTLS here!");
			return null;
		}
		return mInstance;
	}

	public WfcServiceTLS() {
		mInstance = this;
	}

	/**
	 * Binding is not supported; the service is only started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		WfcLog.i("");
		return null;
	}

	/**
	 * Returning true asks the framework to call onRebind on later binds.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		WfcLog.i("");
		return true;
	}

	/**
	 * Re-reads whether Wi-Fi calling is supported for this operator profile and updates the static
	 * flag, logging only on a change.
	 */
	protected boolean updateActivation() {
		boolean activated = WfcFeatureUtil.isWfcSupportedForOp(mContext, 7);
		if (sServiceActive != activated) {
			WfcLog.d("Service changed : " + sServiceActive + " -> " + activated);
			sServiceActive = activated;
		}

		return sServiceActive;
	}

	protected boolean getServiceActive() {
		return sServiceActive;
	}

	// request from background service (Timer)
	public void cancelAndSetDailyAlarm() {
		// Re-arms the one-shot daily timer; setDailyAlarm alone schedules only the next firing.
		WfcLog.i("");
		cancelDailyAlarm();
		setDailyAlarm();
	}

	public void setDailyAlarm() {
		WfcLog.i("");

		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		}

		// Request code 0 with the same action gives an equal PendingIntent each time, so
		// cancelDailyAlarm cancels what this scheduled.
		mDailyPendingIntent =
				PendingIntent.getBroadcast(mContext, 0,
						new Intent("com.lge.wfcservice.action.WFC_DAILY_TIMER").addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND),
						0);

		// TESTMODE is read only in debug builds; otherwise testmode stays 0 and the normal period
		// is used.
		int testmode = 0;
		if (sDEBUG) {
			testmode = WfcDBSetting.getInt(mContext, "TESTMODE", 0);
		}

		// elapsed realtime wakeup alarm
		if (testmode == 1) {
			WfcLog.e("[TESTMODE] setDailyAlarm - for test (1 min timer)");
			mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 1 * 60 * 1000, mDailyPendingIntent);
		} else {
			// 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int, measured on the
			// elapsed-time clock so clock changes do not move it; test mode uses 60,000 ms.
			mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + 24 * 60 * 60 * 1000, mDailyPendingIntent);
		}
	}

	void cancelDailyAlarm() {
		WfcLog.i("");
		if (mAlarmManager == null) {
			mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
		}

		// Cancelling is skipped when no alarm was set by this instance; the field is cleared so a
		// second cancel does nothing.
		if (mDailyPendingIntent != null) {
			mAlarmManager.cancel(mDailyPendingIntent);
			mDailyPendingIntent = null;
		}
	}

	/**
	 * Starts an enable request: clears old dialogs and results, checks the SIM, detects a SIM
	 * swap, then asks NetworkHandlerApi either to re-check entitlement or to activate.
	 */
	public void ProcessEnableRequest() {
		WfcLog.i("");
		int err_num = 0;
		dismissAllDialog();
		resetLastResults();

		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// Absent SIM gives cause 104, an unreadable subscriber id gives 103; errorProcessing
		// reports it through WFC_RESULT instead of handling it here.
		if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			err_num = 104;
		} else if (tm.getSubscriberId() == null) {
			err_num = 103;
		}

		// only check SIM ready
		if (err_num != 0) {
			errorProcessing(err_num);
			return;
		}

		// simSwapCheck also calls updateActivation, so the sServiceActive test that follows uses
		// fresh operator support.
		simSwapCheck();
		if (!sServiceActive) {
			WfcLog.d("Service is not active. Do not enable WFC");
			errorProcessing(107);
			return;
		}

		setProcessState(1);
		String vowifiStatus = WfcDBSetting.getString(mContext, "VOWIFI_STATUS",
				CommonConfig.ServiceStatus.UNKNOWN.name());

		// Only a stored VOWIFI_STATUS of ENABLED goes straight to activation; UNKNOWN, PENDING or
		// an empty value after cleanup first re-queries entitlement.
		if (!CommonConfig.ServiceStatus.ENABLED.name().equalsIgnoreCase(vowifiStatus)) {
			WfcLog.i("VOWIFI_STATUS is not ENABLED so need to recheck");
			mNetworkHandlerApi.OnGetEntitlementsStateProcess();
		} else {
			mNetworkHandlerApi.OnActivationProcess();
		}

	}

	/**
	 * Handles the address-update web-sheet request, which only applies once WFC_ACTIVATION is 2;
	 * otherwise the state is put back to idle without any network call.
	 */
	public void ProcessWebSheetRequest() {
		WfcLog.i("");

		// first, check if handset is allow enable WFC
		if (!sServiceActive) {
			WfcLog.d("Service is not active. Do not process WebSheet");
			return;
		}

		WfcLog.d("UpdateAddress case");
		// A busy process state rejects the request with cause 200, which shows a "checking" toast
		// and clears IN_PROGRESS.
		if (mProcessState != 0) {
			WfcLog.d("SES Checking please retry again");
			errorProcessingInternal(200);
			return;
		}

		resetLastResults();

		boolean isActivation = false;
		int wfc_activation = WfcDBSetting.getInt(mContext,
				"WFC_ACTIVATION", 0);
		if (wfc_activation == 2) {
			isActivation = true;
		}

		if (isActivation) {
			setProcessState(1);
			mNetworkHandlerApi.onLocationUpdateProcess();

		} else {
			setProcessState(0);
		}
	}

	/**
	 * Starts a disable request after the same activity and busy checks as the other entry points;
	 * the outcome comes back through WFC_RESULT.
	 */
	public void ProcessDisableRequest() {
		WfcLog.i("");


		// first, check if handset is allow enable WFC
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

	public void ProcessCheckEntitlement() {
		WfcLog.i("");

		// Silently does nothing when there is no SIM or no subscriber id, unlike
		// ProcessEnableRequest which reports these as errors.
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		// SIM not ready, ignore
		if (tm.getSimState() == TelephonyManager.SIM_STATE_ABSENT) {
			return;
		} else if (tm.getSubscriberId() == null) {
			return;
		}

		mNetworkHandlerApi.OnGetEntitlementsStateProcess();
	}

	/**
	 * Compares the current IMSI with DEVICE_IMSI to spot a SIM swap or reset. An empty current
	 * IMSI changes nothing; an empty stored IMSI is just recorded; a different one wipes the
	 * provisioning data.
	 */
	public void simSwapCheck() {
		updateActivation();
		String mCurr_Imsi = null;
		// it can be changed by Sim Swap or FactoryReset case.
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			mCurr_Imsi = tm.getSubscriberId();
		}

		String mDB_Imsi = WfcDBSetting.getString(mContext, "DEVICE_IMSI", null, 7);
		if (!TextUtils.isEmpty(mCurr_Imsi)) {
			// First run after a reset stores the IMSI and returns without cleanup, since there is
			// no earlier subscriber's data to clear.
			if (TextUtils.isEmpty(mDB_Imsi)) {
				WfcLog.d("DB Imsi is empty. Imsi Initialization");
				WfcDBSetting.updateString(mContext, "DEVICE_IMSI"
						, mCurr_Imsi, 7);

				return;
			} else if (mCurr_Imsi.equals(mDB_Imsi)) {
				WfcLog.d("SIM did not swap");

			} else {
				if (sDEBUG) {
					WfcLog.i("Current Imsi value : " + mCurr_Imsi);
					WfcLog.i("DB Imsi value : " + mDB_Imsi);
				}
				WfcLog.d("SIM swap");
				// 1. change to current Imsi
				WfcDBSetting.updateString(mContext, "DEVICE_IMSI"
						, mCurr_Imsi, 7);
				// 2. initialize provisioning state
				WfcDBSetting.updateInt(mContext
						, "WFC_ACTIVATION", 0, 7);

				WfcDBSetting.updateString(mContext
					, "REG_ID", "", 7);
				// After a swap WFC_ACTIVATION is 0, so the next request must go through
				// entitlement again.
				cleanup();
			}
		}
	}

	/**
	 * Clears every stored credential, token, result and status for the current subscriber, then
	 * removes UI and turns Wi-Fi calling off. vowifiTurnOff(false) also ends the process and sets
	 * the process state to idle.
	 */
	protected void cleanup() {
		WfcLog.i("");

		WfcDBSetting.updateString(mContext, "AKA_TOKEN", "", 7);
		WfcDBSetting.updateString(mContext, "SENDER_ID", "", 7);

		WfcDBSetting.updateString(mContext, "AID_EXP", "", 7);
		WfcDBSetting.updateString(mContext, "AID", "", 7);

		// clear service names
		WfcDBSetting.putString(mContext, "SERVICE_NAMES", "", 7);

		// SES MSISDN
		WfcDBSetting.updateString(mContext, "SES_MSISDN", "", 7);

		// pushtoken regi state
		WfcDBSetting.updateBoolean(mContext, "PUSHTOKEN_REGI", false, 7);

		// Results are reset to 0 so a later write of an error or result value is a real change for
		// the WFC_RESULT observer.
		WfcDBSetting.updateInt(mContext, "LAST_ERROR", 0, 7);
		WfcDBSetting.updateInt(mContext, "WFC_RESULT", 0, 7);

		WfcDBSetting.updateInt(mContext, "WFC_ENT_STATUS", 0, 7);
		WfcDBSetting.updateString(mContext, "EAP_CHN_RESPONSE", "", 7);
		WfcDBSetting.updateString(mContext, "ACCESS_TOKEN", "", 7);
		WfcDBSetting.updateString(mContext, "WEB_ACCESS_TOKEN", "", 7);
		WfcDBSetting.updateString(mContext, "SERVICE_POLICIES", "", 7);
		WfcDBSetting.updateString(mContext, "SERVICE_URL", "", 7);

		WfcDBSetting.updateString(mContext, "VOWIFI_STATUS", "", 7);

		WfcDBSetting.updateString(mContext, "FCM_TOKEN", "", 7);

		dismissProgressDialog();
		removenotification();
		vowifiTurnOff(false);

	}

	// reset notification, dialogs, alarm and in-progress state
	protected void init() {
		// Unlike cleanup, this keeps stored credentials and only resets UI, the alarm, results and
		// the in-progress flag.
		WfcLog.i("");

		removenotification();
		dismissAllDialog();
		cancelDailyAlarm();
		resetLastResults();
		sendBRProcessEnd();
	}

	/**
	 * Starts a terms-and-conditions review. It sets mProcessState directly without writing
	 * WFC_ENT_STATUS; the later setProcessState(0) from sendBRProcessEnd still writes, because the
	 * value changes from 1.
	 */
	public void ProcessReviewTnc() {
		WfcLog.i("");

		// first, check if handset is allow enable WFC
		if (!sServiceActive) {
			WfcLog.d("Service is not active. Do not process WebSheet");
			return;
		}

		if (mProcessState != 0) {
			WfcLog.d("SES Checking please retry again");
			errorProcessingInternal(200);
			return;
		}

		mProcessState = 1;
		mNetworkHandlerApi.onTNCReview();
	}

	/**
	 * Starts an emergency address update with the same guards as ProcessReviewTnc, also marking
	 * the state busy without persisting it.
	 */
	public void ProcessUpdateE911Adress() {
		WfcLog.i("");

		// first, check if handset is allow enable WFC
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

		mProcessState = 1;
		mNetworkHandlerApi.onE911AddressUpdateProcess();
	}

	/**
	 * Refreshes the summary only when Wi-Fi calling is switched on and its status is enabled (1);
	 * any other status keeps its own summary.
	 */
	public void ProcessCheckWiFiNetworkavailable() {
		WfcLog.i("");

		if (!sServiceActive) {
			WfcLog.d("Service is not active. Do not process WiFiNetworkavailable");
			return;
		}

		if (!WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
			WfcLog.d("Wfc is not on.");
			return;
		}

		int wfcStatus = WfcDBSetting.getInt(mContext, "WFC_SETTINGS_STATUS",
				0, 1);

		if (wfcStatus != 1) {
			WfcLog.d("wfcStatus is not enabled.");
			return;
		}

		String mPrevWFCStatusString = WfcDBSetting.getString(mContext,
				"WFC_SETTINGS_SUMMARY", "", 1);

		String mNewWFCStatusString = getWfcStatusStr();

		// Skips the write when the text is unchanged, so observers of WFC_SETTINGS_SUMMARY are not
		// triggered for nothing.
		if (mPrevWFCStatusString.equals(mNewWFCStatusString)) {
			WfcLog.d("wfcStatus str is not chnanged.");
			return;
		}

		WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY",
				mNewWFCStatusString, 1);
	}

	/**
	 * Updates the notification from an IMS registration broadcast; all three extras must be
	 * non-empty or nothing happens.
	 */
	public void ProcessImsRegistrationIntent(String state, String rat, String reason) {
		WfcLog.i("");

		if (!sServiceActive) {
			WfcLog.d("Service is not active.");
			return;
		}

		if (!TextUtils.isEmpty(rat) && !TextUtils.isEmpty(state) && !TextUtils.isEmpty(reason)) {
			WfcLog.d("state : " + state);
			WfcLog.d("rat : " + rat);
			WfcLog.d("reason : " + reason);

			// Only registration over EPDG keeps a notification; any other rat removes it.
			if (!"EPDG".equals(rat)) {
				WfcLog.d("not to handle in case of mobile network");
				removenotification();
				return;
			}

			// REG_FAILED, or IDLE with NOTIFY_TERMINATED or SUBSCRIBE_FORBIDDEN, shows the error
			// notification; other IDLE reasons remove it, and other states leave it as is.
			if ("REG_FAILED".equals(state)) {
				shownotification(false);
			} else if ("IDLE".equals(state)) {
				if ("NOTIFY_TERMINATED".equals(reason) ||
						"SUBSCRIBE_FORBIDDEN".equals(reason)) {
					shownotification(false);
				} else {
					removenotification();
				}
			}
		} else {
			WfcLog.d("intent info is empty");
		}
	}

	/**
	 * A request counts as running if IN_PROGRESS is positive or, failing that, if
	 * NetworkHandlerApi still has provisioning pending.
	 */
	public boolean isInProgress() {
		boolean isInProgress =
				(WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0) > 0) ? true : false;
		if (!isInProgress && (mNetworkHandlerApi != null)) {
			isInProgress = mNetworkHandlerApi.isProvisioningPending();
		}
		return isInProgress;
	}

	/**
	 * Writes only when a value is above 0, avoiding a change notification when the results are
	 * already cleared.
	 */
	private void resetLastResults() {
		// set last result
		if (WfcDBSetting.getInt(mContext, "LAST_ERROR", 0) > 0) {
			WfcDBSetting.updateInt(mContext, "LAST_ERROR", 0);
		}

		if (WfcDBSetting.getInt(mContext, "WFC_RESULT", 0) > 0) {
			WfcDBSetting.updateInt(mContext, "WFC_RESULT", 0);
		}
	}


	/**
	 * Reads registration state and network type from ImsStateProvider; both must match for Wi-Fi
	 * calling to count as registered.
	 */
	private boolean isWifiCallRegistered() {
		int networkType = ImsStateProvider.RegState.getNetworkType(
				mContext.getContentResolver());
		int regState = ImsStateProvider.RegState.getState(mContext.getContentResolver());

		if (sDEBUG) {
			WfcLog.d("regState : " + regState);
			WfcLog.d("networkType : " + networkType);
		}

		// registered over IWLAN
		return regState == 1 && networkType == TelephonyManager.NETWORK_TYPE_IWLAN;
	}

	/**
	 * Reacts to IN_PROGRESS writes from other components: 1 runs an enable request, 2 a disable
	 * request, and 0 or any other value does nothing.
	 */
	private ContentObserver mContentObserv_inprogress = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int status = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0);
			WfcLog.d("IN_PROGRESS is changed status : " + status);

			// During an active Wi-Fi call a non-zero request is refused with a toast and
			// IN_PROGRESS is set back to 0; if that write notifies this observer again, status 0
			// falls to the default branch.
			if (status != 0) {
				boolean bCall = WfcUtil.isInWifiCall(mContext);
				if (bCall) {
					Toast.makeText(mContext, R.string.sp_warning_not_change_setting_during_call,
							Toast.LENGTH_SHORT).show();
					sendInternalProgress();
					return;
				}
			}

			switch (status) {
				case 1: // enable
					ProcessEnableRequest();
					break;
				case 2: // disable
					ProcessDisableRequest();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Handles the outcome written to WFC_RESULT by the network side or by errorProcessing.
	 * LAST_ERROR is read in the same pass, so writers must store the cause before the result.
	 */
	private ContentObserver mContentObserv_wfcresult = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			int result = WfcDBSetting.getInt(mContext, "WFC_RESULT", 0);
			int cause = WfcDBSetting.getInt(mContext, "LAST_ERROR", 0);

			mLastResult = result;
			mLastError = cause;

			if (sDEBUG) {
				WfcLog.d("WFC_RESULT is changed status : " +
						CommonConfig.convertReasonToString(result));
			} else {
				WfcLog.d("WFC_RESULT is changed status : " + result);
			}

			// Values 1 and 4 switch Wi-Fi calling off with the 3-second delayed end, 2 switches it
			// on, 3 and 5 only end the process, 6 routes to the error handler and 7 closes the
			// panel and progress dialog.
			switch (result) {
				case 1:
					vowifiTurnOff(true);
					break;

				case 2:
					vowifiTurnOn();
					break;

				case 3:
					sendCurrentVowifi();

					sendBRProcessEnd();
					break;

				case 4:
					vowifiTurnOff(true);
					break;

				case 5:
					sendCurrentVowifi();

					sendBRProcessEnd();
					break;

				case 6: // error
					errorProcessingInternal(cause);
					break;

				case 7:
					dismissQuickSetting();
					dismissProgressDialog();
					break;

				case 8:
				default:
					break;
			}
		}
	};

	/**
	 * On any IMS registration change, shows the "ready" notification only when activation is 2,
	 * VOWIFI_STATUS is ENABLED and registration is over Wi-Fi. The early returns also skip the
	 * summary refresh at the end.
	 */
	private ContentObserver mContentObserv_imsRegState = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			if (sDEBUG) {
				WfcLog.i("RegState is changed");
			}

			int wfc_activation = WfcDBSetting.getInt(mContext,
					"WFC_ACTIVATION", 0);

			if (wfc_activation != 2) {
				WfcLog.d("WFC_ACTIVATION is not activated");
				removenotification();
				return;
			}

			String vowifiStatus = WfcDBSetting.getString(mContext, "VOWIFI_STATUS",
					CommonConfig.ServiceStatus.UNKNOWN.name());

			if (!CommonConfig.ServiceStatus.ENABLED.name().equalsIgnoreCase(vowifiStatus)) {
				WfcLog.i("VOWIFI_STATUS is not enabled");
				removenotification();
				return;
			}

			if (isWifiCallRegistered()) {
				shownotification(true);
			} else {
				removenotification();
			}

			String mNewWFCStatusString = getWfcStatusStr();
			WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY",
					mNewWFCStatusString, 1);
		}
	};

	/**
	 * Keeps the summary in step with WFC_SETTINGS_STATUS changes.
	 */
	private ContentObserver mContentObserv_wfcStatus = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			WfcLog.i("mContentObserv_wfcStatus");

			int wfcStatus = WfcDBSetting.getInt(mContext,
					"WFC_SETTINGS_STATUS", 0, 1);
			WfcLog.d("WFC_SETTINGS_STATUS : " + CommonConfig.convertWfcStatusToString(wfcStatus));

			String vowifiStatus = WfcDBSetting.getString(mContext, "VOWIFI_STATUS",
					CommonConfig.ServiceStatus.UNKNOWN.name());
			WfcLog.d("VOWIFI_STATUS : " + vowifiStatus);

			// Status 3 with a PENDING entitlement always shows "enabling"; getWfcStatusStr would
			// instead show "enabled" during a Wi-Fi call.
			if ((wfcStatus == 3) &&
					(CommonConfig.ServiceStatus.PENDING.name().equalsIgnoreCase(vowifiStatus))) {
				String summary = mContext.getString(R.string.wifi_calling_status_enabling_common);
				WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY",
						summary, 1);
			} else {
				String mNewWFCStatusString = getWfcStatusStr();
				WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY",
						mNewWFCStatusString, 1);
			}
		}
	};

	/**
	 * Shared by the WIFI_ON and AIRPLANE_MODE_ON observers; the summary is written even when
	 * unchanged.
	 */
	private ContentObserver mContentObserv_wifiSetting = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			WfcLog.d("");

			String mNewWFCStatusString = getWfcStatusStr();
			WfcDBSetting.putString(mContext, "WFC_SETTINGS_SUMMARY",
					mNewWFCStatusString, 1);

		}
	};

	/**
	 * Cancels first, so the old notification is gone before the new one is built under the same
	 * id.
	 */
	private void shownotification(boolean bRegistered) {
		removenotification();
		addnotification(bRegistered);
	}

	/**
	 * Cancel failures are only logged, so callers can call this freely from teardown paths.
	 */
	private void removenotification() {
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotiIsComplete = false;

		try {
			WfcLog.i("");
			if (nm != null) {
				nm.cancel(NOTI_ID_RESULT);
			}
		} catch (Exception e) {
			WfcLog.w("exception", e);
		}
	}

	/**
	 * Posts an ongoing low-importance notification that opens the Wi-Fi calling settings screen;
	 * bRegistered picks the ready or error text and icon.
	 */
	private void addnotification(boolean bRegistered) {
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification;

		// tapping the notification opens the wifi calling settings
		Intent startIntent = new Intent()
				.setClassName("com.lge.wfcsettings",
						"com.lge.wfcsettings.Settings");

		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, startIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		// The channel id and name both come from the label string, so the id follows the device
		// language; creating an existing channel again leaves it in place.
		String channel = mContext.getString(R.string.wificalling_label);
		NotificationChannel nc = new NotificationChannel(channel, channel,
				NotificationManager.IMPORTANCE_LOW);
		nc.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		nc.setDescription("Channel description");
		nm.createNotificationChannel(nc);

		String title, content;
		int icon;

		if (bRegistered) {
			title = mContext.getString(R.string.ims_ready_common);
			content = mContext.getString(R.string.ims_ready_content_common);
			icon = R.drawable.ims_ready_icon_canada;

		} else {
			title = mContext.getString(R.string.wificalling_error_notification_title_common);
			content = mContext.getString(R.string.wificalling_error_notification_description_common);
			icon = R.drawable.ims_error_icon_canada;
		}

		// Ongoing with setWhen(0) and alert-once, so replacing it does not sound again and the
		// user cannot swipe it away.
		NotificationCompat.Builder notiBuilder =
				new NotificationCompat.Builder(mContext)
						.setAutoCancel(false)
						.setOngoing(true)
						.setWhen(0)
						.setOnlyAlertOnce(true)
						.setContentTitle(title)
						.setContentText(content)
						.setTicker(content)
						.setSmallIcon(icon)
						.setContentIntent(mPendingIntent)
						.setChannelId(channel);

		notification = notiBuilder.build();
		nm.notify(NOTI_ID_RESULT, notification);
	}

	/**
	 * Opens the settings screen; when the user switch is still off it first sets IN_PROGRESS to 1,
	 * which the IN_PROGRESS observer turns into ProcessEnableRequest.
	 */
	protected void processWfcEnable() {
		// first, check if handset is allow enable WFC
		if (!sServiceActive) {
			WfcLog.d("Service is not active. Do not enable WFC");
			errorProcessing(107);
			return;
		}

		// set wifi calling will be started
		if (!WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
			WfcDBSetting.updateInt(mContext, "IN_PROGRESS", 1);
		}

		Intent startIntent = new Intent().setClassName("com.lge.wfcsettings",
				"com.lge.wfcsettings.Settings");
		startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
				Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);

		mContext.startActivity(startIntent);
	}

	/**
	 * Reports an error through the database instead of the UI: LAST_ERROR is stored before
	 * WFC_RESULT 6, so the result observer reads this cause when it calls errorProcessingInternal.
	 */
	public void errorProcessing(int cause) {
		WfcLog.d("cause : " + cause);

		WfcDBSetting.putInt(mContext, "LAST_ERROR", cause);
		WfcDBSetting.putInt(mContext, "WFC_RESULT", 6);
	}

	/**
	 * Turns an error cause into UI and state changes. Cause 109 only shows the pending dialog.
	 * Pending provisioning or background state 2 ends the process silently. Cases that break reach
	 * the final vowifiTurnOff(false), while cases that return leave the user setting as it is.
	 */
	private void errorProcessingInternal(int cause) {
		WfcLog.d("cause : " + cause);

		dismissProgressDialog();

		// 109 keeps the request running and the setting unchanged, showing the network-busy dialog
		// instead of an error.
		if (cause == 109) {
			showProgressDialog();
			return;
		}

		if ((mNetworkHandlerApi != null) && mNetworkHandlerApi.isProvisioningPending()) {
			WfcLog.d("Do not posting error until last provisioning check");
			sendCurrentVowifi();
			sendBRProcessEnd();
			return;
		}

		// background processing
		if (mProcessState == 2) {
			WfcLog.d("Background processing disallow error msg");
			sendCurrentVowifi();
			sendBRProcessEnd();
			return;
		}

		// error handling by cause
		switch (cause) {
			// Causes shown by toast or dialog here then fall through to the switch-off at the end;
			// an unknown cause switches off without any message.
			case 102:

				WfcLog.d("Network_response_error");
				showErrorDialog(R.string.sp_network_error);
				break;
			case 103:
				WfcLog.d("SIM_NOT_READY");
				Toast.makeText(mContext, R.string.sp_sim_is_not_ready, Toast.LENGTH_LONG).show();
				break;

			case 104:
				WfcLog.d("SIM_ABSENT");
				Toast.makeText(mContext, R.string.sp_no_sim, Toast.LENGTH_LONG).show();
				break;

			case 1046:
				WfcLog.d("INVALID_SERVICE_NAME");
				showErrorDialog(R.string.sp_network_error);
				break;

			// Cause 100 also zeroes WFC_RESULT and LAST_ERROR so the same error can be reported
			// again later as a fresh change.
			case 100:
				sendCurrentVowifi();
				sendBRProcessEnd();
				showErrorDialog(R.string.sp_network_unavailable);
				WfcDBSetting.updateInt(mContext, "WFC_RESULT", 0);
				WfcDBSetting.updateInt(mContext, "LAST_ERROR", 0);
				return;

			case 101:
				sendCurrentVowifi();
				sendBRProcessEnd();
				showErrorDialog(R.string.sp_network_error);
				return;
			// 107 and 108 show the unavailable dialog with the help link and then also reach the
			// switch-off at the end.
			case 108:
			case 107:
				WfcLog.d("WFC is unavailable - cause : " + cause);
				showErrorDialog(R.string.wfc_disabled_popup_msg_2);
				sendCurrentVowifi();
				sendBRProcessEnd();
				break;
			case 106:
				WfcLog.d("WiFi Unavalibale");
				sendBRProcessEnd();
				showErrorDialog(R.string.sp_network_error);
				break;
			// 200 means another request is still being checked; only IN_PROGRESS is cleared, and
			// mProcessState stays busy for the running request.
			case 200:
				WfcLog.d("SES Checking");
				Toast.makeText(mContext, R.string.att_wfc_ses_progressing_msg, Toast.LENGTH_SHORT).show();
				sendInternalProgress();
				return;
			case 201:
				sendCurrentVowifi();
				sendBRProcessEnd();
				return;
			default:
				break;
		}

		// Reached only by causes that break out of the switch.
		vowifiTurnOff(false);
	}

	void dismissAllDialog() {
		dismissProgressDialog();

		if ((mErrorDialog != null) && mErrorDialog.isShowing()) {
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}
	}

	/**
	 * Switches the user setting on and marks WFC_ACTIVATION as 2 only when it was off; in every
	 * case the dialog closes and the process ends.
	 */
	void vowifiTurnOn() {
		WfcLog.i("");
		boolean isVowifion = WfcFeatureUtil.isWfcEnabledByUser(mContext);
		int wfc_activation = WfcDBSetting.getInt(mContext,
				"WFC_ACTIVATION", 0);

		dismissProgressDialog();

		if (!isVowifion) {
			if (!mNotiIsComplete) {
				removenotification();
			}

			WfcFeatureUtil.setWfcSetting(mContext, true);
			if (wfc_activation != 2) {
				WfcDBSetting.updateInt(mContext,
						"WFC_ACTIVATION", 2);
			}
		}

		sendBRProcessEnd();
	}

	// when errorProcessing process related vowifi turn off
	void vowifiTurnOff(boolean bDelayOff) {
		// With bDelayOff the process end is deferred by DISABLING_TIMER through mHandler;
		// otherwise it ends at once.
		WfcLog.i("");
		dismissProgressDialog();

		// The user setting is changed only while the service is active, so onDestroy (which clears
		// the flag first) leaves it as it is.
		if (sServiceActive && WfcFeatureUtil.isWfcEnabledByUser(mContext)) {
			WfcFeatureUtil.setWfcSetting(mContext, false);
		}

		// Drops any earlier pending timer so at most one delayed end is queued.
		if (mHandler.hasMessages(EVENT_DISABLING_TIMER)) {
			mHandler.removeMessages(EVENT_DISABLING_TIMER);
		}

		if (bDelayOff) {
			WfcLog.d("Send EVENT_DISABLING_TIMER");
			mHandler.sendMessageDelayed(Message.obtain(mHandler, EVENT_DISABLING_TIMER),
					DISABLING_TIMER);
		} else {
			sendBRProcessEnd();
		}
	}

	void sendCurrentVowifi() {
		WfcFeatureUtil.isWfcEnabledByUser(mContext);
	}

	/**
	 * Clears IN_PROGRESS without touching mProcessState, so a request that is still running keeps
	 * the service busy.
	 */
	void sendInternalProgress() {
		sendCurrentVowifi();
		boolean in_process = false;
		if (WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0) != 0) {
			in_process = true;
		}

		if (in_process) {
			WfcDBSetting.updateInt(mContext, "IN_PROGRESS",
					0, 7);
		}
	}

	/**
	 * Ends a request: clears IN_PROGRESS if set, which notifies listeners, and always returns the
	 * process state to idle.
	 */
	void sendBRProcessEnd() {
		boolean in_process = false;
		if (WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0) != 0) {
			in_process = true;
		}

		if (in_process) {
			// for notifying the wfc process is ended
			WfcDBSetting.updateInt(mContext, "IN_PROGRESS",
					0, 7);
		}

		setProcessState(0);
	}

	/**
	 * Marks a request as started only when none is flagged, so a running request is not signalled
	 * twice.
	 */
	void sendBRProcessStart() {
		boolean in_process = false;
		if (WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0) != 0) {
			in_process = true;
		}

		// in case of not wfc process
		if (!in_process) {
			// This write is what the IN_PROGRESS observer reads as an enable request.
			WfcDBSetting.updateInt(mContext, "IN_PROGRESS",
					1, 7);
		}
	}


	/**
	 * Shows one system-alert error dialog at a time, after closing the notification shade.
	 */
	private void showErrorDialog(int msgId) {
		WfcLog.i("");

		// notification bar to close
		dismissQuickSetting();

		// The default of 1 is used when the status is missing, so the popup is still allowed.
		int switchStatus = WfcDBSetting.getInt(mContext, "WFC_SETTINGS_STATUS",
				1, 1);

		// A visible dialog wins and the new message is dropped; a hidden leftover dialog is
		// dismissed and replaced.
		if ((mErrorDialog != null) && mErrorDialog.isShowing()) {
			return;
		} else if (mErrorDialog != null) {
			mErrorDialog.dismiss();
			mErrorDialog = null;
		}

		//	Enable(Auto Reject)/Disable(Auto Dismiss) :
		//  m->idle : 2 , idle->m :0
		//  no need error pop up
		if ((2 == switchStatus) ||
				(0 == switchStatus)) {
			// Statuses 2 and 0 (see the comment above) suppress the popup entirely.
			WfcLog.d("No need error pop up");
			return;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(mContext,
				34210251);
		builder.setTitle(R.string.wfc_disabled_popup_title);
		builder.setCancelable(true);

		String popupMessage = getString(msgId);

		// append the brand help URL
		if (msgId == R.string.wfc_disabled_popup_msg_2) {
			// Only the unavailable message gets a help link, chosen by WfcUtil's brand check.
			if (WfcUtil.isKoodo(mContext)) {
				popupMessage += "\n" + ERROR_KOODO_URL;
			} else {
				popupMessage += "\n" + ERROR_TELUS_URL;
			}
		}
		builder.setMessage(popupMessage);

		builder.setPositiveButton(R.string.sp_att_ok,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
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
		// TYPE_SYSTEM_ALERT lets the dialog show from a service context with no activity window.
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();

		mErrorDialog = alert;
	}

	void dismissQuickSetting() {
		Intent intent = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intent.addFlags(Intent.FLAG_RECEIVER_INCLUDE_BACKGROUND);
		mContext.sendBroadcast(intent);
	}

	/**
	 * Closes the shade first so the toast is not hidden behind it.
	 */
	private void showToast(int resId, int duration) {
		// notification bar to close
		dismissQuickSetting();

		Toast mToast = Toast.makeText(mContext, resId, duration);
		mToast.show();
	}

	/**
	 * Returns true when the stored AID must be requested again: expiry missing, unparsable, or
	 * within 48 hours of now.
	 */
	public boolean aidTimerCheck() {
		String aid_expire = WfcDBSetting.getString(mContext, "AID_EXP", "");

		// if aid_expire is empty than request
		boolean result = true;

		if (TextUtils.isEmpty(aid_expire)) {

			WfcLog.e("aid_expire is empty");
			return result;
		}
		try {
			String format = new String("yyyy-MM-dd'T'HH:mm:ss'Z'");
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			Date d = sdf.parse(aid_expire);
			// expires 48 hours before the given time
			long aid_expire_time = d.getTime() - (48 * 60 * 60 * 1000);
			// 48 * 60 * 60 * 1000 = 172,800,000 ms; if the expiry is 47 hours away, now is past
			// the shifted time and the result is true, while 49 hours away gives false.
			long current_time = System.currentTimeMillis();

			if (sDEBUG) {
				WfcLog.d("aid expiration long type : " + d.getTime());
				WfcLog.d("aid expiration period time long type : " + aid_expire_time);
				WfcLog.d("aid expiration period time : " +
						sdf.format(new java.util.Date(aid_expire_time)));
				WfcLog.d("current_time long type : " + current_time);
				WfcLog.d("current_time : " + sdf.format(new java.util.Date(current_time)));
			}

			if (current_time >= aid_expire_time) {
				WfcLog.d("Aid Timer expired");
				result = true;
			} else {
				result = false;
			}
		} catch (Exception e) {
			// A parse failure returns true so a fresh AID is requested instead of keeping one
			// whose expiry is unknown.
			WfcLog.e("exception");
			// treat an unparsable value as expired
			return true;
		}

		return result;
	}

	/**
	 * Delegates the server URL setup to CommonConfig using the service context.
	 */
	public void setServerURL(String server_url) {
		CommonConfig.setURLSES_TLS(mContext);
	}

	// show network busy dialog
	public void showProgressDialog() {
		// Only one progress dialog is kept; a call while it is showing is ignored.
		WfcLog.i("");
		if ((mPendingDialog != null) && mPendingDialog.isShowing()) {
			return;
		}

		mPendingDialog = new ProgressDialog(mContext, 34210251);
		String msg = mContext.getResources().getString(R.string.wfc_pending_popup_msg);
		mPendingDialog.setMessage(msg);
		mPendingDialog.setTitle(mContext.getString(R.string.wfc_pending_popup_title));
		mPendingDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		mPendingDialog.show();
	}

	/**
	 * Clears the field only after dismissing a visible dialog; a hidden one stays referenced until
	 * showProgressDialog replaces it.
	 */
	public void dismissProgressDialog() {
		if ((mPendingDialog != null) && mPendingDialog.isShowing()) {
			mPendingDialog.dismiss();
			mPendingDialog = null;
		}
	}


	/**
	 * Main-thread handler for the delayed end after a switch-off; vowifiTurnOff queues
	 * EVENT_DISABLING_TIMER here.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == EVENT_DISABLING_TIMER) {
				WfcLog.d("EVENT_DISABLING_TIMER : NO_PROGRESS");
				// Clears any duplicate timers so the process ends only once per firing.
				if (mHandler.hasMessages(EVENT_DISABLING_TIMER)) {
					mHandler.removeMessages(EVENT_DISABLING_TIMER);
				}
				sendBRProcessEnd();
			}
		}
	};

}
