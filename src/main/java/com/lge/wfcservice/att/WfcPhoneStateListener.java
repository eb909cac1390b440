/*
 * Watches cellular signal strength and precise call state, and asks WfcServiceGlobal to show the
 * Wi-Fi calling enable notification when coverage turns poor. startMonitoring registers the inner
 * PhoneStateListener with TelephonyManager. stopMonitoring unregisters it and resets the stored
 * readings. On each signal update, the current call type chooses which radio to judge: GSM for a
 * CS call, LTE for a VoLTE call, and both when no call is active. A notification fires only on a
 * change from not-bad to bad, so the previous readings are carried between callbacks.
 */
package com.lge.wfcservice.att;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.PreciseCallState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.lge.wfcsupport.CommonConfig;

/**
 *  To listen signal strength version. GSM and LTE signals are monitored.
 *  Currently, GSM signal informer works at CS call and LTE signal informer works at VoLTE call.
 *  In case of no service(poor), both LTE and GSM signal informer could be working
 */

public class WfcPhoneStateListener {
	/*
	* This class is only for AT&T :
	*   This policy is for WFC Only
	*    - These are for showing notification when signal strength is going to bad during a call(CS/VoLTE).
	*      - For CS call, GSM signal is monitored.
	*      - For VoLTE call, LTE signal is monitored.
	*/

	private Context mContext;
	/**
	 * Holds the last GSM dBm, or SIGNAL_INVALID_THRESHOLD when that reading was not connected; the
	 * next callback compares against it to detect a drop into the poor range.
	 */
	private int mPrevGsmSignal = SIGNAL_INVALID_THRESHOLD;
	private int mPrevLteSignal = SIGNAL_INVALID_THRESHOLD;
	private boolean mIsRunning = false;

	private final static int CALL_TYPE_CS = 1;
	private final static int CALL_TYPE_VOLTE = 2;
	private final static int CALL_TYPE_NONE = 0;

	// A signal level below SIGNAL_INVALID_THRESHOLD is treated as Connected
	private final static int SIGNAL_INVALID_THRESHOLD = -1;

	// GSM signal (dBm) below this is treated as poor
	private final static int POOR_RAT_THRESHOLD_GSM = -103;

	// LTE RSRP (dBm) below this is treated as poor
	private final static int POOR_RAT_THRESHOLD_LTE = -114;

	private final PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			boolean bUpdate = false;
			int gsmSignal = signalStrength.getGsmDbm();
			int lteSignal = signalStrength.getLteRsrp();
			int callType = getCurrentCallType();

			if (callType == CALL_TYPE_VOLTE) {
				// Example: a previous reading of -110 and a new one of -118 give false then true,
				// so the notification fires; a later -120 does not fire again because -118 is
				// already bad.
				if (!isLteBad(mPrevLteSignal) && isLteBad(lteSignal)) {
					WfcLog.d("LTE signal is going to bad in VoLTE call");
					bUpdate = true;
				}
			} else if (callType == CALL_TYPE_CS) {
				if (!isGsmBad(mPrevGsmSignal) && isGsmBad(gsmSignal)) {
					WfcLog.d("GSM signal is going to bad in CS call");
					bUpdate = true;
				}
			} else if (callType == CALL_TYPE_NONE) {
				// With no call, an LTE drop counts only while GSM is not good (disconnected or
				// below -103), and the GSM check mirrors this. Both checks can set bUpdate, but
				// the notification is still shown once.
				if (!isLteBad(mPrevLteSignal) && isLteBad(lteSignal) && !isGsmGood(gsmSignal)) {
					WfcLog.d("LTE signal is going to bad in GSM poor / no network");
					bUpdate = true;
				}
				if (!isGsmBad(mPrevGsmSignal) && isGsmBad(gsmSignal) && !isLteGood(lteSignal)) {
					WfcLog.d("GSM signal is going to bad in LTE poor / no network");
					bUpdate = true;
				}
			}

			if (bUpdate) {
				WfcLog.d("onSignalStrengthsChanged : [GSM] " + mPrevGsmSignal + " -> " + gsmSignal
						+ "\t / [LTE] " + mPrevLteSignal + " -> " + lteSignal);
				showWfcEnableNotification();
			}

			// Readings at or above -1 are stored as -1, which is below neither poor threshold, so
			// going straight from no signal to a poor reading also notifies.
			mPrevGsmSignal = isConnected(gsmSignal) ? gsmSignal : SIGNAL_INVALID_THRESHOLD;
			mPrevLteSignal = isConnected(lteSignal) ? lteSignal : SIGNAL_INVALID_THRESHOLD;
		}

		@Override
		public void onPreciseCallStateChanged(PreciseCallState callState) {
			// Only the two disconnect causes below show the notification; every other cause is
			// ignored.
			switch(callState.getDisconnectCause()) {
			case 27 : // CDMA drop
				WfcLog.d("CDMA_DROP :: CS call drop");
				showWfcEnableNotification();
				break;

			case 18 : // out of service
				WfcLog.d("OUT_OF_SERVICE :: IMS call drop");
				showWfcEnableNotification();
				break;
			}
		}
	};

	public WfcPhoneStateListener(Context context) {
		mContext = context;
	}

	public void startMonitoring() {
		WfcLog.i("");
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener,
					PhoneStateListener.LISTEN_SIGNAL_STRENGTHS |
					PhoneStateListener.LISTEN_PRECISE_CALL_STATE);
		mIsRunning = true;
	}

	public void stopMonitoring() {
		WfcLog.i("");
		TelephonyManager tm = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		tm.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
		mIsRunning = false;
		// After a restart, the first poor reading therefore counts as a new drop.
		mPrevGsmSignal = SIGNAL_INVALID_THRESHOLD;
		mPrevLteSignal = SIGNAL_INVALID_THRESHOLD;
	}

	public boolean isRunning() {
		WfcLog.i("status : " + mIsRunning);
		return mIsRunning;
	}

	private boolean isConnected(int signalstrength) {
		if (signalstrength < SIGNAL_INVALID_THRESHOLD)
			return true;

		return false;
	}

	private boolean isGsmGood(int signalstrength) {
		// Good means connected and at or above the threshold: -100 is good for GSM, -105 is not,
		// and a value at or above -1 is neither good nor bad.
		if (isConnected(signalstrength) && POOR_RAT_THRESHOLD_GSM <= signalstrength)
			return true;

		return false;
	}

	private boolean isLteGood(int signalstrength) {
		if (isConnected(signalstrength) && POOR_RAT_THRESHOLD_LTE <= signalstrength)
			return true;

		return false;
	}

	/**
	 * No isConnected check is needed here because the not-connected marker -1 lies above both
	 * thresholds.
	 */
	private boolean isGsmBad(int signalstrength) {
		if (signalstrength < POOR_RAT_THRESHOLD_GSM)
			return true;

		return false;
	}

	private boolean isLteBad(int signalstrength) {
		if (signalstrength < POOR_RAT_THRESHOLD_LTE)
			return true;

		return false;
	}

	private int getCurrentCallType() {
		TelephonyManager telephonyManager = (TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		int retVal = CALL_TYPE_NONE;

		// Only an off-hook call is classified. Idle or ringing states, and voice network types not
		// listed, yield CALL_TYPE_NONE, which makes the listener judge both radios.
		if (TelephonyManager.CALL_STATE_OFFHOOK == telephonyManager.getCallState()) {
			switch (telephonyManager.getVoiceNetworkType()) {
				case TelephonyManager.NETWORK_TYPE_GPRS:
				case TelephonyManager.NETWORK_TYPE_EDGE:
				case TelephonyManager.NETWORK_TYPE_UMTS:
				case TelephonyManager.NETWORK_TYPE_HSDPA:
				case TelephonyManager.NETWORK_TYPE_HSUPA:
				case TelephonyManager.NETWORK_TYPE_HSPA:
				case TelephonyManager.NETWORK_TYPE_HSPAP:
				case TelephonyManager.NETWORK_TYPE_GSM:
					retVal = CALL_TYPE_CS;
					if (CommonConfig.sDEBUG)
						WfcLog.i("getVoiceNetworkType = " + telephonyManager.getVoiceNetworkType() + " : CS");
					break;

				case TelephonyManager.NETWORK_TYPE_LTE:	//13
				case 19: // LTE_CA
					retVal = CALL_TYPE_VOLTE;
					if (CommonConfig.sDEBUG)
						WfcLog.i("getVoiceNetworkType = " + telephonyManager.getVoiceNetworkType() + " : VoLTE");
					break;
			}
		}

		return retVal;
	}

	private void showWfcEnableNotification() {
		// Nothing is shown while WfcServiceGlobal has no instance.
		WfcServiceGlobal mWfcService = WfcServiceGlobal.getInstance();
		if (mWfcService != null) {
			mWfcService.showWfcEnableNotification();
		}
	}
}
