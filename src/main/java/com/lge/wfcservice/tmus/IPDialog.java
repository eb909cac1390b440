/*
 * Shows one of several alert dialogs chosen by the integer "dialog_type" intent extra, which
 * indexes parallel string arrays for title, message and buttons. onCreate reads the target
 * operator property into two flags, then createDialog fills mAlertParams from the type and flags,
 * and only then does setupAlert build the window. Some types add an icon, a custom view, a timer
 * that finishes the activity, or a button that opens Wi-Fi settings. A new intent with a different
 * type restarts the activity so the dialog is rebuilt.
 */
package com.lge.wfcservice.tmus;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.lge.os.Build;
import com.lge.wfcservice.R;

public class IPDialog extends AlertActivity implements CompoundButton.OnCheckedChangeListener {

    private boolean mChecked;
    private Resources mResources;
    private boolean mIsMetroPCS = false;
    private boolean misTracfone = false;

    private final int TIME_DIALOG_DISMISS = 10000;
    private final int EVENT_DIALOG_DISMISS = 1;

    /**
     * Finishes the activity when the delayed dismiss message arrives; only type 2 posts it.
     */
    private Handler mMsgHandler = new Handler(){
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case EVENT_DIALOG_DISMISS:
                    finish();
                    break;
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String targetOperator = SystemProperties.get("ro.vendor.lge.build.target_operator");

        if("TRF".equals(targetOperator)) { // Tracfone
            misTracfone = true;
        }
        mResources = getResources();
        final AlertController.AlertParams p = mAlertParams;
        p.mForceInverseBackground = true;

        if("MPCS".equals(targetOperator)) { // MetroPCS
            mIsMetroPCS = true;
        }
        createDialog(getIntent(), p);
        setupAlert();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Both reads default to 1. With an unchanged type the intent is replaced but the shown
        // dialog is not rebuilt; otherwise the activity finishes and restarts with the new intent,
        // so onCreate builds the new dialog.
        int prevType = getIntent().getIntExtra("dialog_type", 1);
        setIntent(intent);
        int newType = intent.getIntExtra("dialog_type", 1);
        if (newType != prevType) {
            finish();
            startActivity(intent);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending dismiss so the handler does not call finish after destruction.
        mMsgHandler.removeMessages(EVENT_DIALOG_DISMISS);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        mChecked = isChecked;
    }

    private void createDialog(Intent intent, AlertController.AlertParams p) {
        int type = intent.getIntExtra("dialog_type", 1);
        String msgtitle = intent.getStringExtra("dialog_title");

        // type must be a valid index into every array read here, or an
        // ArrayIndexOutOfBoundsException is thrown; mResources must already be set by onCreate.
        String title = mResources.getStringArray(R.array.wfc_dialog_title)[type];
        String message = mResources.getStringArray(
                (mIsMetroPCS ? R.array.wfc_dialog_msg_metropcs : R.array.wfc_dialog_msg))[type];
        String left = mResources.getStringArray(R.array.wfc_dialog_left_btn)[type];
        String right = mResources.getStringArray(R.array.wfc_dialog_right_btn)[type];

        // Runs after the mIsMetroPCS choice, so for "TRF" this array always wins; the operator
        // property holds one value, so both flags are never set together.
        if(misTracfone) {
            message = mResources.getStringArray(R.array.wfc_dialog_msg_tracfone)[type];
        }
        p.mTitle = title;

        // An empty message leaves the dialog without a message, and an empty right label leaves it
        // without a negative button.
        if(!TextUtils.isEmpty(message)){
            p.mMessage = message;
        }
        p.mPositiveButtonText = left;
        if(!TextUtils.isEmpty(right)){
            p.mNegativeButtonText = right;
        }

        switch (type) {
            case 2:
                   p.mIcon = mResources.getDrawable(
                             android.R.drawable.ic_dialog_alert);
                   // Schedules finish after 10000 ms; onDestroy cancels it if the activity ends
                   // first.
                   mMsgHandler.sendEmptyMessageDelayed(EVENT_DIALOG_DISMISS, TIME_DIALOG_DISMISS);
                break;
            case 3:
                // A non-empty "dialog_title" extra replaces the array title; the positive listener
                // itself does nothing.
                p.mTitle = (TextUtils.isEmpty(msgtitle) ? title : msgtitle);
                p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
                break;
            case 4:
                   p.mTitle = (TextUtils.isEmpty(msgtitle) ? title : msgtitle);
                   // The inflated view is set as the dialog's content; its text is chosen per
                   // operator flag and made clickable through LinkMovementMethod. Only with
                   // mIsMetroPCS does the positive button open the component named by
                   // config_wifi_settings_intent.
                   final View view = LayoutInflater.from(this).inflate(
                           R.layout.dialog_view_missing_e911_tmo, null);
                   TextView e911_textview = (TextView) view.findViewById(R.id.topmsg);
                   if(mIsMetroPCS) {
                       e911_textview.setText(R.string.missing_e911_msg_metropcs);
                       p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int which) {
                               launchActivity(R.string.config_wifi_settings_intent);
                           }
                       };
                   }
                   if(misTracfone) {
                       e911_textview.setText(R.string.missing_e911_msg_tracfone);
                   }

                   e911_textview.setMovementMethod(
                           LinkMovementMethod.getInstance());
                   p.mView = view;
                   break;
            case 6:
            case 7:
            case 9:
            case 10:
                   p.mIcon =  mResources.getDrawable(
                           mIsMetroPCS ? R.drawable.ims_ready_icon_metropcs
                                   : R.drawable.ims_ready_icon_tmus);
                   p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           // Releases from 3 up use config_pick_wifi_ap_intent_LGUI_V4_2; older
                           // ones use config_pick_wifi_ap_intent.
                           if(Build.LGUI_VERSION.RELEASE >= 3) {
                               launchSettingsActivity(R.string.config_pick_wifi_ap_intent_LGUI_V4_2);
                           } else {
                               launchSettingsActivity(R.string.config_pick_wifi_ap_intent);
                           }
                       }
                   };
                break;
            default:
                break;
        }
    }

    private void replaceImsReadyIcon(View view) {
        ImageView ims_ready_icon = (ImageView) view.findViewById(R.id.icon);
        ims_ready_icon.setImageResource(R.drawable.ims_ready_icon_metropcs);
    }

    private void launchActivity(int resid) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The resource holds a flattened component name of the form package/class, which
        // unflattenFromString turns into an explicit target.
        intent.setComponent(ComponentName.unflattenFromString(mResources.getString(resid)));
        startActivity(intent);
    }

    private void launchSettingsActivity(int resid) {
        Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
        // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(ComponentName.unflattenFromString(mResources.getString(resid)));
        startActivity(intent);
    }
}
