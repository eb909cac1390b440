/*
 * Keeps a Wi-Fi calling switch status value (WFC_SETTINGS_STATUS) in step with device state and
 * carries out on/off requests, with rules chosen by an operator code. The constructor registers
 * content observers on WfcDBSetting keys, a global setting, a system setting and the IMS call
 * state, plus a SIM-state receiver and a call-state listener. Each callback that applies to the
 * current operator calls updateSwitch, which picks a per-operator method to work out "enabled" and
 * "on" and writes them through updateStatusDB. A request arrives as WFC_SWITCH 1 (turn on) or 2
 * (turn off), goes to a processWfcSwitch_* method and is then reset to 0. The operator code is
 * static, so it is shared by every instance and replaced by updateOperator.
 */
package com.lge.wfcservice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import android.widget.Toast;

import com.android.ims.ImsStateProvider;
import com.lge.wfcsupport.CommonConfig;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcFeatureUtil;
import com.lge.wfcsupport.WfcUtil;

public class WfcSettingsController {

    /**
     * Copied from CommonConfig once, when the class loads, so a later change to
     * CommonConfig.sDEBUG is not seen here; it only gates verbose logging.
     */
    private static boolean sDEBUG = CommonConfig.sDEBUG;
    /**
     * Read by isSupportType: "1" gives TYPE_CALLINGPLUS, "2" gives TYPE_VOLTE, and anything else,
     * including the "none" default for an unset property, gives TYPE_WIFI_CALLING.
     */
    private static final String PROP_SUPPORT_TYPE = "persist.product.lge.ims.callingplus";
    private static final String ENABLED = "enabled";
    private static final String INTENT_CALLING_PLUS_CHANGED = "com.lge.intent.action.CALLING_PLUS_CHANGED";
    private static final String INTENT_WFC_ENABLE_COMPLETED = "com.lge.sprintnativewfc.settings.WFC_ENABLE_COMPLETED";
    private static final String INTENT_VALUE_ICC_REMOVED = "SIM_REMOVED";
    /**
     * Support types decide which setting the SPR methods read and write, which broadcast they send
     * and which dialogs or toasts they show.
     */
    private static final int TYPE_WIFI_CALLING = 0;
    private static final int TYPE_CALLINGPLUS  = 1;
    private static final int TYPE_VOLTE        = 2;
    /**
     * Static, so the last code set by any constructor or updateOperator applies to all instances;
     * every callback reads it at call time rather than at registration.
     */
    private static int sCurrentOperator = 0;
    /**
     * Last seen call flags, compared in mContentObserv_incall so that operators 4, 7 and 5 refresh
     * only when one of them actually flips.
     */
    private boolean mIsInWifiCall = false;
    private boolean mIsInDataCall = false;

    private Context mContext;
    private IntentFilter mIntentFilter;

    /**
     * Each holds the dialog currently on screen, so that a repeated request dismisses the old one
     * before a new one is built and dialogs do not stack.
     */
    private AlertDialog mTTYWarningDialog = null;
    private AlertDialog mUpdateLocationModeDialog = null;

    private TelephonyManager mTelephonyManager = null;

    /**
     * Only operators 2 and 7 react, and only to the "LOADED" or SIM_REMOVED value of the "ss"
     * extra; other SIM states are ignored.
     */
    private BroadcastReceiver mBRReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Guards against a null intent before getAction is called on it.
            if(intent == null){
                WfcLog.e("onReceive error - intent is null");
                return;
            }
            String action = intent.getAction();
            if("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
                String sim_state = intent.getStringExtra("ss");
                if(sCurrentOperator == 2 || sCurrentOperator == 7) {
                    if("LOADED".equals(sim_state)
                            || INTENT_VALUE_ICC_REMOVED.equals(sim_state)) {
                        if(sDEBUG) WfcLog.i("SIM_STATE_CHANGED : " + sim_state);
                        updateSwitch();
                    }
                }
            }
        }
    };

    /**
     * Handles a user request: WFC_SWITCH holds 1 for on, 2 for off and 0 when nothing is pending.
     */
    private ContentObserver mContentObserv_wfcSwitch = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            int wfc_switch = WfcDBSetting.getInt(mContext, "WFC_SWITCH", 0, 1);
            WfcLog.i("WFC_SWITCH is changed : " + wfc_switch);
            // 0 is also what this observer writes at the end, so the change caused by its own
            // reset returns here instead of looping.
            if(wfc_switch == 0) return;

            // Requests for an unsupported operator, or with values other than 1 and 2, are only
            // logged, but they still fall through to the reset below.
            if(!isWfcSupported()) {
                WfcLog.d("Service is not activated : " + sCurrentOperator);
            } else if(wfc_switch != 1 && wfc_switch != 2) {
                WfcLog.d("invalid value : " + wfc_switch);
            } else {
                // Operators 3 and 6 apply the request directly; codes with no case here, such as 1
                // or 98, leave the setting untouched.
                switch(sCurrentOperator) {
                    case 2:
                        processWfcSwitch_ATT(wfc_switch);
                        break;
                    case 3:
                    case 6:
                        WfcFeatureUtil.setWfcSetting(mContext, wfc_switch == 1);
                        break;
                    case 4:
                        processWfcSwitch_Canada(wfc_switch);
                        break;
                    case 5:
                        processWfcSwitch_SPR(wfc_switch);
                        break;
                    case 7:
                        processWfcSwitch_TELUS(wfc_switch);
                        break;
                }
            }
            // Resetting to 0 lets the same request, for example two "on" taps in a row, raise a
            // new change notification next time.
            WfcDBSetting.updateInt(mContext, "WFC_SWITCH", 0, 1);
        }
    };

    /**
     * Registered on three IN_PROGRESS URIs, but only operators 2, 7 and 3 refresh when any of them
     * changes.
     */
    private ContentObserver mContentObserv_inprogress = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(sCurrentOperator == 2 || sCurrentOperator == 7
                    || sCurrentOperator == 3) {
                if(sDEBUG) WfcLog.i("IN_PROGRESS is changed");
                updateSwitch();
            }
        }
    };

    /**
     * Only operator 2 uses SNT_STATUS, so this observer calls updateSwitch_ATT directly instead of
     * going through updateSwitch.
     */
    private ContentObserver mContentObserv_sntstatus = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(sCurrentOperator == 2) {
                if(sDEBUG) WfcLog.i("SNT_STATUS is changed");
                updateSwitch_ATT();
            }
        }
    };

    /**
     * Operators 4 and 7 skip the refresh here; every other operator recomputes so the status
     * reflects the new user setting.
     */
    private ContentObserver mContentObserv_wfcEnabled = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(sDEBUG) WfcLog.i("WFC_IMS_ENABLED is changed");
            if(sCurrentOperator == 4 || sCurrentOperator == 7) {
                WfcLog.i("No update switch");
            } else {
                updateSwitch();
            }
        }
    };

    /**
     * Refreshes for every operator; for the SPR path with TYPE_CALLINGPLUS this is how a write
     * from updateSprintSetting reaches the status value.
     */
    private ContentObserver mContentObserv_callingPlusEnabled = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(sDEBUG) WfcLog.i("CALLING_PLUS_ENABLED is changed");
            updateSwitch();
        }
    };

    /**
     * Operator 2 refreshes on every IMS call-state change; 4, 7 and 5 only when a flag flips.
     * Example: the state stays 1 while the network type leaves 18, so mIsInWifiCall goes true to
     * false and triggers a refresh; a change that leaves both flags alone does not.
     */
    private ContentObserver mContentObserv_incall = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(sDEBUG) WfcLog.i("CallState is changed");
            if(sCurrentOperator == 2) {
                updateSwitch();
            } else if(sCurrentOperator == 4
                    || sCurrentOperator == 7
                    || sCurrentOperator == 5) {
                boolean bIsInWifiCall = isInWifiCall();
                boolean bIsInDataCall = isInDataCall();
                if (mIsInWifiCall != bIsInWifiCall || mIsInDataCall != bIsInDataCall) {
                    WfcLog.d("Call state has changed so update switch");
                    mIsInWifiCall = bIsInWifiCall;
                    mIsInDataCall = bIsInDataCall;
                    updateSwitch();
                }
            }
        }
    };

    /**
     * Only operator 3 reacts here; its switch uses the telephony call state through isInCall
     * instead of the IMS call state.
     */
    private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if(sCurrentOperator == 3) {
                WfcLog.d("onCallStateChanged");
                updateSwitch();
            }
        }
    };

    /**
     * Registers every observer, the receiver and the listener, then seeds the call flags and runs
     * one updateSwitch, so the status value matches current state before any change arrives.
     */
    public WfcSettingsController(Context context, int operator) {
        WfcLog.i("operator : " + operator);
        mContext = context;
        sCurrentOperator = operator;

        // WFC SETTING STATUS <WFC_SWITCH>
        mContext.getContentResolver().registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI, "WFC_SWITCH"),
                false, mContentObserv_wfcSwitch);
        // Watches the WFC enabled key for index 0 only, as returned by
        // WfcFeatureUtil.getKeyForWfcEnabled(0).
        mContext.getContentResolver().registerContentObserver(Settings.Global.getUriFor(WfcFeatureUtil.getKeyForWfcEnabled(0)),
                false, mContentObserv_wfcEnabled);
        mContext.getContentResolver().registerContentObserver(Settings.System.getUriFor("def_calling_plus_enabled"),
                false, mContentObserv_callingPlusEnabled);
        ImsStateProvider.CallState.registerObserver(mContext.getContentResolver(),
                mContentObserv_incall);

        // SIM STATE Changed Intent
        mIntentFilter = new IntentFilter();
        mIntentFilter.addAction("android.intent.action.SIM_STATE_CHANGED");
        // SIM state changes arrive as a broadcast, so a receiver is used here instead of a content
        // observer.
        mContext.registerReceiver(mBRReceiver, mIntentFilter);

        // IN_PROGRESS for each Sub Operator
        mContext.getContentResolver().registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "IN_PROGRESS"),
                false, mContentObserv_inprogress);
        // SNT Status for ATT Sub Operator
        mContext.getContentResolver().registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_ATT, "SNT_STATUS"),
                false, mContentObserv_sntstatus);
        // The same IN_PROGRESS observer is attached to the CANADA_TELUS and TMUS URIs; the
        // operator check inside it decides whether anything happens.
        mContext.getContentResolver().registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_CANADA_TELUS, "IN_PROGRESS"),
                false, mContentObserv_inprogress);
        mContext.getContentResolver().registerContentObserver(Uri.withAppendedPath(WfcDBSetting.CONTENT_URI_TMUS, "IN_PROGRESS"),
                false, mContentObserv_inprogress);

        // In call state listener for switch updates
        mTelephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // When the service is missing no listener is registered, and isInCall then reports false,
        // so operator 3 is never disabled for a call.
        if (mTelephonyManager != null) {
            mTelephonyManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }

        // Seeded before the first updateSwitch so that the first call-state callback compares
        // against real values instead of the false defaults.
        mIsInWifiCall = isInWifiCall();
        mIsInDataCall = isInDataCall();
        updateSwitch();
    }

    /**
     * Registrations stay as they are; only the shared code changes, and the status is recomputed
     * at once under the new operator's rules.
     */
    public void updateOperator(int operator) {
        WfcLog.i("operator : " + operator);
        sCurrentOperator = operator;
        updateSwitch();
    }

    /**
     * True only when the IMS call state is 1 and the registration network type is 18; both are
     * read fresh from ImsStateProvider on every call.
     */
    private boolean isInWifiCall() {
        int networkType = ImsStateProvider.RegState.getNetworkType(mContext.getContentResolver());
        int imsStatus = ImsStateProvider.CallState.getState(mContext.getContentResolver());
        return (imsStatus == 1 && networkType == TelephonyManager.NETWORK_TYPE_IWLAN);
    }

    /**
     * Unlike isInWifiCall, this ignores the network type: any IMS call state of 1 counts.
     */
    private boolean isInDataCall() {
        int imsStatus = ImsStateProvider.CallState.getState(mContext.getContentResolver());
        return (imsStatus == 1);
    }

    /**
     * Ringing and off-hook both count as in call; only CALL_STATE_IDLE returns false.
     */
    private boolean isInCall() {
        return mTelephonyManager != null && mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Any non-zero preferred_tty_mode, or an unset value read as the default 0, decides the
     * result; only 0 means TTY is off.
     */
    private boolean isTTYEnabled() {
        return Settings.Secure.getInt(mContext.getContentResolver(), "preferred_tty_mode", 0) != 0;
    }

    private int isSupportType() {
        String strType = SystemProperties.get(PROP_SUPPORT_TYPE, "none");
        if("1".equals(strType)) {
            return TYPE_CALLINGPLUS;
        } else if ("2".equals(strType)) {
            return TYPE_VOLTE;
        }
        return TYPE_WIFI_CALLING;
    }

    /**
     * Returns true while the address-verified flag is 0, which is also its default; callers treat
     * true as first-time enablement and open the quick start activity instead of enabling.
     */
    private boolean isFirstTimeEnablement_SPR() {
        return Settings.System.getInt(mContext.getContentResolver(), "def_vowifi_first_use_address_verified", 0) == 0;
    }

    /**
     * Only TYPE_CALLINGPLUS checks the quick start flag; the other types always pass, so
     * processWfcSwitch_SPR never opens quick start for them at this step.
     */
    private boolean isQuickStartTriggered_SPR() {
        int supportType = isSupportType();
        if(TYPE_CALLINGPLUS == supportType) {
            return Settings.System.getInt(mContext.getContentResolver(), "def_cp_displayed_calling_plus_quickstart", 0) == 1;
        } else {
            return true;
        }
    }

    /**
     * Accepts codes 2 to 98 inclusive. Example: 1 returns false, 2 returns true, 99 returns false.
     */
    private boolean isWfcSupported() {
        if(sCurrentOperator <= 1) return false;
        return (sCurrentOperator < 99);
    }

    /**
     * TYPE_CALLINGPLUS writes def_calling_plus_enabled itself, which also fires
     * mContentObserv_callingPlusEnabled; other types go through WfcFeatureUtil.setWfcSetting.
     */
    private void updateSprintSetting(boolean isEnable) {
        if(TYPE_CALLINGPLUS == isSupportType()) {
            Settings.System.putInt(mContext.getContentResolver(), "def_calling_plus_enabled", isEnable ? 1 : 0);
        } else {
            WfcFeatureUtil.setWfcSetting(mContext, isEnable);
        }
    }

    /**
     * Both branches start the same activity and differ only in REQ_CODE (7 for TYPE_VOLTE, 0
     * otherwise); FLAG_ACTIVITY_NEW_TASK lets the start work from a non-activity Context, and
     * CLEAR_TASK replaces any task already holding it.
     */
    private void callSprintQuickStartActivity() {
        int supportType = isSupportType();
        WfcLog.i("WFC OFF->ON : SMF Request");
        if(TYPE_VOLTE == supportType) {
            Intent intent = new Intent().setClassName("com.lge.sprintnativewfc.smf", "com.lge.sprintnativewfc.smf.WiFiCallingSMFSettingActivity");
            intent.putExtra("REQ_CODE", 7);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        } else {
            Intent intent = new Intent().setClassName("com.lge.sprintnativewfc.smf", "com.lge.sprintnativewfc.smf.WiFiCallingSMFSettingActivity");
            intent.putExtra("REQ_CODE", 0);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
    }

    /**
     * Announces the result with the action chosen by support type and a boolean "enabled" extra;
     * it is sent after updateSprintSetting in every caller.
     */
    private void callSprintWFCEnablement(boolean isEnable) {
        Intent intent;
        if(TYPE_CALLINGPLUS == isSupportType()) {
            intent = new Intent(INTENT_CALLING_PLUS_CHANGED);
        } else {
            intent = new Intent(INTENT_WFC_ENABLE_COMPLETED);
        }
        intent.putExtra(ENABLED, isEnable);
        mContext.sendBroadcast(intent);
    }

    /**
     * Shown when TYPE_VOLTE meets a request while TTY is on. Cancel turns the setting off and
     * broadcasts false; the positive button enables (or opens quick start the first time), then
     * switches TTY off.
     */
    private void updateTTYWarningDialog() {
        WfcLog.i("updateTTYWarningDialog() ");
        if(mTTYWarningDialog != null) {
            mTTYWarningDialog.dismiss();
            mTTYWarningDialog = null;
        }

        String strTitle = mContext.getString(R.string.noti_tty_warning_title);
        String strMsg = mContext.getString(R.string.noti_wfc_tty_warning_msg);
        String strNoButton = mContext.getString(R.string.dlg_cancel);
        String strYesButton = mContext.getString(R.string.wificalling_location_service_alert_neg_btn_common);

        AlertDialog.Builder alertDialogMsg = new AlertDialog.Builder(mContext, 34210251);
        alertDialogMsg.setTitle(strTitle)
                .setMessage(strMsg)
                .setCancelable(false)
                .setNegativeButton(strNoButton,
                        new DialogInterface.OnClickListener() {
                            // Cancel forces the setting off whatever the request was, so an "on"
                            // request ends with the switch off.
                            public void onClick(DialogInterface dialog, int which) {
                                updateSprintSetting(false);
                                dialog.dismiss();
                                callSprintWFCEnablement(false);
                            }
                        })
                .setPositiveButton(strYesButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Same first-time check as in processWfcSwitch_SPR: before
                                // verification the quick start activity is opened instead of
                                // enabling directly.
                                if(isFirstTimeEnablement_SPR()) {
                                    WfcLog.i("first time Enablement");
                                    callSprintQuickStartActivity();
                                } else {
                                    updateSprintSetting(true);
                                    callSprintWFCEnablement(true);
                                }

                                dialog.dismiss();
                                // Turn TTY mode off
                                Settings.Secure.putInt(mContext.getContentResolver(), "preferred_tty_mode", 0);
                                // Announces TTY mode 0 to every user, alongside the secure setting
                                // written just above.
                                Intent ttyModeChanged = new Intent("android.telecom.action.TTY_PREFERRED_MODE_CHANGED");
                                ttyModeChanged.putExtra("android.telecom.intent.extra.TTY_PREFERRED", 0);
                                mContext.sendBroadcastAsUser(ttyModeChanged, UserHandle.ALL);
                                Toast.makeText(mContext, R.string.noti_tty_off_toast, Toast.LENGTH_SHORT).show();
                            }
                        });

        AlertDialog alert = alertDialogMsg.create();
        // TYPE_SYSTEM_ALERT lets the dialog appear without an activity window behind it; it must
        // be set before show.
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();

        mTTYWarningDialog = alert;
    }

    /**
     * Shown for a TYPE_VOLTE "on" request while location mode is off. Cancel turns the setting off
     * and broadcasts false; the positive button enables, then sets location mode to high accuracy.
     */
    private void needUpdateLocationService() {
        if(mUpdateLocationModeDialog != null) {
            mUpdateLocationModeDialog.dismiss();
            mUpdateLocationModeDialog = null;
        }

        String strTitle = mContext.getString(R.string.noti_location_services_title);
        String strMsg = mContext.getString(R.string.noti_location_services_msg);
        String strOnButton = mContext.getString(R.string.wificalling_location_service_alert_pos_btn_common);
        String strCancelButton = mContext.getString(R.string.dlg_cancel);

        AlertDialog.Builder alertDialogMsg = new AlertDialog.Builder(mContext, 34210251);
        alertDialogMsg.setTitle(strTitle)
                .setMessage(strMsg)
                .setCancelable(false)
                .setNegativeButton(strCancelButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                WfcLog.i("needUpdateLocationService() click cancel");
                                // Cancel writes off even though the user asked for on, so the
                                // stored setting and status end up off.
                                updateSprintSetting(false);
                                dialog.dismiss();
                                callSprintWFCEnablement(false);
                            }
                        })
                .setPositiveButton(strOnButton,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                WfcLog.i("needUpdateLocationService() click OK");
                                if(isFirstTimeEnablement_SPR()) {
                                    WfcLog.i("first time Enablement");
                                    callSprintQuickStartActivity();
                                } else {
                                    updateSprintSetting(true);
                                    callSprintWFCEnablement(true);
                                }

                                dialog.dismiss();
                                // Location is switched on only after the enable step, and only
                                // from this button; cancel leaves it off.
                                Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
                                Toast.makeText(mContext, R.string.noti_location_services_toast, Toast.LENGTH_SHORT).show();
                            }
                        });
        AlertDialog alert = alertDialogMsg.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();

        mUpdateLocationModeDialog = alert;
    }

    /**
     * Every callback ends here. Codes without a case, such as 0, 1 and 6, use
     * updateSwitch_Default, which reports 0 and 1 as disabled.
     */
    private void updateSwitch() {
        switch(sCurrentOperator) {
            case 2:
                updateSwitch_ATT();
                break;
            case 7:
                updateSwitch_TELUS();
                break;
            case 4:
                updateSwitch_Canada();
                break;
            case 5:
                updateSwitch_SPR();
                break;
            case 3:
                updateSwitch_TMUS();
                break;
            default:
                updateSwitch_Default();
                break;
        }
    }

    /**
     * Enabled exactly when isWfcSupported holds. Example: operator 6 with the user setting on
     * gives updateStatusDB(true, true), status 1; operator 1 gives status 2 or 3.
     */
    private void updateSwitch_Default() {
        updateStatusDB(isWfcSupported(), WfcFeatureUtil.isWfcEnabledByUser(mContext));
    }

    /**
     * IN_PROGRESS holds the pending request written by processWfcSwitch_ATT: 0 none, 1 turning on,
     * 2 turning off. The switch is disabled while anything is pending and shows the target state.
     * Example: user setting on and IN_PROGRESS 2 gives enabled false, on false, status 2.
     */
    private void updateSwitch_ATT() {
        boolean isWfcOn = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        boolean isWfcProvisioned = WfcFeatureUtil.isWfcProvisionedOnDevice(mContext);
        boolean incall = isInWifiCall();
        int isProgress = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0, 2);
        boolean isSntProgress = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0, 2) == 1;
        boolean isFirstNetPacific = WfcFeatureUtil.isAttFirstNetPacific(mContext);
        boolean switchEnable = (isWfcSupported() && isWfcProvisioned && !isFirstNetPacific && isProgress == 0
                && !incall && !isSntProgress);
        // A pending "on" (1) shows on even while the user setting is still off; a pending "off"
        // (2) shows off even while it is still on.
        boolean switchOn = isProgress != 2 && (isWfcOn || isProgress == 1);

        WfcLog.i("isWfcOn=" + isWfcOn + ", isWfcProvisioned=" + isWfcProvisioned
                + ", incall=" + incall + ", isProgress=" + isProgress
                + ", isSntProgress=" + isSntProgress + ", isFirstNetPacific=" + isFirstNetPacific);

        updateStatusDB(switchEnable, switchOn);
    }

    /**
     * Same pending-request formula as updateSwitch_ATT, but support comes from
     * WfcFeatureUtil.isWfcSupported and there is no provisioning or isAttFirstNetPacific check.
     */
    private void updateSwitch_TELUS() {
        WfcLog.d("");
        boolean isWfcOn = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        boolean incall = isInWifiCall();
        int isProgress = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0);
        boolean isSntProgress = WfcDBSetting.getInt(mContext, "SNT_STATUS", 0) == 1;
        boolean switchEnable = (WfcFeatureUtil.isWfcSupported(mContext) && isProgress == 0
                && !incall && !isSntProgress);
        boolean switchOn = isProgress != 2 && (isWfcOn || isProgress == 1);
        if(sDEBUG) WfcLog.i("isWfcOn=" + isWfcOn
                + ", incall=" + incall + ", isProgress=" + isProgress
                + ", isSntProgress=" + isSntProgress);
        updateStatusDB(switchEnable, switchOn);
    }

    /**
     * Disabled during any IMS call; "on" follows def_calling_plus_enabled for TYPE_CALLINGPLUS and
     * the WFC user setting for the other types.
     */
    private void updateSwitch_SPR() {
        boolean isWfcOn = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        boolean isCPOn = Settings.System.getInt(mContext.getContentResolver(), "def_calling_plus_enabled", 0) == 1;
        boolean switchEnable = !isInDataCall();
        WfcLog.d("updateSwitch_SPR Wfc: " + isWfcOn + " Switch: " + switchEnable);
        updateStatusDB(switchEnable, (TYPE_CALLINGPLUS == isSupportType()) ? isCPOn : isWfcOn);
    }

    /**
     * Only a Wi-Fi call disables the switch; "on" always follows the WFC user setting.
     */
    private void updateSwitch_Canada() {
        boolean isWfcOn = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        boolean switchEnable = !isInWifiCall();
        WfcLog.d("updateSwitch_Canada : " + isWfcOn + " : " + switchEnable);
        updateStatusDB(switchEnable, isWfcOn);
    }

    /**
     * Disabled while IN_PROGRESS is non-zero or during any telephony call, ringing included; "on"
     * follows the WFC user setting.
     */
    private void updateSwitch_TMUS() {
        boolean isWfcOn = WfcFeatureUtil.isWfcEnabledByUser(mContext);
        int isProgress = WfcDBSetting.getInt(mContext, "IN_PROGRESS", 0);
        boolean switchEnable = (isProgress == 0 && !isInCall());
        WfcLog.d("isProgress = " + isProgress + ", isInCall = " + isInCall());
        WfcLog.d("updateSwitch_TMUS : " + isWfcOn + " : " + switchEnable);
        updateStatusDB(switchEnable, isWfcOn);
    }

    // Status values: 0 enabled/off, 1 enabled/on, 2 disabled/off, 3 disabled/on
    private void updateStatusDB(boolean isEnabled, boolean isWfcOn) {
        // Example: isEnabled false and isWfcOn true gives 3; isEnabled true and isWfcOn false
        // gives 0.
        if(isEnabled) {
            updateStatusDB((isWfcOn) ? 1 : 0);
        } else {
            updateStatusDB((isWfcOn) ? 3 : 2);
        }
    }

    /**
     * Writes only when the stored value differs, so a refresh that changes nothing causes no
     * database write or extra change notification.
     */
    private void updateStatusDB(int sw) {
        int currentSwitch = WfcDBSetting.getInt(mContext, "WFC_SETTINGS_STATUS", 0, 1);
        if(currentSwitch != sw) {
            WfcLog.d(CommonConfig.convertWfcStatusToString(currentSwitch) + " -> "
                        + CommonConfig.convertWfcStatusToString(sw));
            WfcDBSetting.updateInt(mContext, "WFC_SETTINGS_STATUS", sw, 1);
        }
    }

    /**
     * Stores the request (1 or 2) as IN_PROGRESS under the trailing argument 2; the IN_PROGRESS
     * observer then refreshes the switch into its pending state.
     */
    private void processWfcSwitch_ATT(int wfc_switch) {
        WfcDBSetting.putInt(mContext, "IN_PROGRESS", wfc_switch, 2);
    }

    private void processWfcSwitch_TELUS(int wfc_switch) {
        WfcLog.d("processWfcSwitch_TELUS : " + wfc_switch);
        WfcDBSetting.putInt(mContext, "IN_PROGRESS", wfc_switch, 7);
    }

    /**
     * BELL and VTR "on" requests either enable at once or record a code in WFC_SHOW_DIALOG; an
     * "off" request from either falls to the last branch and is applied directly.
     */
    private void processWfcSwitch_Canada(int wfc_switch) {
        String subOp = WfcFeatureUtil.getSubOperator(mContext);
        if ("BELL".equalsIgnoreCase(subOp) && wfc_switch == 1) {
            boolean isWfcFirstOn = WfcDBSetting.getBoolean(mContext, "WFC_FIRST_ON", false);
            // A code is recorded only when mobile data is off and WFC_FIRST_ON is still false; if
            // either is true the setting is enabled.
            if (!WfcUtil.isMobileDataEnabled(mContext) && !isWfcFirstOn) {
                WfcDBSetting.putInt(mContext.getContentResolver(),
                        "WFC_SHOW_DIALOG",
                        2,
                        4);
            } else {
                WfcFeatureUtil.setWfcSetting(mContext, true);
            }
        } else if ("VTR".equalsIgnoreCase(subOp) && wfc_switch == 1) {
            boolean bReadWfcInfo = WfcDBSetting.getBoolean(mContext,
                    "WFC_READ_WFC_INFO", false,
                    4);
            // Checks run in order and stop at the first failure: WFC_READ_WFC_INFO false gives 6,
            // isVideotron false gives 5, no Wi-Fi gives 3, otherwise enable.
            if (!bReadWfcInfo) {
                WfcDBSetting.putInt(mContext.getContentResolver(),
                        "WFC_SHOW_DIALOG",
                        6,
                        4);
            } else if (!WfcUtil.isVideotron(mContext)) {
                WfcDBSetting.putInt(mContext.getContentResolver(),
                        "WFC_SHOW_DIALOG",
                        5,
                        4);
            } else if (!WfcUtil.isWiFiNetworkavailable(mContext)){
                WfcDBSetting.putInt(mContext.getContentResolver(),
                        "WFC_SHOW_DIALOG",
                        3,
                        4);
            } else {
                WfcFeatureUtil.setWfcSetting(mContext, true);
            }
        } else {

            if (wfc_switch == 1) {
                // For RGS, no Wi-Fi records 3 and returns before the GPS check, so only one code
                // is written per request.
                if ("RGS".equalsIgnoreCase(subOp) && !WfcUtil.isWiFiNetworkavailable(mContext)) {

                    WfcDBSetting.putInt(mContext.getContentResolver(),
                            "WFC_SHOW_DIALOG",
                            3,
                            4);
                    return;
                }

                // With GPS off, code 1 is recorded and the setting stays unchanged; with GPS on
                // the setting is enabled.
                if (!WfcUtil.isGPSEnabled(mContext)) {
                    WfcLog.d("Location service is disabled");
                    WfcDBSetting.putInt(mContext.getContentResolver(),
                            "WFC_SHOW_DIALOG",
                            1,
                            4);
                } else {
                    WfcFeatureUtil.setWfcSetting(mContext, true);
                }
            } else {
                WfcFeatureUtil.setWfcSetting(mContext, false);
            }
        }
    }

    /**
     * Checks run in a fixed order and each stops the request: TTY, then location (TYPE_VOLTE "on"
     * only), then quick start, then IMS call, and only then the on or off change. Example:
     * TYPE_VOLTE, TTY off, location off, request 1 shows the location dialog and changes nothing
     * yet.
     */
    private void processWfcSwitch_SPR(int wfc_switch) {
        int supportType = isSupportType();
        if(isTTYEnabled()) {
            WfcLog.i("TTY ON");
            if(TYPE_CALLINGPLUS == supportType) {
                Toast.makeText(mContext, R.string.calling_plus_tty_on, Toast.LENGTH_SHORT).show();
            } else if(TYPE_VOLTE == supportType) {
                updateTTYWarningDialog();
            }
            // TTY blocks both on and off requests; for TYPE_WIFI_CALLING nothing is shown, and
            // only the log records it.
            return;
        }

        if(TYPE_VOLTE == supportType && wfc_switch == 1) {
            int mode = Settings.Secure.getInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_OFF);
            WfcLog.i("processWfcSwitch_SPR() Location Mode = " + mode);
            // Location mode is read with LOCATION_MODE_OFF as default, so an unset value also
            // triggers the dialog.
            if(mode == Settings.Secure.LOCATION_MODE_OFF) {
                needUpdateLocationService();
                return;
            }
        }

        if(!isQuickStartTriggered_SPR()) {
            WfcLog.i("never called QuickStart");
            callSprintQuickStartActivity();
            return ;
        }

        // A request during an IMS call is dropped; only TYPE_WIFI_CALLING gets a toast explaining
        // it.
        if (isInDataCall()) {
            WfcLog.i("InDataCall");
            if(supportType == TYPE_WIFI_CALLING) {
                Toast.makeText(mContext, R.string.sp_not_available_during_a_call_NORMAL, Toast.LENGTH_SHORT).show();
            }
            return;
        }

        // "On" goes to quick start until the address-verified flag is non-zero; "off" is always
        // applied and broadcast at once.
        if(wfc_switch == 1) {
            WfcLog.i("OFF -> ON");
            if(isFirstTimeEnablement_SPR()) {
                WfcLog.i("first time Enablement");
                callSprintQuickStartActivity();
            } else {
                updateSprintSetting(true);
                callSprintWFCEnablement(true);
            }
        } else {
            WfcLog.i("ON -> OFF");
            updateSprintSetting(false);
            callSprintWFCEnablement(false);
        }
    }

    private String switchStatustoString(int status) {
        switch(status) {
            case 0:
                return "ENABLED / OFF";
            case 1:
                return "ENABLED / ON";
            case 2:
                return "DISABLED / OFF";
            case 3:
                return "DISABLED / ON";
        }
        return "";
    }
}
