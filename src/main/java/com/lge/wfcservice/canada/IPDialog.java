/*
 * Shows a Wi-Fi calling alert whose text and button actions are chosen by the integer
 * "dialog_type" extra of the launching intent. onCreate passes the intent to createDialog, which
 * fills the AlertParams from four parallel string arrays and overrides them per type; setupAlert
 * then builds the dialog. Positive buttons open a tutorial or Wi-Fi settings component, open the
 * Wi-Fi calling settings app, or go through getActivationURL and GoActivationURL to an activation
 * page. One type dismisses itself on a timer held in mMsgHandler, which onDestroy clears, and
 * onNewIntent restarts the activity when a different type arrives.
 */
package com.lge.wfcservice.canada;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.android.internal.app.AlertController;
import com.lge.os.Build;
import com.lge.wfcservice.R;
import com.lge.wfcsupport.WfcDBSetting;
import com.lge.wfcsupport.WfcUtil;

public class IPDialog extends AlertActivity {

    /**
     * Holds the last address resolved by getActivationURL; only GoActivationURL writes and reads
     * it.
     */
    private String mAcitvation_URL = "";
    private Context mContext;
    private Resources mResources;

    /**
     * These per-carrier activation addresses are returned by getActivationURL when no settings
     * override is active.
     */
    private final String mRGS_URL = "https://www.rogers.com/AndroidWiFi/";
    private final String mFIDO_URL = "https://www.fido.ca/AndroidWiFi/";
    private final String mWIND_URL = "https://vowifi.authenticateme.ca";
    private final String mTELUS_URL = "https://ent.telus.com/acmegw-android/entitlement/e911";
    private final String mKoodo_URL = "https://ent.telus.com/acmegw-android/koodo/entitlement/e911";
    private final String mBELL_URL = "https://mobilebrowser.bwanet.ca/GlobalRedirector/Redirector?application=AndroidWifiCalling&brand=bell";
    private final String mVIRGIN_URL = "https://mobilebrowser.bwanet.ca/GlobalRedirector/Redirector?application=AndroidWifiCalling&brand=virgin";
    private final String mVideotron_URL = "https://api.videotron.com/customer-profile-mgmt/1.0/vowifi-api/initialisation?client_id=YOUR_CLIENT_ID&client_secret=YOUR_CLIENT_SECRET";

    /**
     * Delay in milliseconds, 10 seconds, before mMsgHandler finishes a type 2 dialog.
     */
    private final int TIME_DIALOG_DISMISS = 10*1000;
    private final int EVENT_DIALOG_DISMISS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mResources = getResources();
        mContext = getApplicationContext();

        // These params must be filled before setupAlert, which builds the dialog from them.
        final AlertController.AlertParams p = mAlertParams;
        p.mForceInverseBackground = true;
        createDialog(getIntent(), p);
        setupAlert();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intent previousIntent = getIntent();
        // Default 1 matches createDialog, so an intent without the extra counts as type 1 on both
        // sides of the comparison.
        int previousType = previousIntent.getIntExtra("dialog_type", 1);

        // The new intent is stored even when the type is unchanged, but the dialog already shown
        // is not rebuilt then. Only a different type finishes this instance and starts a fresh
        // one, which reads the intent in onCreate.
        setIntent(intent);
        int newType = intent.getIntExtra("dialog_type", 1);
        if(newType != previousType){
            finish();
            startActivity(intent);
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending auto-dismiss so the handler does not call finish on an activity already
        // destroyed.
        mMsgHandler.removeMessages(EVENT_DIALOG_DISMISS);
    }
    private void createDialog(Intent intent, AlertController.AlertParams p) {
        int type = intent.getIntExtra("dialog_type", 1);
        String title = intent.getStringExtra("dialog_title");
        String message = null;
        String left = null;
        String right = null;

        // type indexes the four arrays directly, so it must be within each array's length. For
        // example, type 11 reads element 11 of each, even though its case replaces most of those
        // texts.
        title = mResources.getStringArray(R.array.wfc_dialog_title_rgs)[type];
        message = mResources.getStringArray(R.array.wfc_dialog_msg_rgs)[type];
        left = mResources.getStringArray(R.array.wfc_dialog_left_btn_rgs)[type];
        right = mResources.getStringArray(R.array.wfc_dialog_right_btn_rgs)[type];

        p.mTitle = title;
        // Empty message or right-button text leaves that param unset, so the dialog shows no
        // message or no negative button.
        if (!TextUtils.isEmpty(message))
            p.mMessage = message;
        // The left text becomes the positive button and the right text the negative one.
        p.mPositiveButtonText = left;
        if (!TextUtils.isEmpty(right))
            p.mNegativeButtonText = right;

        switch (type) {
            case 1:
            {
                // Type 1 replaces the title area with a custom view showing the same title beside
                // the alert icon. Its positive button opens the component named by
                // config_wfc_tutorial_intent.
                final View view = LayoutInflater.from(this).inflate(R.layout.dialog_view_wifion_rgs, null);
                TextView wifion_textview = (TextView)view.findViewById(R.id.title);
                wifion_textview.setText(title);
                wifion_textview.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_alert, 0, 0, 0);
                p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        launchActivity(R.string.config_wfc_tutorial_intent);
                    }
                };
                p.mCustomTitleView = view;
            } break;

            case 2:
            {
                p.mIcon =  mResources.getDrawable(android.R.drawable.ic_dialog_alert);
                // Queues the auto-dismiss as soon as the dialog is built; onDestroy removes it if
                // the activity ends first.
                mMsgHandler.sendEmptyMessageDelayed(EVENT_DIALOG_DISMISS, TIME_DIALOG_DISMISS);
            } break;
            case 10:
            {
                p.mIcon =  mResources.getDrawable(R.drawable.ims_ready_icon);
                p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picks the Wi-Fi picker component string by UI release, using the
                        // LGUI_V4_2 resource from release 3 onward.
                        if(Build.LGUI_VERSION.RELEASE >=3)
                            launchSettingsActivity(R.string.config_pick_wifi_ap_intent_LGUI_V4_2);
                        else
                            launchSettingsActivity(R.string.config_pick_wifi_ap_intent);
                    }
                };
            } break;
            case 11:
            {
                // Types 11, 12 and 8 replace the array texts. They choose title, message and
                // buttons by testing checkRogersFido, checkFreedom and (for type 11 only)
                // checkVideotron in that order, with a default branch when none match.
                if(WfcUtil.checkRogersFido(mContext)){
                    p.mTitle = mResources.getString(R.string.wifi_disconnected_title);
                    p.mMessage=mResources.getString(R.string.wificalling_activation_msg);

                    p.mNegativeButtonText=mResources.getString(android.R.string.cancel);
                    p.mPositiveButtonText = mResources.getString(R.string.wificalling_activation_btn);
                    p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GoActivationURL();
                        }
                    };
                } else if(WfcUtil.checkFreedom(mContext)){
                    p.mTitle = mResources.getString(R.string.wifi_disconnected_title);
                    p.mMessage=mResources.getString(R.string.wificalling_activation_msg_frdm);

                    p.mNegativeButtonText=mResources.getString(android.R.string.cancel);
                    p.mPositiveButtonText = mResources.getString(android.R.string.ok);
                    p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Opens the Wi-Fi calling settings activity in a new task and closes
                            // this dialog activity.
                            Intent i = new Intent().setClassName("com.lge.wfcsettings", "com.lge.wfcsettings.Settings");
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    };
                } else if(WfcUtil.checkVideotron(mContext)){
                    p.mTitle = mResources.getString(R.string.wificalling_activation_req_title);
                    p.mMessage=mResources.getString(R.string.wificalling_activation_req_msg);

                    p.mNegativeButtonText=mResources.getString(android.R.string.cancel);
                    p.mPositiveButtonText = mResources.getString(R.string.wificalling_waring_btn_register);
                    p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Without a mobile network the activation page is skipped: 4 is stored
                            // under WFC_SHOW_DIALOG through WfcDBSetting and the dialog closes
                            // instead.
                            if(WfcUtil.isMobileNetworkavailable(mContext) == false) {
                                WfcDBSetting.putInt(mContext.getContentResolver(), "WFC_SHOW_DIALOG", 4, 4);
                                finish();
                                return;
                            }
                            GoActivationURL();
                        }
                    };
                } else{
                    p.mTitle = getString(R.string.wifi_disconnected_title);
                    p.mMessage = mResources.getString(R.string.wificalling_activation_msg_default);

                    p.mNegativeButtonText=mResources.getString(android.R.string.cancel);
                    p.mPositiveButtonText = mResources.getString(R.string.wificalling_activation_btn);
                    p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GoActivationURL();
                        }
                    };
                }
            } break;
            // Same as type 11 but without a checkVideotron branch, so those devices fall to the
            // default message.
            case 12:
            {
                if(WfcUtil.checkRogersFido(mContext)){
                    p.mTitle = getString(R.string.wifi_disconnected_title);
                    p.mMessage = mResources.getString(R.string.wificalling_activation_msg);

                    p.mNegativeButtonText=getString(android.R.string.cancel);
                    p.mPositiveButtonText = getString(R.string.wificalling_activation_btn);
                    p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GoActivationURL();
                        }
                    };
                } else if(WfcUtil.checkFreedom(mContext)){
                    p.mTitle = getString(R.string.wifi_disconnected_title);
                    p.mMessage=mResources.getString(R.string.wificalling_activation_msg_frdm);

                    p.mNegativeButtonText=getString(android.R.string.cancel);
                    p.mPositiveButtonText = getString(android.R.string.ok);
                    p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent().setClassName("com.lge.wfcsettings", "com.lge.wfcsettings.Settings");
                            i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(i);
                            finish();
                        }
                    };
                } else{
                    p.mTitle = getString(R.string.wifi_disconnected_title);
                    p.mMessage = mResources.getString(R.string.wificalling_activation_msg_default);

                    p.mNegativeButtonText=getString(android.R.string.cancel);
                    p.mPositiveButtonText = getString(R.string.wificalling_activation_btn);
                    p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            GoActivationURL();
                        }
                    };
                }
            } break;
            case 8:
            {
                // Type 8 keeps the same buttons and activation action in every branch; only the
                // title and message differ.
                p.mNegativeButtonText=getString(android.R.string.cancel);
                p.mPositiveButtonText = getString(R.string.wificalling_activation_btn);

                if(WfcUtil.checkRogersFido(mContext)) {
                    p.mTitle = mResources.getString(R.string.wifi_capability_title_no);
                    p.mMessage = mResources.getString(R.string.wificalling_capability_msg);
                } else if(WfcUtil.checkFreedom(mContext)) {
                    p.mTitle = getString(R.string.wifi_disconnected_title);
                    p.mMessage=mResources.getString(R.string.wificalling_capability_msg_frdm);
                }
                else {
                    p.mTitle = getString(R.string.wifi_disconnected_title);
                    p.mMessage = mResources.getString(R.string.wificalling_activation_msg_default);
                }

                p.mPositiveButtonListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        GoActivationURL();
                    }
                };
            } break;
        }
    }

    private void launchActivity(int resid) {
        Intent launch = new Intent("android.intent.action.VIEW");
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // The target component comes from a package/class string resource parsed by
        // ComponentName.unflattenFromString.
        launch.setComponent(ComponentName.unflattenFromString(mResources.getString(resid)));
        startActivity(launch);
    }

    private void launchSettingsActivity(int resid) {
        // Like launchActivity, but it uses the Wi-Fi settings action and NEW_TASK, with the
        // component taken from the given resource.
        Intent launchIntent = new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launchIntent.setComponent(ComponentName.unflattenFromString(mResources.getString(resid)));
        startActivity(launchIntent);
    }

    private Handler mMsgHandler = new Handler() {
        public void handleMessage(Message msg) {
            // EVENT_DIALOG_DISMISS is the only message handled; it closes the activity, and any
            // other message is ignored.
            if(msg.what == EVENT_DIALOG_DISMISS)
                finish();
        }
    };

    private String getActivationURL(){
        // A settings flag equal to 1 overrides the carrier table with the address stored in
        // def_vowifi_provisioning_url_edit. Any other value, including the -1 default when unset,
        // falls through.
        if(Settings.System.getInt(getContentResolver(), "def_vowifi_provisioning_url_on_off", -1) == 1) {
            return Settings.System.getString(getContentResolver(), "def_vowifi_provisioning_url_edit");
        }
        // Carrier checks run in this order and the first match wins; an empty string is returned
        // when none matches.
        if(true == WfcUtil.isRogers(mContext))
            return mRGS_URL;
        if(true == WfcUtil.isFido(mContext))
            return mFIDO_URL;
        if(true == WfcUtil.isWIND(mContext))
            return mWIND_URL;
        if(true == WfcUtil.isTelus(mContext))
            return mTELUS_URL;
        if(true == WfcUtil.isKoodo(mContext))
            return mKoodo_URL;
        if(true == WfcUtil.isBell(mContext))
            return mBELL_URL;
        if(true == WfcUtil.isVirgin(mContext))
            return mVIRGIN_URL;
        if(true == WfcUtil.isVideotron(mContext))
            return mVideotron_URL;
        return "";
    }

    private void GoActivationURL(){
        mAcitvation_URL = getActivationURL();

        // Catches both the empty fallback and a null from the settings override, so no intent is
        // started without an address.
        if(TextUtils.isEmpty(mAcitvation_URL)){
            WfcLog.d("URL is Empty");
            return;
        }
        // For checkRogersFido or checkBellVirgin devices, the page opens in the WebViewActivity of
        // com.lge.wfcconnectivity, with the address in "url" and JS_PARMS set to true. All other
        // devices hand it to any activity that can view the Uri.
        if(WfcUtil.checkRogersFido(mContext) || WfcUtil.checkBellVirgin(mContext)){
            Intent tutorial = new Intent();
            tutorial.setClassName("com.lge.wfcconnectivity", "com.lge.wfcconnectivity.canada.WebViewActivity");
            tutorial.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            tutorial.putExtra("url", mAcitvation_URL);
            tutorial.putExtra("JS_PARMS", true);
            startActivity(tutorial);
        } else {
            Intent activation_intent = new Intent(Intent.ACTION_VIEW,Uri.parse(mAcitvation_URL));
            startActivity(activation_intent);
        }
    }
}
