/*
 * Keeps the Wi-Fi calling feature in step with system, connectivity, location and IMS broadcasts.
 * It drives a status-bar icon, one shared ongoing notification, system-alert dialogs, a
 * content-provider table of access points, and a background handler thread for location and
 * geocoding work. Each onReceive first registers settings observers once per process, fetches
 * system services, and creates the background thread and location listener once. It then refreshes
 * the status-bar icon for the product variant chosen by a system property. Unless the service is
 * unprovisioned, it then dispatches on the action. Most state sits in static flags so it outlives
 * a single broadcast, and a setup reminder is kept as a time stamp in settings plus an exact alarm
 * that broadcasts back to this receiver.
 */
package com.lge.wfcservice.spr;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.StatusBarManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.telecom.TelecomManager;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.Toast;

import com.android.ims.ImsStateProvider;
import com.lge.wfcservice.R;
import com.lge.wfcservice.WfcLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * onReceive overwrites the instance fields on every broadcast. The static fields carry
 * registration, notification and location state between broadcasts for as long as the process
 * lives. Anonymous observers, the location listener and the background handler keep a reference to
 * the instance that created them and read that instance's fields, not those of later instances.
 */
public class SprintWiFiCallBroadcastReceiver extends BroadcastReceiver {

    /**
     * Set on every build type except "user". It gates verbose logging, which includes SSIDs,
     * BSSIDs, coordinates and geocoded addresses.
     */
    private static final boolean DEBUG_LOG = !"user".equals(Build.TYPE);

    /**
     * Replaced with the context of each broadcast at the top of onReceive.
     */
    private Context mContext;
    private WifiManager mWifiManager = null;
    /**
     * Used with getNetworkInfo(TYPE_WIFI) to read the Wi-Fi connection state. It must be set
     * before isWifiConnected or any handler that reads Wi-Fi state runs, which onReceive does
     * before it dispatches.
     */
    private ConnectivityManager cm = null;
    /**
     * Stays null when the status bar service is unavailable, and every status-bar update method
     * returns early in that case.
     */
    private StatusBarManager mStatusBarManager = null;
    private LocationManager mLocationManager;
    /**
     * Holds the last fix, from getLastKnownLocation or from the listener.
     * MESSAGE_PROVIDERS_CHANGED checks it for a mock provider, and getLocationfield geocodes it.
     */
    private Location mLocation;
    private ContentResolver mResolver;
    /**
     * Static so the listener is built only once. onReceive rebuilds it only after shutdown clears
     * it to null.
     */
    private static LocationListener mLocationListener;

    /**
     * Static observers are registered once per process. Each block in onReceive checks for null
     * first, so repeated broadcasts don't register duplicates.
     */
    private static ContentObserver mPrefObserver = null;
    private static ContentObserver mWifiOnObserver = null;
    private static ContentObserver mFirstUseVerifiedObserver = null;
    private static ContentObserver mTtyModeObserver = null;
    private static ContentObserver sUsePasspointNTObserver = null;

    private static int sDBIndex = -1;
    private static String sDBAPName = null;

    private static final String INTENT_CALLING_PLUS_CHANGED = "com.lge.intent.action.CALLING_PLUS_CHANGED";

    private static final String INTENT_IMS_REGISTRATION_STATE = "com.lge.intent.action.IMS_REGISTRATION_STATE";
    public static final String INTENT_IMS_PRE_RETRY = "com.lge.intent.action.IMS_PRE_RETRY";
    public static final String INTENT_IMS_USER_RETRY = "com.lge.intent.action.IMS_USER_RETRY";
    public static final String INTENT_WFC_LOCATION_ENABLED = "com.lge.intent.action.WFC_LOCATION_ENABLED";

    private static final String INTENT_SMF_AUTH_HARD_CHECK = "com.lge.intent.action.SMF_AUTH_HARD_CHECK";
    private static final String INTENT_WFC_AUTH_USER_RETRY = "com.lge.intent.action.WFC_AUTH_USER_RETRY";
    private static final String INTENT_WFC_SMF_STATUS = "com.lge.intent.action.WFC_SMF_STATUS";
    private static final String INTENT_BLACKLISTED_COUNTRY_ACTION = "com.lge.intent.action.BLACKLISTED_COUNTRY";

    private static final String INTENT_OMA_REFRESH_OK = "com.lge.intent.action.refreshok";

    /**
     * Last Wi-Fi NetworkInfo state, coded 0 to 5 by setWiFiNetworkState. The value -1 is never
     * produced by that coding, so after a reset the next NETWORK_STATE_CHANGED broadcast is always
     * handled.
     */
    private static int mWifiNetState = -1;
    /**
     * Doubles as the Settings.Global.WIFI_ON value for "on" in getWiFiStatus.
     */
    private static final int WIFI_ENABLED = 1;
    /**
     * Location mode seen at boot or at the previous MODE_CHANGED broadcast. A higher current value
     * counts as the user raising location accuracy.
     */
    private static int mPrevLocationMode = 0;

    /**
     * isSupportType reads this system property: "1" selects Calling PLUS, "2" selects VoLTE, and
     * any other value, including the default "none", selects plain Wi-Fi calling.
     */
    private static final String PROP_SUPPORT_TYPE = "persist.product.lge.ims.callingplus";
    private static final int TYPE_WIFI_CALLING = 0;
    private static final int TYPE_CALLINGPLUS = 1;
    private static final int TYPE_VOLTE = 2;

    /**
     * The message codes below are the what values handled by WifiCallingCheckInternetHandler.
     * sendInterMessageDelayed keeps at most one pending message per code.
     */
    private static final int MESSAGE_ROVE_IN_START = 1;
    private static final int MESSAGE_INTERNATIONAL_CHECK = 2;
    private static final int MESSAGE_AUTH_TRYING_REMOVE = 3;
    private static final int MESSAGE_BLACKLISTED_COUNTRY_AP_DISABLE = 4;
    private static final int MESSAGE_ENABLING_REMOVE = 5;
    private static final int MESSAGE_PROVIDERS_CHANGED = 6;
    private static final int MESSAGE_LOCATION_CHECKED = 7;

    /**
     * The background thread, its looper and its handler are created together once per process. The
     * looper is quit on shutdown, and the location listener delivers its updates on it.
     */
    private static WifiCallingCheckInternetHandler sCheckInternetHandler = null;
    private static Looper sCheckInternetHandlerLooper = null;
    private static HandlerThread sCheckinternetThread = null;
    private static final int ENABLING_TIMER = 1000 * 60 * 2;
    /**
     * Times are in milliseconds. FIND_LOCATION_TIMER is 60000 and bounds how long a single
     * location request waits. Divided by 6 it gives the 10000 ms delay before
     * MESSAGE_PROVIDERS_CHANGED is checked.
     */
    private static final int FIND_LOCATION_TIMER = 1000 * 60 * 1;
    /**
     * 10000 ms, after which MESSAGE_AUTH_TRYING_REMOVE clears the "authentication trying" notice.
     */
    private static final int AUTH_TRYING_TIMER = 1000 * 10;

    /**
     * Every notification type is posted under this one id. A new notice replaces the old one, and
     * a single cancel removes whichever notice is showing.
     */
    private static final int VOWIFI_NOTI_ID = 429195245;
    private static final int VOWIFI_NOTI_ENABLING_SERVICE = 6;
    private static final int VOWIFI_NOTI_ERROR_AUTHENTICATION = 7;

    /**
     * True while IMS is registered over Wi-Fi. The LTE flag below is its counterpart, and the
     * REGISTERED branch keeps at most one of the two set.
     */
    private static boolean sShowReigsteredNotifcaion = false;
    private static boolean sShowLTEReigsteredNotifcaion = false;
    /**
     * Set while the blacklisted-country notice is showing. Several Wi-Fi and deregistration paths
     * check it so they don't clear that notice.
     */
    private static boolean sShowBlacklistedCountryNotifcaion = false;
    /**
     * The show flags mark which notice currently occupies the shared notification.
     * removeVoWifiNotification clears most of them, so callers set a flag only after the notice is
     * posted.
     */
    private static boolean sShowConnectionFailNotifcaion = false;
    private static boolean sShowEnablingNotifcaion = false;
    private static boolean sShowAuthErrorNotification = false;
    private static boolean sShowAuthErrorTryingNoti = false;

    private static final int VOWIFI_NOTI_ERROR_LOCATION_TIMEOUT = 2;
    /**
     * Set when registration fails for LOCATION_FAIL. It is cleared on the next registration
     * broadcast and on every location mode change.
     */
    private static boolean sShowLocationTimeOutNotification = false;
    private static boolean sShowLocationOFFNotification = false;

    private static final int VOWIFI_NOTI_ERROR_BLACKLISTED_COUNTRY = 3;
    private static final int VOWIFI_NOTI_ERROR_NETWORK_CONNECTION = 4;
    private static final int VOWIFI_NOTI_ERROR_NETWORK_CONNECTION_TRYING = 5;

    /**
     * Set at BOOT_COMPLETED. The location mode, provider and roaming handlers skip their work
     * until it is true.
     */
    private static boolean isBootCompleted = false;
    /**
     * True while a single location fix is outstanding. It is cleared by whichever comes first: the
     * listener receiving a fix or the MESSAGE_LOCATION_CHECKED timeout.
     */
    private static boolean sIsRequestedLocation = false;

    public static final String WFC_RI_STATE_REQUEST = "com.lge.sprintwificallsupport.RI_STATE_REQUEST";
    public static final String WFC_RI_STATE_CHANGED = "com.lge.sprintwificallsupport.RI_STATE_CHANGED";
    /**
     * Cached IMS registration result and network type. They are sent in WFC_RI_STATE_CHANGED both
     * when they change and when another component asks with WFC_RI_STATE_REQUEST.
     */
    private static boolean mRIState = false;
    private static String sRegNetType = "none";

    private static final int VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN = 11;
    private static final int VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE = 12;
    private static final int VOWIFI_NOTI_ERROR_LOCATION_SERVICE = 1;
    private static final int VOWIFI_NOTI_REFRESH_SUCCESS = 9;
    private static final int VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS = 10;

    private static final int VOWIFI_NOTI_ERROR_AUTHENTICATION_TRYING = 8;

    private static final String CFI_WFC_ENABLE_COMPLETED = "com.lge.sprintnativewfc.settings.WFC_ENABLE_COMPLETED";
    private static final String INTENT_WFC_FOR_VOLTE = "com.lge.settings.WifiCallingForVoLTESettings";
    private static final String _IS_CHECKED_AP = "is_checked_ap";
    private static final String _IS_AP_ENABLED = "is_ap_enabled";
    private static final String _AP_NM = "ap_name";
    private static final String _ID = "id";
    private static final String _MAC_ADDRESS = "mac_address";

    /**
     * If the 20-day reminder falls due within this margin (120000 ms), checkNotEnabledWFC shows
     * the dialog at once instead of arming an alarm.
     */
    private static final long WFC_ALARM_DISMISS_TIME = 1000 * 60 * 2; // 2min
    /**
     * 1000 × 60 × 60 × 24 × 20 = 1728000000 ms. Added to the stored check time, it gives the
     * moment the setup reminder is due.
     */
    private static final long m20_DAY_TIME = 1728000000; // (1000 * 60 * 60 * 24 * 20) //
                                                         // 20day=1728000000
    private static final String SETUP_WFC_TIMER = "com.lge.sprintnativewfc.settings.SETUP_WFC_TIMER";
    /**
     * SharedPreferences file and key for the "do not show international warning again" choice. The
     * key is true when the warning should be suppressed.
     */
    private static final String INTERNATIONAL_WARNING_PREF_NAME = "do_not_show_international_warning";
    private static final String INTERNATIONAL_WARNING_PREF_VALUE = "do_not_show_international_warning_value";
    /**
     * SharedPreferences file and key holding the last country code seen by MESSAGE_ROVE_IN_START.
     * A new country re-enables the international warning.
     */
    private static final String WIFI_CALLING_PREV_COUNTRY = "Prev_country";
    private static final String WIFI_CALLING_PREV_COUNTRY_VALUE = "Prev_country_value";
    private static String prevCountry = "";

    /**
     * Last value mirrored from the first-use address verified setting by its observer. It is sent
     * as the ENABLED extra of the broadcasts that observer emits.
     */
    private static boolean mCheckFirstUseVerified = false;

    private static final String WFC_UPDATE_NETWORKS_LIST = "com.lge.sprintnativewfc.WFC_UPDATE_NETWORKS_LIST";

    private static final String SLOT_WIFICALLING = "wifi_calling";
    /**
     * Airplane mode and Settings.Global.WIFI_ON codes used by getWiFiStatus. WIFI_ENABLED above
     * supplies the value 1.
     */
    private static final int AIRPLANE_MODE_OFF = 0;
    private static final int AIRPLANE_MODE_ON = 1;
    private static final int WIFI_DISABLED = 0;
    private static final int WIFI_ENABLED_AIRPLANE_OVERRIDE = 2;
    private static final int WIFI_DISABLED_AIRPLANE_ON = 3;
    private static final String ENABLED = "enabled";
    /**
     * Written by SetupNoticeDialog and read by its button listeners, which run later, so they can
     * choose between the roaming alarm and the 20-day clock.
     */
    private static int sSetupNoticeDialogType = 0; // 0: Roaming Modal, 1: Setup Modal
    private static final int WFC_DISABLED = 0;
    private static final int WFC_ENABLED = 1;
    /**
     * Last roaming flag seen in a SERVICE_STATE broadcast. The setup timer is re-evaluated only
     * when this flag flips.
     */
    private static boolean sIsRoamingNT = false;

    private static final int DIALOG_NOT_ENABLED_IN_ROAMING = 0;
    private static final int DIALOG_NOT_ENABLED_FOR_20DAYS = 1;

    private final String CFI_REQUEST_UPDATE_ADDRESS = "com.lge.sprintnativewfc.REQUEST_UPDATE_ADDRESS";
    private String mChannelId;

    /**
     * Column order here fixes the *_COL_NUMBER indexes below (0 to 4). Reordering the array
     * without updating them would make the cursors read the wrong columns.
     */
    private final String[] WIFICALLING_PROJECTION = new String[] {
            _ID, _AP_NM, _MAC_ADDRESS, _IS_CHECKED_AP, _IS_AP_ENABLED
    };
    final int _ID_COL_NUMBER = 0;
    final int _AP_NM_COL_NUMBER = 1;
    final int _MAC_ADDRESS_COL_NUMBER = 2;
    final int _IS_CHECKED_AP_COL_NUMBER = 3;
    final int _IS_AP_ENABLED_COL_NUMBER = 4;
    public final String WFC_AUTHORITY = "com.lge.sprintnativewfc.settings.WifiCallingBaseDBHelperProvider";
    public final Uri WFC_CONTENT_URI = Uri.parse("content://" + WFC_AUTHORITY + "/wificalling");

    /**
     * Posts the plain Wi-Fi calling variant of the shared notification. It returns early when the
     * feature is off, except for the two SMF failure types and the SMF-for-IMS type, which show
     * even when disabled. All PendingIntents are built up front. The builder starts ongoing and
     * not auto-cancelled, and each case overrides only what it needs. The channel id is stored on
     * this instance so removeVoWifiNotification can delete the channel later.
     */
    private void addVoWifiNotification(Context context, int notiType) {

        if (context == null) {
            WfcLog.d("add Notification => return null");
            return;
        }

        int setState = 0;
        // A missing wfc_ims_enabled setting reads as 0, meaning disabled.
        setState = Settings.Global.getInt(mResolver, "wfc_ims_enabled", 0);

        // Example: with the setting at 0, type 4 (network connection) returns here, while type 11
        // (client forbidden) goes on to be posted.
        if ((setState == 0) && (notiType != VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN)
                && (notiType != VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE)
                && (notiType != VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS)) {
            WfcLog.d("add Notification => return off ");
            return;
        }

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            WfcLog.d("add Notification => return null nm");
            return;
        }

        // The channel id and name are the localized title string. Creating a channel that already
        // exists is a no-op on the platform, so calling this on every post is harmless.
        mChannelId = mContext.getString(R.string.noti_wfc_title);
        NotificationChannel channel = new NotificationChannel(
                mChannelId,
                mChannelId,
                NotificationManager.IMPORTANCE_LOW
                );

        nm.createNotificationChannel(channel);

        WfcLog.d("add Notification => " + notiType);

        Intent mIntent = new Intent("com.lge.settings.WIFI_CALLING_SETTINGS");
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Activity PendingIntents use request code 0 and broadcast ones use 1. Their intents
        // differ in action or component, so they stay distinct PendingIntents. FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing one.
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mGpsSettingsIntent;
        PendingIntent mGpsSettingsPendingIntent;
        mGpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mGpsSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mGpsSettingsPendingIntent = PendingIntent.getActivity(mContext, 0, mGpsSettingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mGpsModeIntent;
        PendingIntent mGpsModePendingIntent;

        // This intent matches the one above in action and flags. The two PendingIntents therefore
        // resolve to the same pending action, opening location settings.
        mGpsModeIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mGpsModeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mGpsModePendingIntent = PendingIntent.getActivity(mContext, 0, mGpsModeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mPreRetryIntent;
        PendingIntent mPreRetryPendingIntent;

        // Tapping the network-connection notice sends this broadcast back to onReceive. onReceive
        // shows a "trying" notice after 1 s and fires IMS_USER_RETRY after 2 s.
        mPreRetryIntent = new Intent(INTENT_IMS_PRE_RETRY);
        mPreRetryPendingIntent = PendingIntent.getBroadcast(mContext, 1, mPreRetryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mAuthRetryIntent;
        PendingIntent mAuthRetryPendingIntent;

        // Tapping the authentication error notice broadcasts WFC_AUTH_USER_RETRY. onReceive
        // answers by showing the trying notice and sending an SMF hard-check request.
        mAuthRetryIntent = new Intent(INTENT_WFC_AUTH_USER_RETRY);
        mAuthRetryPendingIntent = PendingIntent.getBroadcast(mContext, 1, mAuthRetryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mSMFAddressScreenIntent;
        PendingIntent mSMFAddressScreenPendingIntent;

        mSMFAddressScreenIntent = new Intent()
                .setClassName("com.lge.sprintnativewfc.smf",
                        "com.lge.sprintnativewfc.smf.WiFiCallingSMFSettingActivity");
        // REQ_CODE 1 is passed to the SMF settings activity. CLEAR_TASK together with NEW_TASK
        // starts it in a fresh task that is excluded from recents.
        mSMFAddressScreenIntent.putExtra("REQ_CODE", 1);
        mSMFAddressScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        mSMFAddressScreenPendingIntent = PendingIntent.getActivity(mContext, 0, mSMFAddressScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mBlackListedIntent;
        PendingIntent mBlackListedPendingIntent;
        // Tapping the blacklisted-country notice broadcasts this action. onReceive then turns the
        // feature off and opens the matching settings screen.
        mBlackListedIntent = new Intent(INTENT_BLACKLISTED_COUNTRY_ACTION);
        mBlackListedPendingIntent = PendingIntent.getBroadcast(mContext, 1, mBlackListedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent mEmptyPendingIntent;
        // An immutable broadcast with an empty Intent. It gives the dismissible notices a content
        // intent that carries no action or component.
        mEmptyPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        // Defaults for every case: ongoing and not auto-cancelled. Cases that must be dismissible
        // call setAutoCancel(true), and some also call setOngoing(false).
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext, channel.getId())
                .setAutoCancel(false)
                .setOngoing(true);

        switch (notiType) {
            // Ongoing and not dismissible. It stays until a registration or removal path cancels
            // it, and tapping it opens Wi-Fi calling settings.
            case VOWIFI_NOTI_ENABLING_SERVICE:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setContentText(mContext.getString(R.string.noti_wfc_enabling_service_message))
               .setSmallIcon(R.drawable.noti_enabling_animation)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0).setContentIntent(mPendingIntent);
                break;

            case VOWIFI_NOTI_ERROR_LOCATION_SERVICE:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                       bigText(mContext.getString(R.string.noti_wfc_error_location_service_message)))

               .setContentText(mContext.getString(R.string.noti_wfc_error_location_service_message))
               .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setContentIntent(mGpsSettingsPendingIntent);

                break;
            // Has no content intent. The only way to reach location settings is the "go to
            // settings" action button.
            case VOWIFI_NOTI_ERROR_LOCATION_TIMEOUT:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_location_timeout_title))
                .setContentTitle(mContext.getString(R.string.noti_wfc_location_timeout_title))
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_location_timeout_msg)))

                .setContentText(mContext.getString(R.string.noti_wfc_location_timeout_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(0) // do not show time !!
                .setAutoCancel(true)
                .addAction(new NotificationCompat.Action.Builder(
                                R.drawable.indi_notify_vowifi_error_spcs,
                                mContext.getString(R.string.noti_wfc_go_to_settings_msg),
                                mGpsModePendingIntent).build());
                break;
            // Client-forbidden and incompatible share one failure text. They are two of the three
            // types that can be shown while the feature is disabled.
            case VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN:
            case VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title_failed))
                .setContentTitle(mContext.getString(R.string.noti_wfc_title_failed))
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_smf_failed_msg)))
                .setContentText(mContext.getString(R.string.noti_wfc_smf_failed_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(0) // do not show time !!
                .setAutoCancel(true)
                .setContentIntent(mEmptyPendingIntent);
                break;
            case VOWIFI_NOTI_ERROR_BLACKLISTED_COUNTRY:
                notiBuilder
               .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.barred_country_internationalcall_error_message)))

               .setContentText(mContext.getString(R.string.barred_country_internationalcall_error_message))
               .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setContentIntent(mBlackListedPendingIntent);

                break;

            // Stays ongoing and is not auto-cancelled. Tapping it starts the user retry sequence
            // through INTENT_IMS_PRE_RETRY.
            case VOWIFI_NOTI_ERROR_NETWORK_CONNECTION:
                notiBuilder
              .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
              .setStyle(new NotificationCompat.BigTextStyle().
                      bigText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message)))
              .setContentText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message))
              .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setWhen(0) // do not show time !!
              .setContentIntent(mPreRetryPendingIntent);
                break;

            // Shown during the retry. setOngoing(false) and auto-cancel make it dismissible,
            // unlike the connection error it replaces.
            case VOWIFI_NOTI_ERROR_NETWORK_CONNECTION_TRYING:
                notiBuilder
              .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
              .setStyle(new NotificationCompat.BigTextStyle().
                      bigText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message_trying)))
              .setContentText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message_trying))
              .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setWhen(0) // do not show time !!
              .setAutoCancel(true)
              .setOngoing(false)
              .setContentIntent(mEmptyPendingIntent);
                break;

            // Posted 1 s after an authentication retry. MESSAGE_AUTH_TRYING_REMOVE clears it 10 s
            // later if it is still flagged.
            case VOWIFI_NOTI_ERROR_AUTHENTICATION_TRYING:

                notiBuilder
               .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_error_authentication_notification_trying_message)))

               .setContentText(mContext.getString(R.string.noti_wfc_error_authentication_notification_trying_message))
               .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setOngoing(false)
               .setContentIntent(mEmptyPendingIntent);
                break;

            // Ongoing with no auto-cancel. Its content intent is the authentication retry
            // broadcast.
            case VOWIFI_NOTI_ERROR_AUTHENTICATION:

                notiBuilder
               .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_error_authentication_notification_message)))

               .setContentText(mContext.getString(R.string.noti_wfc_error_authentication_notification_message))
               .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setContentIntent(mAuthRetryPendingIntent);

            break;

            case VOWIFI_NOTI_REFRESH_SUCCESS:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_refresh_success_message)))
               .setContentText(mContext.getString(R.string.noti_wfc_refresh_success_message))
               .setSmallIcon(R.drawable.indi_notify_vowifi_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setOngoing(false)
               .setContentIntent(mEmptyPendingIntent);
                break;

            case VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
                .setContentTitle(mContext.getString(R.string.noti_wfc_title))
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_smf_for_ims_msg)))
                .setContentText(mContext.getString(R.string.noti_wfc_smf_for_ims_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(0) // do not show time !!
                .setAutoCancel(true)
                .setContentIntent(mSMFAddressScreenPendingIntent);
                break;

            default:
                break;
        }
        notification = notiBuilder.build();

        // Posting under the shared id replaces any notice already showing.
        nm.notify(VOWIFI_NOTI_ID, notification);
    }

    /**
     * Posts the Calling PLUS variant of the shared notification. Its flow, gating and
     * PendingIntents match addVoWifiNotification. It differs in the Calling PLUS error icon and in
     * the Calling PLUS titles and texts for the SMF failure and SMF-for-IMS cases. The
     * refresh-success case keeps the Wi-Fi calling icon.
     */
    private void addCallingPLUSNotification(Context context, int notiType) {

        if (context == null) {
            WfcLog.d("add Notification => return null");
            return;
        }

        int setState = 0;
        setState = Settings.Global.getInt(mResolver,
                "wfc_ims_enabled", 0);

        // Same gate as the Wi-Fi calling variant: with the feature off, only types 11, 12 and 10
        // continue.
        if ((setState == 0) && (notiType != VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN)
                && (notiType != VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE)
                && (notiType != VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS)) {
            WfcLog.d("add Notification => return off ");
            return;
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            WfcLog.d("add Notification => return null nm");
            return;
        }

        // Same channel id as the other variants, so all three share one channel that
        // removeVoWifiNotification deletes.
        mChannelId = mContext.getString(R.string.noti_wfc_title);
        NotificationChannel channel = new NotificationChannel(
                mChannelId,
                mChannelId,
                NotificationManager.IMPORTANCE_LOW
                );

        nm.createNotificationChannel(channel);

        WfcLog.d("add Notification => " + notiType);

        Intent mIntent = new Intent("com.lge.settings.WIFI_CALLING_SETTINGS");
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mGpsSettingsIntent;
        PendingIntent mGpsSettingsPendingIntent;

        mGpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mGpsSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mGpsSettingsPendingIntent = PendingIntent.getActivity(mContext, 0, mGpsSettingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mGpsModeIntent;
        PendingIntent mGpsModePendingIntent;

        mGpsModeIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mGpsModeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mGpsModePendingIntent = PendingIntent.getActivity(mContext, 0, mGpsModeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mPreRetryIntent;
        PendingIntent mPreRetryPendingIntent;

        mPreRetryIntent = new Intent(INTENT_IMS_PRE_RETRY);
        mPreRetryPendingIntent = PendingIntent.getBroadcast(mContext, 1, mPreRetryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mAuthRetryIntent;
        PendingIntent mAuthRetryPendingIntent;

        mAuthRetryIntent = new Intent(INTENT_WFC_AUTH_USER_RETRY);
        mAuthRetryPendingIntent = PendingIntent.getBroadcast(mContext, 1, mAuthRetryIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mSMFAddressScreenIntent;
        PendingIntent mSMFAddressScreenPendingIntent;

        mSMFAddressScreenIntent = new Intent()
                .setClassName("com.lge.sprintnativewfc.smf",
                        "com.lge.sprintnativewfc.smf.WiFiCallingSMFSettingActivity");
        mSMFAddressScreenIntent.putExtra("REQ_CODE", 1);
        mSMFAddressScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        mSMFAddressScreenPendingIntent = PendingIntent.getActivity(mContext, 0, mSMFAddressScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mBlackListedIntent;
        PendingIntent mBlackListedPendingIntent;
        mBlackListedIntent = new Intent(INTENT_BLACKLISTED_COUNTRY_ACTION);
        mBlackListedPendingIntent = PendingIntent.getBroadcast(mContext, 1, mBlackListedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent mEmptyPendingIntent;
        mEmptyPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification;
        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext, channel.getId())
                .setAutoCancel(false)
                .setOngoing(true);

        switch (notiType) {
            case VOWIFI_NOTI_ENABLING_SERVICE:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setContentText(mContext.getString(R.string.noti_wfc_enabling_service_message))
               .setSmallIcon(R.drawable.noti_enabling_animation)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setContentIntent(mPendingIntent);
                break;

            case VOWIFI_NOTI_ERROR_LOCATION_SERVICE:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_error_location_service_message)))

               .setContentText(mContext.getString(R.string.noti_wfc_error_location_service_message))
               .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setContentIntent(mGpsSettingsPendingIntent);

                break;
            case VOWIFI_NOTI_ERROR_LOCATION_TIMEOUT:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_location_timeout_title))
                .setContentTitle(mContext.getString(R.string.noti_wfc_location_timeout_title))
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_location_timeout_msg)))

                .setContentText(mContext.getString(R.string.noti_wfc_location_timeout_msg))
                .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(0) // do not show time !!
                .setAutoCancel(true)
                .addAction(new NotificationCompat.Action.Builder(
                                R.drawable.indi_notify_calling_plus_error_spcs,
                                mContext.getString(R.string.noti_wfc_go_to_settings_msg),
                                mGpsModePendingIntent).build());

                break;
            // Failure types use Calling PLUS wording. Most other cases reuse the Wi-Fi calling
            // titles and messages.
            case VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN:
            case VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE:
                notiBuilder
              .setTicker(mContext.getString(R.string.noti_calling_plus_title_failed))
              .setContentTitle(mContext.getString(R.string.noti_calling_plus_title_failed))
              .setStyle(new NotificationCompat.BigTextStyle().
                      bigText(mContext.getString(R.string.noti_cp_smf_failed_msg)))
              .setContentText(mContext.getString(R.string.noti_cp_smf_failed_msg))
              .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setWhen(0) // do not show time !!
              .setAutoCancel(true)
              .setContentIntent(mEmptyPendingIntent);
                break;
            case VOWIFI_NOTI_ERROR_BLACKLISTED_COUNTRY:
                notiBuilder
              .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.barred_country_internationalcall_error_message)))

               .setContentText(mContext.getString(R.string.barred_country_internationalcall_error_message))
               .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setContentIntent(mBlackListedPendingIntent);

                break;

            case VOWIFI_NOTI_ERROR_NETWORK_CONNECTION:
                notiBuilder
              .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
              .setStyle(new NotificationCompat.BigTextStyle().
                      bigText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message)))
              .setContentText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message))
              .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setWhen(0) // do not show time !!
              .setContentIntent(mPreRetryPendingIntent);
                break;

            case VOWIFI_NOTI_ERROR_NETWORK_CONNECTION_TRYING:
                notiBuilder
              .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
              .setStyle(new NotificationCompat.BigTextStyle().
                      bigText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message_trying)))
              .setContentText(mContext.getString(R.string.noti_wfc_error_network_connectivity_message_trying))
              .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
              .setPriority(NotificationCompat.PRIORITY_HIGH)
              .setWhen(0) // do not show time !!
              .setAutoCancel(true)
              .setOngoing(false)
              .setContentIntent(mEmptyPendingIntent);
                break;

            case VOWIFI_NOTI_ERROR_AUTHENTICATION_TRYING:

                notiBuilder
               .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_error_authentication_notification_trying_message)))

               .setContentText(mContext.getString(R.string.noti_wfc_error_authentication_notification_trying_message))
               .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setOngoing(false)
               .setContentIntent(mEmptyPendingIntent);
                break;

            case VOWIFI_NOTI_ERROR_AUTHENTICATION:

                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_error_authentication_notification_message)))

               .setContentText(mContext.getString(R.string.noti_wfc_error_authentication_notification_message))
               .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setContentIntent(mAuthRetryPendingIntent);

            break;

            case VOWIFI_NOTI_REFRESH_SUCCESS:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
               .setContentTitle(mContext.getString(R.string.noti_wfc_title))
               .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_wfc_refresh_success_message)))
               .setContentText(mContext.getString(R.string.noti_wfc_refresh_success_message))
               .setSmallIcon(R.drawable.indi_notify_vowifi_spcs)
               .setPriority(NotificationCompat.PRIORITY_HIGH)
               .setWhen(0) // do not show time !!
               .setAutoCancel(true)
               .setOngoing(false)
               .setContentIntent(mEmptyPendingIntent);
                break;

            // Tapping opens the SMF address screen with REQ_CODE 1, like the Wi-Fi calling
            // variant, but with Calling PLUS title and text.
            case VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS:

                notiBuilder
                .setTicker(mContext.getString(R.string.noti_calling_plus_title))
                .setContentTitle(mContext.getString(R.string.noti_calling_plus_title))
                .setStyle(new NotificationCompat.BigTextStyle().
                        bigText(mContext.getString(R.string.noti_cp_smf_for_ims_msg)))
                .setContentText(mContext.getString(R.string.noti_cp_smf_for_ims_msg))
                .setSmallIcon(R.drawable.indi_notify_calling_plus_error_spcs)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setWhen(0) // do not show time !!
                .setAutoCancel(true)
                .setContentIntent(mSMFAddressScreenPendingIntent);
                break;

            default:
                break;
        }
        notification = notiBuilder.build();

        nm.notify(VOWIFI_NOTI_ID, notification);
    }

    /**
     * Posts the VoLTE variant of the shared notification. Each handled case builds, posts and
     * returns on its own, and each adds a large warning icon. Enabling, authentication and refresh
     * types reach the default branch and post nothing. The location-service notice carries an
     * action that switches location mode on directly through INTENT_WFC_LOCATION_ENABLED.
     */
    private void addVoLTENotification(Context context, int notiType) {

        WfcLog.i("addVoLTENotification - WiFiCalling");

        if (context == null) {
            WfcLog.i("add Notification => return null");
            return;
        }

        int setState = 0;
        setState = Settings.Global.getInt(mResolver,
                "wfc_ims_enabled", 0);

        // Same enable gate as the other variants: with wfc_ims_enabled at 0, only types 11, 12 and
        // 10 get past it.
        if ((setState == 0) && (notiType != VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN)
                && (notiType != VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE)
                && (notiType != VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS)) {
            WfcLog.d("add Notification => return off ");
            return;
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) {
            WfcLog.d("add Notification => return null nm");
            return;
        }

        mChannelId = mContext.getString(R.string.noti_wfc_title);
        NotificationChannel channel = new NotificationChannel(
                mChannelId,
                mChannelId,
                NotificationManager.IMPORTANCE_LOW
                );
        nm.createNotificationChannel(channel);

        WfcLog.i("add Notification => " + notiType);

        // The action button broadcasts INTENT_WFC_LOCATION_ENABLED back to onReceive. onReceive
        // writes LOCATION_MODE_HIGH_ACCURACY and shows a toast.
        Intent mLocationEnableIntent = new Intent(INTENT_WFC_LOCATION_ENABLED);
        mLocationEnableIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mLocationEnabldPI = PendingIntent.getBroadcast(mContext, 1, mLocationEnableIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mIntent = new Intent(INTENT_WFC_FOR_VOLTE);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, mIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mGpsSettingsIntent;
        PendingIntent mGpsSettingsPendingIntent;

        mGpsSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mGpsSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mGpsSettingsPendingIntent = PendingIntent.getActivity(mContext, 0, mGpsSettingsIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mGpsModeIntent;
        PendingIntent mGpsModePendingIntent;

        mGpsModeIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        mGpsModeIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        mGpsModePendingIntent = PendingIntent.getActivity(mContext, 0, mGpsModeIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mSMFAddressScreenIntent;
        PendingIntent mSMFAddressScreenPendingIntent;

        mSMFAddressScreenIntent = new Intent()
                .setClassName("com.lge.sprintnativewfc.smf",
                        "com.lge.sprintnativewfc.smf.WiFiCallingSMFSettingActivity");
        mSMFAddressScreenIntent.putExtra("REQ_CODE", 1);
        mSMFAddressScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        mSMFAddressScreenPendingIntent = PendingIntent.getActivity(mContext, 0, mSMFAddressScreenIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent mBlackListedIntent;
        PendingIntent mBlackListedPendingIntent;
        mBlackListedIntent = new Intent(INTENT_BLACKLISTED_COUNTRY_ACTION);
        mBlackListedPendingIntent = PendingIntent.getBroadcast(mContext, 1, mBlackListedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent mEmptyPendingIntent;
        mEmptyPendingIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(),
                PendingIntent.FLAG_IMMUTABLE);

        Notification notification;

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext, channel.getId())
                .setAutoCancel(false)
                .setOngoing(true);

        switch (notiType) {
            // Two ways out: tapping the body opens location settings, and the action button turns
            // location on without leaving the shade.
            case VOWIFI_NOTI_ERROR_LOCATION_SERVICE:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
                .setContentTitle(mContext.getString(R.string.noti_location_services_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.noti_location_services_msg)))
                .setContentText(mContext.getString(R.string.noti_location_services_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_warning_blk))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setWhen(0) // do not show time
                        .setAutoCancel(true)
                        .setContentIntent(mGpsSettingsPendingIntent)
                .addAction(new NotificationCompat.Action.Builder(
                                R.drawable.indi_notify_vowifi_error_spcs,
                                mContext.getString(R.string.wificalling_location_service_alert_pos_btn_common),
                                mLocationEnabldPI).build());
                notification = notiBuilder.build();
                nm.notify(VOWIFI_NOTI_ID, notification);
                return;
            case VOWIFI_NOTI_ERROR_LOCATION_TIMEOUT:

                notiBuilder
                .setTicker(mContext.getString(R.string.noti_volte_wfc_location_unavailable_title))
                .setContentTitle(mContext.getString(R.string.noti_volte_wfc_location_unavailable_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.noti_volte_wfc_location_unavailable_msg)))
                .setContentText(mContext.getString(R.string.noti_volte_wfc_location_unavailable_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_warning_blk))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setWhen(0) // do not show time
                        .setAutoCancel(true)
                        .addAction(new NotificationCompat.Action.Builder(
                                        R.drawable.indi_notify_vowifi_error_spcs,
                                        mContext.getString(R.string.noti_wfc_go_to_settings_msg),
                                        mGpsModePendingIntent).build());
                notification = notiBuilder.build();
                nm.notify(VOWIFI_NOTI_ID, notification);
                return;
            case VOWIFI_NOTI_ERROR_BLACKLISTED_COUNTRY:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
                .setContentTitle(mContext.getString(R.string.noti_wfc_unavailable_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.noti_volte_wfc_Blacklisted_msg)))
                .setContentText(mContext.getString(R.string.noti_volte_wfc_Blacklisted_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_warning_blk))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setWhen(0) // do not show time
                        .setAutoCancel(true)
                        .setContentIntent(mBlackListedPendingIntent);
                notification = notiBuilder.build();
                nm.notify(VOWIFI_NOTI_ID, notification);

                return;
            case VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
                .setContentTitle(mContext.getString(R.string.noti_wfc_unavailable_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.noti_wfc_unavailable_smf_msg)))
                .setContentText(mContext.getString(R.string.noti_wfc_unavailable_smf_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_warning_blk))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setWhen(0) // do not show time !!
                        .setAutoCancel(true)
                        .setContentIntent(mSMFAddressScreenPendingIntent);
                notification = notiBuilder.build();
                nm.notify(VOWIFI_NOTI_ID, notification);
                return;
            // Network failures and SMF rejections all show one generic "unavailable" text. Its
            // content intent carries no action.
            case VOWIFI_NOTI_ERROR_NETWORK_CONNECTION:
            case VOWIFI_NOTI_ERROR_NETWORK_CONNECTION_TRYING:
            case VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN:
            case VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE:
                notiBuilder
                .setTicker(mContext.getString(R.string.noti_wfc_title))
                .setContentTitle(mContext.getString(R.string.noti_wfc_unavailable_title))
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText(mContext.getString(R.string.noti_wfc_unavailable_other_msg)))
                .setContentText(mContext.getString(R.string.noti_wfc_unavailable_other_msg))
                .setSmallIcon(R.drawable.indi_notify_vowifi_error_spcs)
                .setLargeIcon(BitmapFactory.decodeResource(mContext.getResources(),
                        R.drawable.ic_warning_blk))
                        .setPriority(NotificationCompat.PRIORITY_HIGH).setWhen(0) // do not show time !!
                        .setAutoCancel(true)
                        .setContentIntent(mEmptyPendingIntent); // empty
                notification = notiBuilder.build();
                nm.notify(VOWIFI_NOTI_ID, notification);
                return;
            // Types 6 to 9 (enabling, authentication and refresh) end here, so in VoLTE mode they
            // clear the previous notice without posting a new one.
            default:
                return;
        }
    }

    /**
     * Deletes the notification channel, if this instance recorded one, and cancels the shared id.
     * Any exception is logged, not thrown. It then clears the connection-fail, enabling,
     * auth-error, auth-trying and location-off flags. It leaves the registration, blacklisted and
     * location-timeout flags alone, so those stay under their callers' control.
     */
    private void removeVoWifiNotification(Context context) {

        if (context == null) {
            return;
        }

        NotificationManager nm = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        if (nm != null) {
            try {
                WfcLog.d("remove Notification");
                // mChannelId is an instance field, so the channel is deleted only when this same
                // receiver instance posted a notice. Otherwise only the cancel below runs.
                if (mChannelId != null) {
                    nm.deleteNotificationChannel(mChannelId);
                    mChannelId = null;
                }
                nm.cancel(VOWIFI_NOTI_ID);
            } catch (Exception e) {
                WfcLog.w("Failed removeVoWifiNotification", e);
            }
        }

        sShowConnectionFailNotifcaion = false;
        sShowEnablingNotifcaion = false;
        sShowAuthErrorNotification = false;
        sShowAuthErrorTryingNoti = false;
        sShowLocationOFFNotification = false;
    }

    /**
     * Always clears the current notice and its flags first, then posts through the variant chosen
     * by the system property. Because of that clearing, callers set their show flag after this
     * call returns. Setting it before would be undone here.
     */
    private void notifyVoWifiNotification(Context context, int notiType) {
        removeVoWifiNotification(context);
        int supportType = isSupportType();

        if (supportType == TYPE_VOLTE) {
            addVoLTENotification(context, notiType);
        } else if (supportType == TYPE_CALLINGPLUS) {
            addCallingPLUSNotification(context, notiType);
        } else {
            addVoWifiNotification(context, notiType);
        }
    }

    /**
     * Decides whether an IMS deregistration should clear the notice. With the feature on and Wi-Fi
     * connected to an access point saved in the table, it keeps an auth-error, connection-fail or
     * enabling notice and clears anything else. On an unsaved access point it always clears. With
     * Wi-Fi not connected it clears only in the DISCONNECTED state. With the feature off it always
     * clears.
     */
    private void handleWFCDeregisteredIntent() {

        int result = Settings.Global.getInt(mResolver,
                "wfc_ims_enabled", 0);

        NetworkInfo mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        if (result == WFC_ENABLED) {
            if (isWifiConnected()) {
                WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
                // getSSID can return the name wrapped in double quotes. checkAPSavedWiFiCallingDB
                // matches both the quoted and the bare form.
                if (checkAPSavedWiFiCallingDB(wifiinfo.getSSID())) {
                    if (sShowAuthErrorNotification
                            || sShowConnectionFailNotifcaion || sShowEnablingNotifcaion) {
                        WfcLog.d("handleWFCDeregisteredIntent : Do Not Remove Notification - Connection Fail or Enabling or Authentication Error");
                    } else {
                        WfcLog.d("handleWFCDeregisteredIntent : Remove Notification ");
                        removeVoWifiNotification(mContext);
                    }
                } else {
                    removeVoWifiNotification(mContext);
                }
            } else {
                // CONNECTING, SUSPENDED, DISCONNECTING and UNKNOWN leave the notice as it is.
                if (NetworkInfo.State.DISCONNECTED == mWifiInfo.getState()) {
                    removeVoWifiNotification(mContext);
                }
            }
        } else {
            removeVoWifiNotification(mContext);
        }
    }

    /**
     * Runs on Wi-Fi state transitions and when the feature is enabled. It does nothing while IMS
     * is registered on Wi-Fi or LTE. Otherwise each state that acts clears the notice. A
     * blacklisted-country notice survives while Wi-Fi is connected or connecting. SUSPENDED and
     * DISCONNECTING leave everything unchanged.
     */
    private void handleWFCShowNotificationIntent() {

        NetworkInfo mWifiInfo;

        int result = Settings.Global.getInt(mResolver,
                "wfc_ims_enabled", 0);

        WfcLog.d("SettingsConstants.System.VOWIFI_ONOFF = " + result);

        if ((sShowReigsteredNotifcaion) || (sShowLTEReigsteredNotifcaion)) {
            WfcLog.d("REGISTERED WiFi(" + sShowReigsteredNotifcaion + "LTE("
                    + sShowLTEReigsteredNotifcaion + ")");
            return;
        }

        if (result == WFC_ENABLED) {
            mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            WfcLog.d("mWifiInfo.getState = " + mWifiInfo.getState());

            if (isWifiConnected()) {
                WfcLog.d("WiFi is connected");
                if (!sShowBlacklistedCountryNotifcaion) {
                    WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
                    // Both outcomes of this check clear the notice. They differ only in the log
                    // line.
                    if (checkAPSavedWiFiCallingDB(wifiinfo.getSSID())) {
                        // Do not show notification anymore when AP is set.
                        WfcLog.d("No Notification when AP is set for WFC");
                        removeVoWifiNotification(mContext);
                    } else {
                        WfcLog.d("Allow Wi-Fi Calling on this Wi-Fi Network Notification");
                        removeVoWifiNotification(mContext);
                    }
                }
            } else if (NetworkInfo.State.CONNECTING == mWifiInfo.getState()) {
                WfcLog.d("WiFi is CONNECTING");
                if (!sShowBlacklistedCountryNotifcaion) {
                    removeVoWifiNotification(mContext);
                }
            } else if (NetworkInfo.State.DISCONNECTED == mWifiInfo.getState()) {
                WfcLog.d("WiFi is DISCONNECTED - Connect to a Wi-Fi network Notification");
                removeVoWifiNotification(mContext);
            } else if (NetworkInfo.State.UNKNOWN == mWifiInfo.getState()) {
                WfcLog.d("WiFi is UNKNOWN - Connect to a Wi-Fi network Notification");
                removeVoWifiNotification(mContext);
            } else { // NetworkInfo.State.SUSPENDED, NetworkInfo.State.DISCONNECTING
                WfcLog.d("Do nothing....");
            }
        } else {
            removeVoWifiNotification(mContext);
        }
    }

    /**
     * Scans every row of the access-point table and returns true on the first whose stored name
     * equals the SSID, either bare or wrapped in double quotes. Example: a stored "Home" matches a
     * getSSID of "\"Home\"" through the quoted form. A null SSID, a null cursor or an empty table
     * gives false.
     */
    private boolean checkAPSavedWiFiCallingDB(String WifiSsid) {

        boolean isAPSaved = false;
        String ApNameDB;
        String quotesApNameDB;
        Cursor c;

        if (WifiSsid == null) {
            return false;
        }

        if (DEBUG_LOG)
            WfcLog.i("- WifiSsid=" + WifiSsid);

        c = mContext.getContentResolver().query(WFC_CONTENT_URI,
                WIFICALLING_PROJECTION, null, null, null);

        if (c != null) {
            if (c.getCount() != 0) {
                while (c.moveToNext()) {
                    ApNameDB = c.getString(_AP_NM_COL_NUMBER);
                    quotesApNameDB = '"' + ApNameDB + '"';

                    if (DEBUG_LOG)
                        WfcLog.i("- ApNameDB=" + ApNameDB);
                    if ((ApNameDB != null)
                            && (ApNameDB.equals(WifiSsid) || quotesApNameDB.equals(WifiSsid))) {
                        isAPSaved = true;
                        break;
                    }
                }
            }
            // The cursor is closed on every path that opened it, including after an early break.
            c.close();
        }
        WfcLog.i("- isAPSaved=" + isAPSaved);
        return isAPSaved;

    }

    /**
     * Codes the state with the same table as setWiFiNetworkState: CONNECTING 0, CONNECTED 1,
     * SUSPENDED 2, DISCONNECTING 3, DISCONNECTED 4, UNKNOWN and anything else 5. The two methods
     * must stay identical, because NETWORK_STATE_CHANGED compares their results.
     */
    private int getWiFiNetworkState(NetworkInfo.State state) {
        WfcLog.d("getWiFiNetworkState = " + state.toString());
        if (state == NetworkInfo.State.CONNECTING) {
            return 0;
        } else if (state == NetworkInfo.State.CONNECTED) {
            return 1;
        } else if (state == NetworkInfo.State.SUSPENDED) {
            return 2;
        } else if (state == NetworkInfo.State.DISCONNECTING) {
            return 3;
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            return 4;
        } else if (state == NetworkInfo.State.UNKNOWN) {
            return 5;
        } else
            return 5;
    }

    /**
     * Stores the coded state in the static mWifiNetState. The next NETWORK_STATE_CHANGED broadcast
     * skips its work if the code is unchanged.
     */
    private void setWiFiNetworkState(NetworkInfo.State state) {
        WfcLog.d("setWiFiNetworkState = " + state.toString());
        if (state == NetworkInfo.State.CONNECTING) {
            mWifiNetState = 0;
        } else if (state == NetworkInfo.State.CONNECTED) {
            mWifiNetState = 1;
        } else if (state == NetworkInfo.State.SUSPENDED) {
            mWifiNetState = 2;
        } else if (state == NetworkInfo.State.DISCONNECTING) {
            mWifiNetState = 3;
        } else if (state == NetworkInfo.State.DISCONNECTED) {
            mWifiNetState = 4;
        } else if (state == NetworkInfo.State.UNKNOWN) {
            mWifiNetState = 5;
        } else {
            mWifiNetState = 5;
        }
        WfcLog.d("setWiFiNetworkState = " + mWifiNetState);
    }

    /**
     * Returns 1 when Wi-Fi counts as on and 0 otherwise. It reads the Settings.Global.WIFI_ON
     * code: 0 gives 1 only if Wi-Fi is actually connected; 1 and 2 give 1; 3 gives 1 only with
     * airplane mode off; any other code gives 0. Example: WIFI_ON 3 with AIRPLANE_MODE_ON 1
     * returns 0.
     */
    public int getWiFiStatus() {

        int status = 0;
        int airplaneState = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON,
                AIRPLANE_MODE_OFF);
        int wifiState = Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.WIFI_ON,
                WIFI_DISABLED);
        NetworkInfo mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        switch (wifiState) {
            case WIFI_DISABLED:
                status = 0;
                if (isWifiConnected()) {
                    if (NetworkInfo.State.CONNECTED == mWifiInfo.getState()) {
                        status = 1;
                    }
                }
                break;
            case WIFI_ENABLED:
            case WIFI_ENABLED_AIRPLANE_OVERRIDE:
                status = 1;
                break;
            // This case has no break and falls into default, which only breaks, so the status set
            // here is kept.
            case WIFI_DISABLED_AIRPLANE_ON:
                if (airplaneState == AIRPLANE_MODE_OFF) {
                    status = 1;
                } else {
                    status = 0;
                }
            default:
                break;
        }
        return status;
    }

    /**
     * Updates the Wi-Fi calling status-bar slot for the plain Wi-Fi calling variant, and ignores
     * any action outside its list. With Wi-Fi off or disconnected it hides the icon and clears the
     * notice whatever the action. Otherwise it shows the "registered" icon when registered over
     * Wi-Fi and the "off" icon when not yet registered. It hides the icon when registered over LTE
     * or when the feature is disabled.
     */
    private void updateWifiCallingStatusBarIcon(Intent intent) {
        int result;
        boolean state;
        String action = intent.getAction();

        if (mStatusBarManager == null
                || !(action.equals(CFI_WFC_ENABLE_COMPLETED)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(INTENT_IMS_REGISTRATION_STATE)
                || action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)
                || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                || action.equals(ConnectivityManager.CONNECTIVITY_ACTION))) {
            return;
        }

        WfcLog.d("updateWifiCallingStatusBarIcon() action= " + action);

        // Runs before the feature setting is read. Losing Wi-Fi therefore hides the icon even
        // while Wi-Fi calling is enabled.
        if (getWiFiStatus() == 0 || !isWifiConnected()) {
            WfcLog.d("WI-FI is off or disconnected. Do not display Wi-Fi Calling Icon at status bar");
            mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
            removeVoWifiNotification(mContext);
            return;
        }

        result = Settings.Global.getInt(mContext.getContentResolver(),
                "wfc_ims_enabled", 0);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            if (result == WFC_ENABLED) {
                if (sShowLTEReigsteredNotifcaion) {
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                    removeVoWifiNotification(mContext);
                } else if (sShowReigsteredNotifcaion) {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING,
                            R.drawable.stat_sys_vowifi_spcs, 0, null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                } else {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING,
                            R.drawable.stat_sys_vowifi_off_spcs, 0, null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                }
            } else {
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                removeVoWifiNotification(mContext);
            }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)
                || ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (sShowLTEReigsteredNotifcaion) {
                WfcLog.d("Do not display Wi-Fi Calling Icon at status bar during LTE regi state");
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                removeVoWifiNotification(mContext);
            } else {
                if (result == WFC_ENABLED) {
                    if (sShowReigsteredNotifcaion) {
                        mStatusBarManager.setIcon(SLOT_WIFICALLING,
                                R.drawable.stat_sys_vowifi_spcs, 0, null);
                        mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                    } else {
                        mStatusBarManager.setIcon(SLOT_WIFICALLING,
                                R.drawable.stat_sys_vowifi_off_spcs, 0, null);
                        mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                    }
                } else {
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                    removeVoWifiNotification(mContext);
                }
            }
        } else if (CFI_WFC_ENABLE_COMPLETED.equals(action)) {
            state = intent.getBooleanExtra(ENABLED, false);
            if (result == WFC_ENABLED) {
                // While a call is active over IWLAN the icon is left as it is, so enabling events
                // don't change it mid-call.
                if (isInWifiCall()) {
                    return;
                }
                if (sShowLTEReigsteredNotifcaion) {
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                    removeVoWifiNotification(mContext);
                } else if (sShowReigsteredNotifcaion) {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING,
                            R.drawable.stat_sys_vowifi_spcs, 0, null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                } else {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING,
                            R.drawable.stat_sys_vowifi_off_spcs, 0, null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                }
            } else {
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                removeVoWifiNotification(mContext);
            }
        } else if (INTENT_IMS_REGISTRATION_STATE.equals(action)) {
            String state_r;
            String netType;
            state_r = intent.getStringExtra("state");
            netType = intent.getStringExtra("network");

            // IDLE, REGISTERING and REG_FAILED show the "off" icon. REGISTERED on Wi-Fi shows the
            // active icon, and REGISTERED on LTE hides it. Any other state or network leaves the
            // icon unchanged.
            if (result == WFC_ENABLED) {
                if (state_r.equals("IDLE") || state_r.equals("REGISTERING")
                        || state_r.equals("REG_FAILED")) {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING, R.drawable.stat_sys_vowifi_off_spcs,
                            0, null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                } else if (state_r.equals("REGISTERED") && netType.equals("WIFI")) {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING, R.drawable.stat_sys_vowifi_spcs, 0,
                            null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                } else if (state_r.equals("REGISTERED") && netType.equals("LTE")) {
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                    removeVoWifiNotification(mContext);
                }
            } else {
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                removeVoWifiNotification(mContext);
            }
        }
    }

    /**
     * Calling PLUS variant of the status-bar update. It is gated by the def_calling_plus_enabled
     * system setting, not wfc_ims_enabled. It shows one Calling PLUS icon when registered on
     * either Wi-Fi or LTE, and otherwise hides the icon and clears the notice.
     */
    private void updateCallingPlusStatusBarIcon(Intent intent) {
        String action = intent.getAction();

        if (mStatusBarManager == null
                || !(action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(INTENT_CALLING_PLUS_CHANGED)
                || action.equals(INTENT_IMS_REGISTRATION_STATE))) {
            return;
        }

        WfcLog.d("updateCallingPlusStatusBarIcon() action= " + action);

        if (Settings.System.getInt(mContext.getContentResolver(),
                "def_calling_plus_enabled", 0) == 1) {
            if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                    || INTENT_CALLING_PLUS_CHANGED.equals(action)) {
                if (sShowReigsteredNotifcaion || sShowLTEReigsteredNotifcaion) {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING,
                            R.drawable.stat_sys_calling_plus_spcs, 0, null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                } else {
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                    removeVoWifiNotification(mContext);
                }
            } else if (INTENT_IMS_REGISTRATION_STATE.equals(action)) {
                String state;
                String netType;
                state = intent.getStringExtra("state");
                netType = intent.getStringExtra("network");

                if ((state.equals("REGISTERED") && netType.equals("WIFI"))
                        || (state.equals("REGISTERED") && netType.equals("LTE"))) {
                    mStatusBarManager.setIcon(SLOT_WIFICALLING,
                            R.drawable.stat_sys_calling_plus_spcs, 0, null);
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
                } else {
                    mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                    removeVoWifiNotification(mContext);
                }
            }
        } else {
            mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
            removeVoWifiNotification(mContext);
        }
    }

    /**
     * VoLTE variant of the status-bar update, with no feature-enabled gate. It shows the VoLTE
     * icon for LTE registration and the Wi-Fi calling icon for Wi-Fi registration. In any other
     * state it hides the icon and clears the notice.
     */
    private void updateVoLTEStatusBarIcon(Intent intent) {
        String action = intent.getAction();

        if (mStatusBarManager == null
                || !(action.equals(Intent.ACTION_BOOT_COMPLETED)
                || action.equals(INTENT_CALLING_PLUS_CHANGED)
                || action.equals(INTENT_IMS_REGISTRATION_STATE))) {
            return;
        }

        WfcLog.i("updateVoLTEStatusBarIcon() action= " + action);

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || INTENT_CALLING_PLUS_CHANGED.equals(action)) {
            if (sShowLTEReigsteredNotifcaion) {
                mStatusBarManager.setIcon(SLOT_WIFICALLING, R.drawable.stat_sys_voicecall_volte, 0,
                        null);
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
            } else if (sShowReigsteredNotifcaion) {
                mStatusBarManager.setIcon(SLOT_WIFICALLING, R.drawable.stat_sys_voicecall_wfc, 0,
                        null);
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
            } else {
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                removeVoWifiNotification(mContext);
            }
        } else if (INTENT_IMS_REGISTRATION_STATE.equals(action)) {
            String state;
            String netType;
            state = intent.getStringExtra("state");
            netType = intent.getStringExtra("network");

            if (state.equals("REGISTERED") && netType.equals("LTE")) {
                mStatusBarManager.setIcon(SLOT_WIFICALLING, R.drawable.stat_sys_voicecall_volte, 0,
                        null);
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
            } else if (state.equals("REGISTERED") && netType.equals("WIFI")) {
                mStatusBarManager.setIcon(SLOT_WIFICALLING, R.drawable.stat_sys_voicecall_wfc, 0,
                        null);
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, true);
            } else {
                mStatusBarManager.setIconVisibility(SLOT_WIFICALLING, false);
                removeVoWifiNotification(mContext);
            }
        }
    }

    /**
     * Entry point for every broadcast. The steps run in a fixed order: null checks; caching the
     * context; registering observers, the background thread and the listener once; refreshing the
     * status-bar icon; the provisioning gate; then one branch per action. The icon refresh comes
     * before the gate, so icons update even while the service is unprovisioned.
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null) {
            return;
        }

        if (context == null) {
            return;
        }

        if (DEBUG_LOG) {
            WfcLog.d("onReceive() action = " + intent.getAction());
        }

        // Later instances overwrite these fields, but the observers, listener and handler created
        // earlier keep reading the fields of the instance that created them.
        mContext = context;
        mResolver = mContext.getContentResolver();

        if (mPrefObserver == null) {
            // new Handler() binds to the looper of the thread running onReceive, so onChange is
            // delivered on that thread.
            mPrefObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    int result;
                    SharedPreferences pref;

                    // The setting and the preference are inverses. Setting 0 stores pref true
                    // (suppress the international warning), and any other value stores false. The
                    // dialog's checkbox writes the setting, and this observer turns it into the
                    // preference.
                    result = Settings.System.getInt(mResolver,
                            "def_vowifi_international_warning_onoff", 0);

                    WfcLog.d("onChange() checkBox result = " + result);

                    if (result == 0) {
                        pref = mContext.getSharedPreferences(INTERNATIONAL_WARNING_PREF_NAME, 0);
                        pref.edit().putBoolean(INTERNATIONAL_WARNING_PREF_VALUE, true).commit();
                    } else {
                        pref = mContext.getSharedPreferences(INTERNATIONAL_WARNING_PREF_NAME, 0);
                        pref.edit().putBoolean(INTERNATIONAL_WARNING_PREF_VALUE, false).commit();
                    }
                    WfcLog.d("onChange() checkBox - "
                            + pref.getBoolean(INTERNATIONAL_WARNING_PREF_VALUE, false));
                }
            };

            Uri uri = Settings.System
                    .getUriFor("def_vowifi_international_warning_onoff");
            WfcLog.d("Uri = " + uri.toString());
            // notifyForDescendants is false, so only changes to this exact settings URI trigger
            // onChange.
            mResolver.registerContentObserver(uri, false, mPrefObserver);
        }

        // send broadcast when contentobserver is called
        if (mFirstUseVerifiedObserver == null) {
            // Mirrors the first-use address verified setting into wfc_ims_enabled (1 → 1, anything
            // else → 0). It then broadcasts CFI_WFC_ENABLE_COMPLETED, which comes back to this
            // receiver. In Calling PLUS mode it also switches Calling PLUS to match and announces
            // it. Turning it off also clears def_lte_data_call_enabled.
            mFirstUseVerifiedObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    int result;

                    result = Settings.System.getInt(mResolver,
                            "def_vowifi_first_use_address_verified", 0);
                    WfcLog.i("onChange() VOWIFI_FIRST_USE_ADDRESS_VERIFIED result = " + result);

                    if (result == 1) {
                        mCheckFirstUseVerified = true;
                        Settings.Global.putInt(mResolver,
                                "wfc_ims_enabled", 1);
                    } else {
                        mCheckFirstUseVerified = false;
                        Settings.Global.putInt(mResolver,
                                "wfc_ims_enabled", 0);
                    }

                    Intent mintent = new Intent(CFI_WFC_ENABLE_COMPLETED);
                    mintent.putExtra(ENABLED, mCheckFirstUseVerified);
                    mContext.sendBroadcast(mintent);

                    if (isSupportType() == TYPE_CALLINGPLUS) {
                        // on or off CallingPLUS depend on FUAV when AddressInfo is sent for Calling+
                        if (result == 1) {
                            Settings.System.putInt(mResolver,
                                    "def_calling_plus_enabled", 1);
                            // Marks the Calling PLUS quick start as displayed. The boot path then
                            // won't turn Calling PLUS on automatically again.
                            Settings.System.putInt(mResolver,
                                    "def_cp_displayed_calling_plus_quickstart",
                                    1);
                        } else {
                            Settings.System.putInt(mResolver,
                                    "def_calling_plus_enabled", 0);
                            Settings.System.putInt(mResolver,
                                    "def_lte_data_call_enabled", 0);
                        }

                        mintent = new Intent(INTENT_CALLING_PLUS_CHANGED);
                        mintent.putExtra(ENABLED, mCheckFirstUseVerified);
                        mContext.sendBroadcast(mintent);
                    }
                }
            };

            Uri uri = Settings.System
                    .getUriFor("def_vowifi_first_use_address_verified");
            WfcLog.i("Uri = " + uri.toString());
            mResolver.registerContentObserver(uri, false, mFirstUseVerifiedObserver);
        }

        // Turn off Calling PLUS or Wi-Fi Calling when TTY is enabled.
        if (mTtyModeObserver == null) {
            // Any TTY mode other than off forces the active feature off and broadcasts the change.
            // Switching TTY back off turns nothing on again here.
            mTtyModeObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    int result = getTtyMode();

                    WfcLog.i("onChange() PREFERRED_TTY_MODE result = " + result);

                    if (result != TelecomManager.TTY_MODE_OFF) {
                        // In Calling PLUS mode only def_calling_plus_enabled is cleared. Other
                        // variants clear wfc_ims_enabled instead. Each broadcasts only if the
                        // feature was on.
                        if (isSupportType() == TYPE_CALLINGPLUS) {

                            int isCallingPlusOn = Settings.System.getInt(mResolver,
                                    "def_calling_plus_enabled", 0);
                            if (isCallingPlusOn == 1) {
                                Settings.System.putInt(mResolver,
                                        "def_calling_plus_enabled", 0);

                                Intent mintent = new Intent(INTENT_CALLING_PLUS_CHANGED);
                                mintent.putExtra(ENABLED, false);
                                mContext.sendBroadcast(mintent);
                            }
                        } else {

                            int isWfcOn = Settings.Global.getInt(mResolver,
                                    "wfc_ims_enabled", 0);

                            if (isWfcOn == WFC_ENABLED) {
                                Settings.Global.putInt(mResolver,
                                        "wfc_ims_enabled", 0);

                                Intent mintent = new Intent(CFI_WFC_ENABLE_COMPLETED);
                                mintent.putExtra(ENABLED, false);
                                mContext.sendBroadcast(mintent);
                            }
                        }
                    }
                }
            };

            Uri uri = Settings.Secure.getUriFor(Settings.Secure.PREFERRED_TTY_MODE);

            WfcLog.i("Uri = " + uri.toString());
            mResolver.registerContentObserver(uri, false, mTtyModeObserver);
        }

        if (sUsePasspointNTObserver == null) {
            // When the "use passpoint networks" setting changes while Wi-Fi is connected, the
            // connected access point's enabled flag is set to match. set_isApEnable_WiFiCallingDB
            // changes only passpoint rows. WFC_UPDATE_NETWORKS_LIST is then broadcast so listeners
            // can refresh.
            sUsePasspointNTObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {

                    super.onChange(selfChange);
                    int result;

                    result = Settings.System.getInt(mResolver,
                            "def_vowifi_use_passpoint_network", 0);
                    WfcLog.d("onChange() VOWIFI_USE_PASSPOINT_NT  = " + result);

                    if (isWifiConnected()) {
                        WifiInfo wifiinfo = mWifiManager.getConnectionInfo();

                        if (result == 1) {
                            set_isApEnable_WiFiCallingDB(wifiinfo.getSSID(), true);
                        } else {
                            set_isApEnable_WiFiCallingDB(wifiinfo.getSSID(), false);
                        }

                        Intent intent = new Intent(WFC_UPDATE_NETWORKS_LIST);
                        mContext.sendBroadcast(intent);
                    }
                }
            };

            Uri uri = Settings.System
                    .getUriFor("def_vowifi_use_passpoint_network");
            WfcLog.d("Uri = " + uri.toString());
            mResolver.registerContentObserver(uri, false, sUsePasspointNTObserver);
        }

        // Services are fetched again on each broadcast into this instance's fields. Helpers called
        // later in this onReceive rely on them being set.
        mWifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mStatusBarManager = (StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE);
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

        final String action = intent.getAction();

        // Created once. getLooper waits until the started thread has prepared its looper. If it
        // still returns null, the handler stays null and every sendInterMessage call becomes a
        // no-op.
        if (sCheckinternetThread == null) {
            WfcLog.d("create WifiCallingInternetCheck");
            sCheckinternetThread = new HandlerThread("WifiCallingInternetCheck");
            sCheckinternetThread.start();

            sCheckInternetHandlerLooper = sCheckinternetThread.getLooper();
            if (sCheckInternetHandlerLooper != null) {
                sCheckInternetHandler = new WifiCallingCheckInternetHandler(sCheckInternetHandlerLooper);
            }
        }

        // Builds the static listener only when none exists. Shutdown resets it to null, so the
        // next broadcast rebuilds it.
        if (mLocationListener == null) {
            createLocationManager();
        }

        // The icon method follows the property-selected variant: VoLTE, Calling PLUS, or plain
        // Wi-Fi calling as the fallback.
        int supportType = isSupportType();
        if (supportType == TYPE_VOLTE) {
            updateVoLTEStatusBarIcon(intent);
        } else if (supportType == TYPE_CALLINGPLUS) {
            updateCallingPlusStatusBarIcon(intent);
        } else {
            updateWifiCallingStatusBarIcon(intent);
        }

        // Every action except BOOT_COMPLETED is dropped while def_vowifi_disable_enable_service is
        // 0. Boot handling always runs, so the TTY check and the setup timer are initialised even
        // when unprovisioned.
        if (!Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Non-provisioned, black list ....
            if (Settings.System.getInt(mResolver,
                    "def_vowifi_disable_enable_service", 0) == 0) {
                WfcLog.d("Wfc is not provisioned. Broadcast message is ignored.");
                return;
            }
        }

        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            // Calling PLUS at boot. With TTY on, Calling PLUS is forced off. With TTY off, it is
            // switched on once, and only when the quick start was never displayed, it is currently
            // off, and Wi-Fi calling is enabled. The background start runs only when TTY is off.
            if (supportType == TYPE_CALLINGPLUS) {
                // turn on Calling PLUS at boot when Wi-Fi Calling is already enabled
                int isCallingPlusQuickStarted = Settings.System.getInt(mResolver,
                        "def_cp_displayed_calling_plus_quickstart", 0);
                int isCallingPlusOn = Settings.System.getInt(mResolver,
                        "def_calling_plus_enabled", 0);
                int isWFCEnabled = Settings.Global.getInt(mResolver,
                        "wfc_ims_enabled", 0);

                if (DEBUG_LOG) {
                    WfcLog.d("isCallingPlusQuickStarted = " + isCallingPlusQuickStarted);
                    WfcLog.d("CallingPlusOn: " + isCallingPlusOn + ", WFCEnabled: " + isWFCEnabled);
                }

                if (getTtyMode() != TelecomManager.TTY_MODE_OFF) {
                    WfcLog.i("TTY IS ON");
                    if (isCallingPlusOn == 1) {
                        Settings.System.putInt(mResolver,
                                "def_calling_plus_enabled", 0);
                        Intent mintent = new Intent(INTENT_CALLING_PLUS_CHANGED);
                        mintent.putExtra(ENABLED, false);
                        mContext.sendBroadcast(mintent);
                    }
                } else { // when TTY is on, calling PLUS can't be turned on.
                    // Example: quick start 0, Calling PLUS 0 and wfc_ims_enabled 1 turn Calling
                    // PLUS on. If the quick start value is 1, the user's state is left alone.
                    if (isCallingPlusQuickStarted == 0 && isCallingPlusOn == 0 && isWFCEnabled == WFC_ENABLED) {
                        WfcLog.i("Turn on Calling PLUS");
                        Settings.System.putInt(mResolver,
                                "def_calling_plus_enabled", 1);
                        Intent mintent = new Intent(INTENT_CALLING_PLUS_CHANGED);
                        mintent.putExtra(ENABLED, true);
                        mContext.sendBroadcast(mintent);
                    }
                    handleWFCBackgroundStart();
                }
            } else {
                if (getTtyMode() != TelecomManager.TTY_MODE_OFF) {
                    WfcLog.i("TTY IS ON");

                    int isWfcOn = Settings.Global.getInt(mResolver,
                            "wfc_ims_enabled", 0);

                    if (isWfcOn == WFC_ENABLED) {
                        Settings.Global.putInt(mResolver,
                                "wfc_ims_enabled", 0);

                        Intent mintent = new Intent(CFI_WFC_ENABLE_COMPLETED);
                        mintent.putExtra(ENABLED, false);
                        mContext.sendBroadcast(mintent);
                    }
                } else { // when TTY is on, Wi-Fi Calling can't be turned on.
                    handleWFCBackgroundStart();
                }
            }

            // Recorded after the feature handling. The mode, provider and roaming handlers wait on
            // isBootCompleted, and mPrevLocationMode gives the first MODE_CHANGED its baseline.
            isBootCompleted = true;
            mPrevLocationMode = getLocationMode();

            // Outside VoLTE, boot starts the 20-day clock if needed and then decides whether to
            // show the setup dialog or arm its alarm.
            if (supportType != TYPE_VOLTE) {
                initLastCheckedTimeforSetupWFC();
                checkSetupWiFiCalling();
            }
        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            // quit the background looper on shutdown
            if (sCheckInternetHandlerLooper != null) {
                // Quitting the looper stops the background handler from processing messages. The
                // static thread and handler references stay set, so they are not recreated later
                // in this process.
                WfcLog.d("sCheckInternetHandlerLooper.quit()");
                sCheckInternetHandlerLooper.quit();
            }

            mLocationListener = null;
            mLocationManager = null;
            cancelSetupWFCAlarm();
        } else if (INTENT_IMS_REGISTRATION_STATE.equals(action)) {
            String state;
            String reason;
            String netType;

            state = intent.getStringExtra("state");
            reason = intent.getStringExtra("reason");
            netType = intent.getStringExtra("network");

            // clear the location fail notification
            if (sShowLocationTimeOutNotification) {
                WfcLog.d("Remove LocationTimeout Notification");
                removeVoWifiNotification(mContext);
            }
            sShowLocationTimeOutNotification = false;

            // IDLE resets both registration flags, reports "not registered" in
            // WFC_RI_STATE_CHANGED, and clears the notice unless a blacklisted-country notice is
            // showing.
            if (state.equals("IDLE")) {
                WfcLog.d("IMS_REGISTRATION_STATE - IDLE");
                sShowReigsteredNotifcaion = false;
                sShowLTEReigsteredNotifcaion = false;
                mRIState = false;
                sRegNetType = "none";

                Intent responseIntent = new Intent(WFC_RI_STATE_CHANGED);
                responseIntent.putExtra("state", mRIState);
                mContext.sendBroadcast(responseIntent);

                if (!sShowBlacklistedCountryNotifcaion) {
                    // clear the all notification
                    handleWFCDeregisteredIntent();
                    // This unconditional remove runs after handleWFCDeregisteredIntent, so the
                    // notice ends up cleared on this path whatever that method chose to keep.
                    removeVoWifiNotification(mContext);
                }

            } else if (state.equals("REGISTERING")) {
                WfcLog.d("IMS_REGISTRATION_STATE - REGISTERING");
            } else if (state.equals("REG_FAILED")) {
                WfcLog.d("IMS_REGISTRATION_STATE - REG_FAILED - reason" + reason);
                sShowBlacklistedCountryNotifcaion = false;

                mRIState = false;
                sRegNetType = "none";

                Intent responseIntent = new Intent(WFC_RI_STATE_CHANGED);
                responseIntent.putExtra("state", mRIState);
                mContext.sendBroadcast(responseIntent);

                // clear the all notification
                handleWFCDeregisteredIntent();
                // handleWFCDeregisteredIntent ran above with the registration flags still holding
                // their previous values. They are cleared only after it.
                sShowReigsteredNotifcaion = false;
                sShowLTEReigsteredNotifcaion = false;

                // LOCATION_FAIL, BLACKLISTED_COUNTRY and GENERIC each post their own notice.
                // GENERIC posts only when Wi-Fi is on and connected. Flags that notify would clear
                // are set after it. The timeout flag can be set before, since removal does not
                // touch it.
                if (reason.equals("LOCATION_FAIL")) {
                    sShowLocationTimeOutNotification = true;
                    notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_LOCATION_TIMEOUT);
                } else if (reason.equals("BLACKLISTED_COUNTRY")) {
                    notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_BLACKLISTED_COUNTRY);
                    sShowBlacklistedCountryNotifcaion = true;
                } else if (reason.equals("GENERIC")) {
                    if (getWiFiStatus() == 1) {
                        if (isWifiConnected()) {
                            notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_NETWORK_CONNECTION);
                            sShowConnectionFailNotifcaion = true;
                        }
                    }
                }
            } else if (state.equals("REGISTERED")) {
                WfcLog.d("IMS_REGISTRATION_STATE - REGISTERED");
                sShowBlacklistedCountryNotifcaion = false;

                mRIState = true;
                sRegNetType = netType;

                Intent responseIntent = new Intent(WFC_RI_STATE_CHANGED);
                responseIntent.putExtra("state", mRIState);
                responseIntent.putExtra("netType", sRegNetType);
                mContext.sendBroadcast(responseIntent);

                // track registration over Wi-Fi or LTE
                if (netType.equals("WIFI")) {
                    if (!sShowReigsteredNotifcaion) {
                        // clear the all notification like as enabling done
                        if (sShowEnablingNotifcaion) {
                            removeVoWifiNotification(mContext);
                        }

                        if (sShowConnectionFailNotifcaion) {
                             removeVoWifiNotification(mContext);
                        }

                        sShowReigsteredNotifcaion = true;
                        sShowLTEReigsteredNotifcaion = false;
                        if (sCheckInternetHandler != null) {
                            // The hasMessages check and sendInterMessage's own replacement both
                            // keep at most one international check pending.
                            if (!sCheckInternetHandler.hasMessages(MESSAGE_INTERNATIONAL_CHECK)) {
                                sendInterMessage(MESSAGE_INTERNATIONAL_CHECK);
                            }
                        }
                    }
                } else if (netType.equals("LTE")) {
                    if (!sShowLTEReigsteredNotifcaion) {
                        // clear the all notification like as enabling done
                        if (sShowConnectionFailNotifcaion) {
                            removeVoWifiNotification(mContext);
                        }
                        sShowReigsteredNotifcaion = false;
                        sShowLTEReigsteredNotifcaion = true;
                    }
                }

            }
        } else if (INTENT_IMS_PRE_RETRY.equals(action)) {
            WfcLog.d("INTENT_IMS_PRE_RETRY");
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {
                    notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_NETWORK_CONNECTION_TRYING);
                }
            }, 1000);
            Handler handler2 = new Handler();
            handler2.postDelayed(new Runnable() {
                public void run() {
                    Intent mRetryIntent = new Intent(INTENT_IMS_USER_RETRY);
                    mContext.sendBroadcast(mRetryIntent);
                }
            }, 2000);
        } else if (INTENT_IMS_USER_RETRY.equals(action)) {
            WfcLog.d("INTENT_IMS_USER_RETRY");
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
            WfcLog.d("WIFI_STATE_CHANGED_ACTION");
            int wifiState = mWifiManager.getWifiState();

            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                WfcLog.d("Remove Notification during wifi enabled");
                mWifiNetState = -1; //Reset the WiFi Network State Value
                removeVoWifiNotification(mContext);
            }
            sShowBlacklistedCountryNotifcaion = false;
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {

            WfcLog.d("NETWORK_STATE_CHANGED_ACTION, preWifiNetState = " + mWifiNetState);
            // If previous wifi state is difernet with new wifi state -> handle this state.
            NetworkInfo mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            // Duplicate broadcasts are skipped by comparing coded states. Example: stored 1
            // (CONNECTED) and a new CONNECTED give 1 == 1, so nothing runs. A change to
            // DISCONNECTED (4) runs the notification check and then stores 4.
            if (mWifiNetState != getWiFiNetworkState(mWifiInfo.getState())) {
                handleWFCShowNotificationIntent();
                setWiFiNetworkState(mWifiInfo.getState());
            } else {
                WfcLog.d("do nothing in the same wifi net state");
            }
        } else if (LocationManager.MODE_CHANGED_ACTION.equals(action)) {
            int mCurLocationMode = getLocationMode();
            WfcLog.i("MODE_CHANGED mPrevLocationMode= " + mPrevLocationMode + ", mCurLocationMode= "
                    + mCurLocationMode);

            // retry registration when the location mode is raised after a location timeout
            if (!sShowReigsteredNotifcaion && !sShowLTEReigsteredNotifcaion) {
                // Retries only when IMS is unregistered, boot has completed, a location-timeout
                // notice is pending, and the mode either rose or is now high accuracy. Example:
                // battery saving (2) to high accuracy (3) qualifies. A retry broadcast follows 10
                // s later.
                if (isBootCompleted && sShowLocationTimeOutNotification
                        && ((mCurLocationMode > mPrevLocationMode)
                        || (mCurLocationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY))) {
                    Handler handler1 = new Handler();
                    handler1.postDelayed(new Runnable() {
                        public void run() {
                            WfcLog.d("Location mode is changed to higher after IMS location timeout error. Send IMS_USER_RETRY");
                            Intent mGpsRetryIntent = new Intent(INTENT_IMS_USER_RETRY);
                            mContext.sendBroadcast(mGpsRetryIntent);
                        }
                    }, 10000);
                    removeVoWifiNotification(mContext);
                }
            }
            // initialize location timeout noti
            mPrevLocationMode = mCurLocationMode; // remember the current location mode
            // Cleared whether or not a retry was scheduled, so a single mode change acts on a
            // timeout at most once.
            sShowLocationTimeOutNotification = false;
        } else if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
            if (isBootCompleted) {
                WfcLog.d("PROVIDERS_CHANGED_ACTION");

                int isWFCEnabled = Settings.Global.getInt(mResolver,
                        "wfc_ims_enabled", 0);

                if (WFC_ENABLED == isWFCEnabled) {
                    checkMockSettings(mContext);
                }
                sendInterMessageDelayed(MESSAGE_PROVIDERS_CHANGED, FIND_LOCATION_TIMER/6);
            }
        } else if (CFI_WFC_ENABLE_COMPLETED.equals(action)) {
            boolean state = intent.getBooleanExtra(ENABLED, false);
            WfcLog.d("CFI_WFC_ENABLE_COMPLETED : state=" + state);
            if (!state) {
                removeVoWifiNotification(mContext);
            } else {
                handleWFCBackgroundStart();
                handleWFCShowNotificationIntent();
                turnonWiFi();
            }
            sShowBlacklistedCountryNotifcaion = false;
            setSetupWiFiCalling(state);
        } else if (INTENT_CALLING_PLUS_CHANGED.equals(action)) {
            boolean state = intent.getBooleanExtra(ENABLED, false);
            WfcLog.d("INTENT_CALLING_PLUS_CHANGED : state=" + state);

            if (!state) {
                removeVoWifiNotification(mContext);
            } else {
                handleWFCBackgroundStart();
                handleWFCShowNotificationIntent();
                turnonWiFi();
            }

            sShowBlacklistedCountryNotifcaion = false;
            setSetupWiFiCalling(state);
        } else if (CFI_REQUEST_UPDATE_ADDRESS.equals(action)) {
            // no action needed
        } else if (INTENT_WFC_LOCATION_ENABLED.equals(action)) { // for_VOLTE
            Settings.Secure.putInt(mContext.getContentResolver(), Settings.Secure.LOCATION_MODE,
                    Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            Toast.makeText(mContext, R.string.noti_volte_wfc_location_services_toast,
                    Toast.LENGTH_SHORT).show();
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            NetworkInfo info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            boolean isConnected = info.getDetailedState() ==
                    NetworkInfo.DetailedState.CONNECTED;

            if (isConnected && info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (DEBUG_LOG) {
                    WfcLog.d("Connectivity routing WiFi checkCaptivePortalError()");
                }
                handleWFCBackgroundStart();
            }

            if (isWifiConnected()) {
                if (!isNetworkRoaming()) {
                    cancelSetupWFCAlarm();
                    checkNotEnabledWFC();
                }
            } else {
                // remove saved passpoint APs from the db when Wi-Fi is disconnected
                RemoveWiFiCallingDB();
            }
        } else if (INTENT_WFC_AUTH_USER_RETRY.equals(action)) {
            WfcLog.d("WFC_AUTH_USER_RETRY");
            Handler handler1 = new Handler();
            handler1.postDelayed(new Runnable() {
                public void run() {

                    notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_AUTHENTICATION_TRYING);
                    sShowAuthErrorTryingNoti = true;
                    sendInterMessageDelayed(MESSAGE_AUTH_TRYING_REMOVE,
                            AUTH_TRYING_TIMER);

                    // send request and wait.
                    Intent mIntent = new Intent(INTENT_SMF_AUTH_HARD_CHECK);
                    mIntent.putExtra("REQ_CODE", 3);
                    mContext.sendBroadcast(mIntent);
                }
            }, 1000);
        } else if (WFC_RI_STATE_REQUEST.equals(action)) {
            mContext.removeStickyBroadcast(intent);
            Intent responseIntent = new Intent(WFC_RI_STATE_CHANGED);
            responseIntent.putExtra("state", mRIState);
            responseIntent.putExtra("netType", sRegNetType);
            mContext.sendBroadcast(responseIntent);
        } else if (INTENT_WFC_SMF_STATUS.equals(action)) {
            int errCode = intent.getIntExtra("errCode", 999);
            int REQcode = intent.getIntExtra("REQ_CODE", 999);

            if (errCode == -3) {
                if (getWiFiStatus() == 1) {
                    if (isWifiConnected()) {
                        if (isSupportType() == TYPE_CALLINGPLUS) {
                            notifyVoWifiNotification(mContext,
                                    VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE);
                        } else {
                            notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_NETWORK_CONNECTION);
                        }
                        sShowConnectionFailNotifcaion = true;
                    }
                }
            } else if (errCode == -2) {
                notifyVoWifiNotification(mContext, VOWIFI_NOTI_STATUS_VOWIFI_CLIENT_FORBIDDEN);
            } else if (errCode == -1) {
                // don't do error popup
            } else if (errCode == 1) {
                notifyVoWifiNotification(mContext, VOWIFI_NOTI_SMF_NOTIFICATIONS_FOR_IMS);
            } else if (errCode == 2) {
                notifyVoWifiNotification(mContext, VOWIFI_NOTI_STATUS_VOWIFI_INCOMPATIBLE);
            }

        } else if (INTENT_BLACKLISTED_COUNTRY_ACTION.equals(action)) {
            Settings.Global.putInt(mResolver,
                    "wfc_ims_enabled", 0);

            Intent mintent = new Intent(CFI_WFC_ENABLE_COMPLETED);
            mintent.putExtra(ENABLED, false);
            mContext.sendBroadcast(mintent);

            if (isSupportType() == TYPE_VOLTE) {
                Intent mintent1 = new Intent(INTENT_WFC_FOR_VOLTE);
                mintent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivityAsUser(mintent1, UserHandle.CURRENT );
            } else {
                Intent mintent1 = new Intent("com.lge.settings.WIFI_CALLING_SETTINGS");
                mintent1.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivityAsUser(mintent1, UserHandle.CURRENT );
            }
        } else if (SETUP_WFC_TIMER.equals(action)) {
            WfcLog.d("SETUP_WFC_TIMER");
            checkSetupWiFiCalling();
        } else if ("android.intent.action.SERVICE_STATE".equals(action)) {
            if (DEBUG_LOG) {
                WfcLog.v("Service state changed: " + intent.getExtras());
            }
            ServiceState state = ServiceState.newFromBundle(intent.getExtras());
            boolean isRoaming = state.getRoaming();
            if (sIsRoamingNT != isRoaming) {
                sIsRoamingNT = isRoaming;
                if (isBootCompleted) {
                    int setState = Settings.Global.getInt(mResolver,
                            "wfc_ims_enabled", 0);
                    setSetupWiFiCalling(setState == WFC_ENABLED);
                }
            } else {
                if (DEBUG_LOG) {
                    WfcLog.v("Service state changed: sIsRoamingNT = " + sIsRoamingNT);
                }
            }
        }
    }

    /**
     * Strips one pair of surrounding double quotes and leaves anything else unchanged. Example:
     * "\"Cafe\"" (length 6) gives "Cafe". A lone "\"" (length 1) is returned as it is, and "\"\""
     * becomes an empty string.
     */
    private String removeDoubleQuotes(String string) {
        int length = string.length();
        if ((length > 1) && (string.charAt(0) == '"') && (string.charAt(length - 1) == '"')) {
            return string.substring(1, length - 1);
        }
        return string;
    }

    // ensure service going on
    private void handleWFCBackgroundStart() {
        // Starts the background access-point check when the feature is on, Wi-Fi is connected, the
        // first-use address is verified, and the connected access point is not yet in the table.
        // It queues MESSAGE_ROVE_IN_START unless one is already pending. That message geocodes the
        // location and saves the access point.
        int result;

        result = Settings.Global.getInt(mResolver, "wfc_ims_enabled", 0);
        WfcLog.d("WFC_IMS_ENABLED = " + result);

        if (result == WFC_ENABLED) {
            if (isWifiConnected()) {
                WfcLog.d("WiFi is connected ready");
                int enabled;
                WifiInfo wifiinfo = mWifiManager.getConnectionInfo();

                enabled = Settings.System.getInt(mResolver,
                        "def_vowifi_first_use_address_verified", 0);
                WfcLog.d("VOWIFI_FIRST_USE_ADDRESS_VERIFIED = " + enabled);
                if (enabled == 0) {
                    WfcLog.d("Disabled Wi-Fi Calling Service");
                } else {
                    if (checkAPSavedWiFiCallingDB(wifiinfo.getSSID())) {
                        WfcLog.d("AP is set for WFC");
                    } else {
                        if (sCheckInternetHandler != null) {
                            if (!sCheckInternetHandler.hasMessages(MESSAGE_ROVE_IN_START)) {
                                WfcLog.d("BackGround Rove in Start");
                                sendInterMessage(MESSAGE_ROVE_IN_START);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the current address for the country checks. It picks the best enabled low-power
     * provider, requests a single fix delivered on the background looper, and uses the last known
     * fix straight away. With no last fix it flags the request and schedules a 60 s timeout. Any
     * exception from the provider calls returns null. The address returned by the geocoder is then
     * rewritten in place before it is returned.
     */
    private Address getLocationfield() {
        WfcLog.d("getLocationfield");
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        List<Address> mAddress;
        Address result = null;
        mAddress = null;

        if (mLocationManager != null) {
            try {
                String provider = mLocationManager.getBestProvider(criteria, true);

                if ((sCheckInternetHandlerLooper != null) && (mLocationListener != null)) {
                    mLocationManager.requestSingleUpdate(provider, mLocationListener,
                                sCheckInternetHandlerLooper);
                }

                mLocation = mLocationManager.getLastKnownLocation(provider);
                if (mLocation == null) { // need to check more time in the backgorund
                    sIsRequestedLocation = true;
                    sendInterMessageDelayed(MESSAGE_LOCATION_CHECKED, FIND_LOCATION_TIMER);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            if (mLocation != null) {
                mlatitude = mLocation.getLatitude();
                mlongitude = mLocation.getLongitude();

                if (DEBUG_LOG) {
                    WfcLog.d("getCurrentAddrssInfo : " + mlatitude + " , " + mlongitude);
                }
                // The coordinate fields start at 1000, outside any valid degree range. Until a fix
                // has been read, this check skips the geocoder.
                if (((int) mlatitude != 1000) && ((int) mlongitude != 1000)) {
                    mAddress = getAddressfield(mlatitude, mlongitude);
                }
            }

            // An address is used only if the geocoder returned at least one entry with a non-null
            // first line. Otherwise the result stays null.
            if ((mAddress != null) && (mAddress.size() > 0) && (mAddress.get(0) != null)
                    && (mAddress.get(0).getAddressLine(0) != null)) {
                result = mAddress.get(0);

                if (DEBUG_LOG) {
                    WfcLog.d("mAddress : " + result);
                }

                boolean removebuilding;
                String countryCode = result.getCountryCode();
                removebuilding = false;

                if (result.getAddressLine(2) == null) {
                    removebuilding = false;
                } else if (result.getAddressLine(3) == null) {
                    removebuilding = false;
                } else if (result.getAddressLine(4) == null) {
                    removebuilding = true;
                } else if (result.getAddressLine(5) == null) {
                    removebuilding = false;
                }

                if (removebuilding == true) {
                    result.setAddressLine(0, result.getAddressLine(1));
                    result.setAddressLine(1, result.getAddressLine(2));
                    result.setAddressLine(2, result.getAddressLine(3));
                    result.setAddressLine(3, null);
                }

                if ((countryCode != null)
                        && (countryCode.equals("PR") || countryCode.equals("VI"))) {
                    if (result.getAddressLine(1) != null) {
                        String locality;
                        String postalcode;
                        locality = result.getLocality();
                        postalcode = result.getPostalCode();
                        if ((locality != null) && (postalcode != null)) {
                            result.setAddressLine(1, locality + ", " + countryCode + " "
                                    + postalcode);
                        }
                    }
                    if ("USVI".equals(result.getAddressLine(2))) {
                        result.setAddressLine(2, "U.S. Virgin Islands");
                    }
                }

                if (DEBUG_LOG) {
                    WfcLog.d("result getAddressLine" + result.toString());
                    WfcLog.d("result getAddressLine(0) : " + result.getAddressLine(0));
                    WfcLog.d("result getAddressLine(1) : " + result.getAddressLine(1));
                }

            }

        }
        return result;
    }

    /**
     * Reverse-geocodes one result in the en-US locale. An IOException, for example when no
     * geocoding backend answers, returns null. The list may also come back empty, which callers
     * check.
     */
    private List<Address> getAddressfield(double lat, double longi) {

        List<Address> addresses;
        addresses = null;
        try {
            WfcLog.d("getAddressfield requested");

            Geocoder mGeocoder;
            mGeocoder = null;
            Locale mLocale = new Locale("en", "US");

            if (mContext != null) {
                mGeocoder = new Geocoder(mContext, mLocale);
            }

            if (mGeocoder != null) {
                addresses = mGeocoder.getFromLocation(lat, longi, 1);
                if (DEBUG_LOG) {
                    WfcLog.d("address info : " + addresses.toString());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return addresses;
    }

    /**
     * True only when an address was found, it has a country code, and that code is not US, PR or
     * VI. A missing address or missing code counts as domestic.
     */
    private boolean isInternational() {

        String mCountry;
        boolean mInternational;
        mInternational = false;
        mCountry = null;
        Address mAddress = getLocationfield();

        if (mAddress != null) {
            mCountry = mAddress.getCountryCode();
        }

        if ((mCountry != null) && (!mCountry.equals("US")) && (!mCountry.equals("PR"))
                && (!mCountry.equals("VI"))) {
            mInternational = true;
        }
        return mInternational;
    }

    /**
     * Start at 1000, outside the valid latitude and longitude range. getLocationfield truncates
     * them to int and skips geocoding while they still read 1000.
     */
    private double mlatitude = 1000;
    private double mlongitude = 1000;

    /**
     * Builds the static listener only. The single-update calls in getLocationfield and
     * checkMockSettings register it, and fixes arrive on the background looper passed to
     * requestSingleUpdate.
     */
    private void createLocationManager() {
        WfcLog.d("CreateLocationManager");

        mLocationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                WfcLog.i("onLocationChanged mLocation, Request: " + sIsRequestedLocation);

                mLocation = location;

                // A mock fix turns the feature off and announces it, whatever triggered the
                // request.
                if (mLocation.isFromMockProvider()) {
                    WfcLog.d("isFromMockProvider");

                    Settings.Global.putInt(mResolver,
                            "wfc_ims_enabled", 0);

                    Intent intent = new Intent(CFI_WFC_ENABLE_COMPLETED);
                    intent.putExtra(ENABLED, false);
                    mContext.sendBroadcast(intent);
                }

                // If a fix was being waited for, the pending timeout is cancelled and the listener
                // unregistered, so the timeout doesn't run its own cleanup later.
                if (sIsRequestedLocation) {
                    sIsRequestedLocation = false;
                    removeInterMessage(MESSAGE_LOCATION_CHECKED);

                    if (mLocationManager != null) {
                        try {
                            if (mLocationListener != null) {
                                mLocationManager.removeUpdates(mLocationListener);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
    }

    /**
     * Returns the current WifiInfo only when the feature is on (or force is true), Wi-Fi is
     * connected, and the access point is not already saved. Otherwise it returns null, and callers
     * insert a row only for a non-null result.
     */
    private WifiInfo isDBcheckAP(boolean force) {
        WifiInfo wifiinfo;
        WfcLog.d("isDBcheckAP");

        if ((Settings.Global.getInt(mResolver, "wfc_ims_enabled", 0) == WFC_ENABLED)
                || force) {
            if (isWifiConnected()) {
                wifiinfo = mWifiManager.getConnectionInfo();
                if (checkAPSavedWiFiCallingDB(wifiinfo.getSSID())) {
                    WfcLog.d("already AP Set");
                } else {
                    WfcLog.d("AP empty");
                    return wifiinfo;
                }
            }
        }
        return null;
    }

    /**
     * Inserts one row for the connected access point, with the name stored without quotes.
     * Passpoint networks get is_checked_ap "0" and take their enabled value from the passpoint
     * setting. Other networks get "1" and the enableAP argument. Enabled values are stored as the
     * strings "true" or "false", which the readers compare as text.
     */
    private void AddWiFiCallingDB(WifiInfo wifiinfo, boolean enableAP) {
        if (wifiinfo != null) {
            ContentValues value;
            boolean isUsePasspoint = false;
            boolean isPasspoint;

            if (DEBUG_LOG) {
                WfcLog.d("SSID : " + wifiinfo.getSSID() + " , BSSID : "
                        + wifiinfo.getBSSID());
            }

            if (Settings.System.getInt(mResolver,
                    "def_vowifi_use_passpoint_network", 0) == 1) {
                isUsePasspoint = true;
            }

            isPasspoint = checkPasspointNetwork(wifiinfo);

            value = new ContentValues();

            if (isPasspoint) { // passpoint network
                value.put(_AP_NM,
                        removeDoubleQuotes(wifiinfo.getSSID()));
                value.put(_IS_AP_ENABLED,
                        Boolean.toString(isUsePasspoint));
                value.put(_IS_CHECKED_AP, "0");
            } else {
                value.put(_AP_NM,
                        removeDoubleQuotes(wifiinfo.getSSID()));
                value.put(_IS_AP_ENABLED, Boolean.toString(enableAP));
                value.put(_IS_CHECKED_AP, "1");
            }

            mContext.getContentResolver().insert(WFC_CONTENT_URI,
                    value);
        }
    }

    /**
     * When Wi-Fi is fully DISCONNECTED, deletes every row whose is_checked_ap is 0, meaning
     * passpoint entries, by id. WFC_UPDATE_NETWORKS_LIST is broadcast only if at least one row was
     * deleted. Rows saved for ordinary networks are kept.
     */
    private void RemoveWiFiCallingDB() {
        boolean isFind = false;
        NetworkInfo mWifiInfo;

        // get wifi state after refreshed
        mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WfcLog.d("RemoveWiFiCallingDB ");

        if (mWifiInfo != null) {
            WfcLog.d("RemoveWiFiCallingDB(mWifiInfo.getState()) : " + mWifiInfo.getState());
            if (!mWifiInfo.isConnected() && (NetworkInfo.State.DISCONNECTED == mWifiInfo.getState())) {
                WfcLog.d("Wi-Fi DISCONNECTED ");
                Cursor c = mContext.getContentResolver().query(
                        WFC_CONTENT_URI,
                                WIFICALLING_PROJECTION,
                                        null, null, null);
                if (c != null) {
                    if (c.getCount() != 0) {
                        while (c.moveToNext()) {
                            int mDB_index = c.getInt(_ID_COL_NUMBER);
                            if (c.getInt(_IS_CHECKED_AP_COL_NUMBER) == 0) { // passpoint network
                                WfcLog.d("Remove saved passpoint db item : " + mDB_index);
                                mContext.getContentResolver().delete(
                                        WFC_CONTENT_URI, "id=" + mDB_index, null);
                                isFind = true;
                            }
                        }
                    }
                    c.close();
                }
            }
        }
        if (isFind == true) {
            Intent intent = new Intent(WFC_UPDATE_NETWORKS_LIST);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Looks through the cached scan results for the first entry whose SSID equals the connected
     * SSID, quoted or bare. It reports passpoint if that entry's capabilities string contains
     * "HS20". Only the first match counts, and no match gives false.
     */
    private boolean checkPasspointNetwork(WifiInfo wifiinfo) {
        boolean ret = false;

        WfcLog.d("checkPasspointNetwork");
        if (wifiinfo != null) {

            if (DEBUG_LOG) {
                WfcLog.d("SSID : " + wifiinfo.getSSID() + " , BSSID : "
                        + wifiinfo.getBSSID());
            }

            List<ScanResult> results = mWifiManager.getScanResults();

            for (ScanResult result : results) {
                if (DEBUG_LOG) {
                    WfcLog.d("result.SSID : " + result.SSID + " , result.BSSID : "
                            + result.BSSID);
                    WfcLog.d("removeDoubleQuotes.SSID : " + removeDoubleQuotes(wifiinfo.getSSID()));
                }

                if (result.SSID.equals(wifiinfo.getSSID())
                        || result.SSID.equals(removeDoubleQuotes(wifiinfo.getSSID()))) {
                    WfcLog.d("isPasspoint() : " + result.isPasspointNetwork());
                    WfcLog.d("result.capabilities.contains : "
                            + result.capabilities.contains("HS20"));

                    ret = result.capabilities.contains("HS20");
                    break;
                }
            }
        }
        return ret;
    }

    /**
     * Static, so each new dialog first dismisses the one left by any earlier receiver instance.
     */
    private static AlertDialog mInternationalNoticeDialog = null;
    private static AlertDialog mSetupNoticeDialog = null;

    /**
     * Shows the international address warning unless the suppress preference is true, using a
     * layout and text chosen by variant. Checking the box writes the settings value 0. The
     * preference observer then turns that into pref true, which suppresses the next showing. The
     * window is typed as a system alert so it can appear from a receiver context.
     */
    private void InternationalNoticeModal(Context context) {
        View view;
        String strTitle;
        String strMsg;
        String strOkButton;

        if (mInternationalNoticeDialog != null) {
            mInternationalNoticeDialog.dismiss(); // dismiss
            mInternationalNoticeDialog = null; // null
        }

        SharedPreferences pref = context.getSharedPreferences(INTERNATIONAL_WARNING_PREF_NAME, 0);
        WfcLog.i("InternationalNoticeModalDialog : checkBox - "
                + pref.getBoolean(INTERNATIONAL_WARNING_PREF_VALUE, false));

        // if the pref is true then we do not need to show it
        if (pref.getBoolean(INTERNATIONAL_WARNING_PREF_VALUE, false)) {
            return;
        }

        if (isSupportType() == TYPE_VOLTE) {
            WfcLog.d("InternationalNoticeModalDialog : volte - ");

            strTitle = context.getString(R.string.noti_international_911_title);
            strMsg = context.getString(R.string.noti_international_911_msg);
            strOkButton = context.getString(R.string.vowifi_international_addr_legal_ok);
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.native_volte_wfc_international_modal, null);
        } else {
            WfcLog.d("InternationalNoticeModalDialog : other - ");

            strTitle = context.getString(R.string.vowifi_international_warning);
            strMsg = context.getString(R.string.vowifi_international_addr_legal_msg);
            strOkButton = context.getString(R.string.vowifi_international_addr_legal_ok);
            view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                    .inflate(R.layout.native_wfc_international_modal, null);
        }

        // The checkbox starts from the stored preference. Since the dialog only appears when that
        // preference is false, it normally starts unchecked.
        CheckBox checkBox = (CheckBox) view.findViewById(R.id.wfc_international_modal_checkbox);

        boolean bInterWarnPref = pref.getBoolean(INTERNATIONAL_WARNING_PREF_VALUE, false);
        checkBox.setChecked(bInterWarnPref);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;

                if (checkBox.isChecked()) {
                    Settings.System.putInt(mResolver,
                            "def_vowifi_international_warning_onoff", 0);
                } else {
                    Settings.System.putInt(mResolver,
                            "def_vowifi_international_warning_onoff", 1);
                }

                WfcLog.i("-InternationalNoticeModal : checkBox - "
                        + Settings.System.getInt(mResolver, "def_vowifi_international_warning_onoff", 0));
            }
        });

        AlertDialog.Builder alertDialogMsg = new AlertDialog.Builder(context,
                34210251);
        alertDialogMsg.setTitle(strTitle).setMessage(strMsg).setView(view)
                .setPositiveButton(strOkButton, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WfcLog.d("InternationalNoticeModal OK");
                        dialog.dismiss();
                        Toast.makeText(mContext, R.string.networkconnected, Toast.LENGTH_SHORT)
                        .show();
                    }
                });
        alertDialogMsg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                WfcLog.d("International cancel listener");
                dialog.dismiss();
            }
        });

        final AlertDialog alert = alertDialogMsg.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
        mInternationalNoticeDialog = alert;
    }

    /**
     * Shows the "set up Wi-Fi calling" dialog, never in VoLTE mode and not when the "don't show
     * again" setting is 1. It is not cancelable, so one of the two buttons must be pressed. Both
     * buttons reschedule the reminder, then the positive one also opens system settings at the
     * networks page.
     */
    private void SetupNoticeDialog(Context context, int type) {
        View view;
        String strTitle;
        String strMsg;
        String strSkipButton;
        String strGotoSettingButton;

        WfcLog.i("SetupNoticeDialog");

        if (mSetupNoticeDialog != null) {
            mSetupNoticeDialog.dismiss(); // dismiss
            mSetupNoticeDialog = null; // null
        }

        if (isSupportType() == TYPE_VOLTE) {
            return;
        }

        if (Settings.System.getInt(mResolver,
                "def_vowifi_show_setup_wfc_dialog", 0) == 1) {
            WfcLog.d("SHOW_SETUP_WIFICALLING_DIALOG is true");
            return;
        }

        // Recorded in a static field because the button listeners read it after this method has
        // returned.
        sSetupNoticeDialogType = type;

        if (isSupportType() == TYPE_CALLINGPLUS) {
            strTitle = context.getString(R.string.noti_cp_setup_wfc_title);
            strMsg = context.getString(R.string.noti_cp_setup_wfc_msg);
            strSkipButton = context.getString(R.string.sp_dismiss_NORMAL);
        } else {
            strTitle = context.getString(R.string.noti_wfc_setup_wfc_title);
            strMsg = context.getString(R.string.noti_wfc_setup_wfc_msg);
            strSkipButton = context.getString(R.string.skip_label);
        }
        strGotoSettingButton = context.getString(R.string.noti_wfc_go_to_settings_msg);

        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.native_wfc_setup_wfc_modal, null);

        CheckBox checkBox = (CheckBox) view.findViewById(R.id.wfc_setup_wfc_modal_checkbox);

        checkBox.setChecked(false);

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    Settings.System.putInt(mResolver,
                            "def_vowifi_show_setup_wfc_dialog", 1);
                } else {
                    Settings.System.putInt(mResolver,
                            "def_vowifi_show_setup_wfc_dialog", 0);
                }
                WfcLog.i("-SetupNoticeDialog : checkBox - "
                        + Settings.System.getInt(mResolver,
                                "def_vowifi_show_setup_wfc_dialog", 0));
            }
        });

        AlertDialog.Builder alertDialogMsg = new AlertDialog.Builder(context,
                34210251);
        alertDialogMsg.setTitle(strTitle).setMessage(strMsg).setView(view)
                .setCancelable(false);
        alertDialogMsg.setNegativeButton(strSkipButton, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                WfcLog.i("SetupNoticeDialog Skip");

                dialog.dismiss();
                // Roaming dialog: remind again in one hour. 20-day dialog: restart the clock from
                // now, after which checkNotEnabledWFC arms an alarm about 1728000000 ms out.
                if (sSetupNoticeDialogType == DIALOG_NOT_ENABLED_IN_ROAMING) {
                    setSetupWFCAlarm(0);
                } else {
                    setLastCheckedTimeforSetupWFC(false);
                    checkNotEnabledWFC();
                }
            }
        }).setPositiveButton(strGotoSettingButton,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WfcLog.i("SetupNoticeDialog Goto Settings");

                        dialog.dismiss();
                        if (sSetupNoticeDialogType == DIALOG_NOT_ENABLED_IN_ROAMING) {
                            setSetupWFCAlarm(0);
                        } else {
                            setLastCheckedTimeforSetupWFC(false);
                            checkNotEnabledWFC();
                        }

                        // open the network settings
                        Intent intent = new Intent(Settings.ACTION_SETTINGS);
                        intent.putExtra(Intent.EXTRA_TEXT, "networks");
                        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        mContext.startActivity(intent);
                    }
                });

        final AlertDialog alert = alertDialogMsg.create();
        alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        alert.show();
        mSetupNoticeDialog = alert;
    }

    /**
     * Finds the first row matching the SSID, quoted or bare. If its enabled column reads "true",
     * it is rewritten to "false". Returns the previous enabled string, or null when the SSID is
     * null, nothing matched, or the cursor was null.
     */
    private String Set_isApEnable_false_atWiFiCallingDB(String WifiSsid) {
        WfcLog.d("Set_isApEnable_false_atWiFiCallingDB");
        String quotesApNameDB;
        String ApNameDB;
        int mDB_index = 0;
        String isAp_regi = null;
        Cursor c;
        ContentValues value;

        if (WifiSsid == null) {
            return isAp_regi;
        }

        if (DEBUG_LOG)
            WfcLog.i("- WifiSsid=" + WifiSsid);

        c = mContext.getContentResolver().query(WFC_CONTENT_URI,
                WIFICALLING_PROJECTION, null, null, null);

        if (c != null) {
            if (c.getCount() != 0) {
                while (c.moveToNext()) {
                    ApNameDB = c.getString(_AP_NM_COL_NUMBER);
                    quotesApNameDB = '"' + ApNameDB + '"';

                    if (DEBUG_LOG)
                        WfcLog.i("- ApNameDB=" + ApNameDB);
                    if ((ApNameDB != null)
                            && (ApNameDB.equals(WifiSsid) || quotesApNameDB.equals(WifiSsid))) {
                        mDB_index = c.getInt(_ID_COL_NUMBER);
                        isAp_regi = c.getString(_IS_AP_ENABLED_COL_NUMBER);
                        break;
                    }
                }
            }
            c.close();
        }
        if ("true".equals(isAp_regi)) {
            value = new ContentValues();
            value.put(_IS_AP_ENABLED, "false");
            mContext.getContentResolver().update(WFC_CONTENT_URI, value,
                    "id=" + mDB_index, null);
        }

        WfcLog.i("- isAp_regi =" + isAp_regi);
        return isAp_regi;
    }

    /**
     * Sets the enabled flag of the first row matching the SSID, but only when that row has
     * is_checked_ap 0, meaning a passpoint entry. Rows for ordinary networks and unmatched SSIDs
     * are left untouched.
     */
    private void set_isApEnable_WiFiCallingDB(String WifiSsid, boolean enableAP) {
        WfcLog.d("set_isApEnable_WiFiCallingDB");
        String quotesApNameDB;
        String ApNameDB;
        String isAp_regi;
        boolean isFind;
        int mDB_index;
        int isAp_checked;
        Cursor c;
        ContentValues value;

        isFind = false;
        mDB_index = 0;
        isAp_checked = 0;

        if (WifiSsid == null) {
            return;
        }

        if (DEBUG_LOG)
            WfcLog.i("- WifiSsid=" + WifiSsid);
        isAp_regi = null;

        c = mContext.getContentResolver().query(WFC_CONTENT_URI,
                WIFICALLING_PROJECTION, null, null, null);

        if (c != null) {
            if (c.getCount() != 0) {
                while (c.moveToNext()) {
                    ApNameDB = c.getString(_AP_NM_COL_NUMBER);
                    quotesApNameDB = '"' + ApNameDB + '"';

                    if (DEBUG_LOG)
                        WfcLog.i("- ApNameDB=" + ApNameDB);
                    if ((ApNameDB != null)
                            && (ApNameDB.equals(WifiSsid) || quotesApNameDB.equals(WifiSsid))) {
                        mDB_index = c.getInt(_ID_COL_NUMBER);
                        isAp_regi = c.getString(_IS_AP_ENABLED_COL_NUMBER);
                        isAp_checked = c.getInt(_IS_CHECKED_AP_COL_NUMBER);
                        isFind = true;
                        break;
                    }
                }
            }
            c.close();
        }
        if (isFind && (isAp_checked == 0)) { // only passpoint entries are updated
            WfcLog.d("chage the enable value for wfc db index : " + mDB_index);
            value = new ContentValues();
            value.put(_IS_AP_ENABLED, Boolean.toString(enableAP));
            mContext.getContentResolver().update(WFC_CONTENT_URI, value,
                    "id=" + mDB_index, null);
        }
    }

    /**
     * True when the call state is anything other than idle, that is ringing or off-hook. It is
     * false when no TelephonyManager is available.
     */
    private final boolean isInCall() {

        TelephonyManager mPhone = TelephonyManager.getDefault();

        if (mPhone == null) {
            if (DEBUG_LOG)
                WfcLog.d("TelephonyManager is null");
            return false;
        }

        if (DEBUG_LOG) {
            WfcLog.d("Call State = " + mPhone.getCallState());
        }
        return mPhone.getCallState() != TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * Reads the current Wi-Fi NetworkInfo on each call and logs the result. cm must already be set
     * by onReceive.
     */
    private boolean isWifiConnected() {

        NetworkInfo mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isWifiConnected = mWifiInfo.isConnected();
        WfcLog.i("isWifiConnected = " + isWifiConnected);
        return isWifiConnected;
    }

    /**
     * True only when the IMS call state reads 1 and the registration network type is IWLAN.
     */
    private boolean isInWifiCall() {

        int networkType = ImsStateProvider.RegState.getNetworkType(mResolver);
        int imsStatus = ImsStateProvider.CallState.getState(mResolver);

        // in an IMS call registered over Wi-Fi
        if (imsStatus == 1 && networkType == TelephonyManager.NETWORK_TYPE_IWLAN) {
            return true;
        }
        return false;
    }

    /**
     * Reads as LOCATION_MODE_OFF when the setting is missing.
     */
    private int getLocationMode() {
        return Settings.Secure.getInt(mResolver, Settings.Secure.LOCATION_MODE,
                Settings.Secure.LOCATION_MODE_OFF);
    }

    /**
     * Reads as TTY_MODE_OFF when the setting is missing, so a device without the setting never
     * forces the feature off.
     */
    private int getTtyMode() {
        return Settings.Secure.getInt(mResolver, Settings.Secure.PREFERRED_TTY_MODE,
                TelecomManager.TTY_MODE_OFF);
    }

    /**
     * Asks for a single fresh fix so the listener can inspect it for a mock provider. It follows
     * the same pattern as getLocationfield: register on the background looper, use the last fix,
     * and arm the 60 s timeout when there is none. Exceptions are only printed.
     */
    private void checkMockSettings(Context context) {
        Criteria criteria = new Criteria();
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        if (mLocationManager != null) {
            try {
                String provider =
                        mLocationManager.getBestProvider(criteria, true);
                if ((sCheckInternetHandlerLooper != null) && (mLocationListener != null)) {
                    mLocationManager.requestSingleUpdate(provider, mLocationListener,
                                sCheckInternetHandlerLooper);
                }

                mLocation = mLocationManager.getLastKnownLocation(provider);

                if (mLocation == null) {
                    sIsRequestedLocation = true;
                    sendInterMessageDelayed(MESSAGE_LOCATION_CHECKED, FIND_LOCATION_TIMER);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Processes the background messages on the HandlerThread's looper. As an inner class it reads
     * the fields of the receiver instance that created it, the first one that built the thread.
     */
    private class WifiCallingCheckInternetHandler extends Handler {

        public WifiCallingCheckInternetHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // If the last fix came from a mock provider, the feature is turned off and
                // handling stops. Otherwise, outside Calling PLUS mode, having both GPS and
                // network providers off shows the location-service notice. That notice is skipped
                // while enabling or registered on Wi-Fi. Having either provider back on clears an
                // earlier location-off notice.
                case MESSAGE_PROVIDERS_CHANGED:
                    LocationManager manager =
                    (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

                    if ((mLocation != null) && (mLocation.isFromMockProvider())) {
                        WfcLog.d("Mock Location is set!!");
                        Settings.Global.putInt(mResolver,
                                "wfc_ims_enabled", 0);

                        Intent intent = new Intent(CFI_WFC_ENABLE_COMPLETED);
                        intent.putExtra(ENABLED, false);
                        mContext.sendBroadcast(intent);
                        return;
                    }

                    if (isSupportType() != TYPE_CALLINGPLUS) {
                        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                                && !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            if (!sShowEnablingNotifcaion && !sShowReigsteredNotifcaion) {
                                // show location fail notification
                                notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_LOCATION_SERVICE);
                                // Set after the notify, because notifyVoWifiNotification clears
                                // this flag as part of removing the previous notice.
                                sShowLocationOFFNotification = true;
                            }
                        } else {
                            if (sShowLocationOFFNotification) { // clear the previous location service notification
                                removeVoWifiNotification(mContext);
                            }
                        }
                    }

                    break;
                // The 60 s wait for a fix ran out. If the request is still open, the listener is
                // unregistered and the flag cleared. If the listener already answered, nothing
                // happens.
                case MESSAGE_LOCATION_CHECKED:
                    WfcLog.i("MESSAGE_LOCATION_CHECKED");

                    if (sIsRequestedLocation) {
                        sIsRequestedLocation = false;
                        removeInterMessage(MESSAGE_LOCATION_CHECKED);

                        if (mLocationManager != null) {
                            try {
                                if (mLocationListener != null) {
                                    mLocationManager.removeUpdates(mLocationListener);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    break;
                // Background access-point check. A new country code is stored and the
                // international warning is re-enabled. A non-US fix saves the access point only
                // when the feature is on, then shows the international warning. A US, PR or VI
                // fix, or no address at all, saves the access point even when the feature is off.
                // An access point already in the table is not saved again.
                case MESSAGE_ROVE_IN_START:
                    Address mCuraddress = getLocationfield();
                    if (mCuraddress != null) {
                        if (DEBUG_LOG) {
                            WfcLog.d("mCuraddress : " + mCuraddress);
                        }
                        String Country = mCuraddress.getCountryCode();
                        SharedPreferences countyPref;

                        countyPref = mContext.getSharedPreferences(WIFI_CALLING_PREV_COUNTRY, 0);
                        prevCountry = countyPref.getString(WIFI_CALLING_PREV_COUNTRY_VALUE, "");

                        if ((Country != null) && (!Country.equals(prevCountry))) {
                            WfcLog.d("Reset Warning Country: " + Country + "prev: " + prevCountry);
                            countyPref.edit().putString(WIFI_CALLING_PREV_COUNTRY_VALUE, Country)
                            .commit();

                            // Writing 1 makes the preference observer store false, so the warning
                            // can show again for the new country.
                            Settings.System.putInt(mResolver,
                                    "def_vowifi_international_warning_onoff", 1);
                        }

                        if ((Country != null) && (!Country.equals("US")) && (!Country.equals("PR"))
                                && (!Country.equals("VI"))) {
                            WfcLog.d("Non-US Address");
                            WifiInfo wifiinfo = isDBcheckAP(false);

                            if (wifiinfo != null) {
                                AddWiFiCallingDB(wifiinfo, true);

                                InternationalNoticeModal(mContext);
                            }
                        } else {
                            WfcLog.d("US Address");
                            WifiInfo wifiinfo = isDBcheckAP(true);

                            if (wifiinfo != null) {
                                AddWiFiCallingDB(wifiinfo, true);
                            }
                        }
                    } else {
                        WfcLog.d("Empty Address");
                        WifiInfo wifiinfo = isDBcheckAP(true);
                        if (wifiinfo != null) {
                            AddWiFiCallingDB(wifiinfo, true);
                        }
                    }
                    break;
                // After the first Wi-Fi registration, geocodes the current location and shows a
                // toast when it is outside US, PR and VI.
                case MESSAGE_INTERNATIONAL_CHECK:
                    WfcLog.d("REGITERED OK - check the CountryCode");
                    if (isInternational()) {
                        Toast.makeText(mContext, R.string.networkconnected, Toast.LENGTH_SHORT)
                        .show();
                    }
                    break;
                // With the feature on and Wi-Fi connected, marks the connected access point's row
                // as disabled if it was enabled.
                case MESSAGE_BLACKLISTED_COUNTRY_AP_DISABLE:
                    WfcLog.d("MESSAGE_BLACKLISTED_COUNTRY_AP_DISABLE");
                    int result = Settings.Global.getInt(
                            mResolver,
                            "wfc_ims_enabled", 0);

                    if (result == WFC_ENABLED) {
                        if (isWifiConnected()) {
                            WifiInfo wifiinfo = mWifiManager.getConnectionInfo();
                            Set_isApEnable_false_atWiFiCallingDB(wifiinfo.getSSID());
                        }
                    }
                    break;
                // If the enabling notice is still up, it is replaced. When Wi-Fi is on and
                // connected, the connection error notice takes its place and its flag is set
                // afterwards.
                case MESSAGE_ENABLING_REMOVE:
                    WfcLog.d("MESSAGE_ENABLING_REMOVE");
                    if (sShowEnablingNotifcaion) {
                        // clear the enablling service dialog
                        removeVoWifiNotification(mContext);

                        if (getWiFiStatus() == 1) {
                            if (isWifiConnected()) {
                                notifyVoWifiNotification(mContext, VOWIFI_NOTI_ERROR_NETWORK_CONNECTION);
                                sShowConnectionFailNotifcaion = true;
                            }
                        }
                    }
                    break;

                // Clears the notice only if the authentication "trying" notice is still flagged.
                // Anything that replaced it in the meantime has already cleared that flag.
                case MESSAGE_AUTH_TRYING_REMOVE:
                    WfcLog.d("MESSAGE_AUTH_TRYING_REMOVE");
                    if (sShowAuthErrorTryingNoti) { // clear the authentication trying notification
                        removeVoWifiNotification(mContext);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the telephony roaming flag, or false when no TelephonyManager is available.
     */
    public boolean isNetworkRoaming() {
        TelephonyManager mPhone = TelephonyManager.getDefault();

        if (mPhone == null) {
            if (DEBUG_LOG)
                WfcLog.d("TelephonyManager is null");
            return false;
        }

        if (DEBUG_LOG) {
            WfcLog.d("Roaming State = " + mPhone.isNetworkRoaming());
        }
        return mPhone.isNetworkRoaming();
    }

    /**
     * At boot, starts the 20-day clock when the stored value is exactly "0" and the feature
     * (Calling PLUS or Wi-Fi calling, by variant) is off. An unset setting is not "0", so nothing
     * is written. getLastCheckedTimeforSetupWFC then reads it as 0, which means no reminder.
     */
    private void initLastCheckedTimeforSetupWFC() {
        int result = 0;
        long currTime;

        if (isSupportType() == TYPE_CALLINGPLUS) {
            result = Settings.System.getInt(mResolver,
                    "def_calling_plus_enabled", 0);
        } else {
            result = Settings.Global.getInt(mResolver, "wfc_ims_enabled", 0);
        }

        if ("0".equals(Settings.System.getString(mResolver,
                "def_vowifi_last_check_time_setup_wfc"))
                && (result == 0)) {
            currTime = System.currentTimeMillis();

            Settings.System.putString(mResolver,
                    "def_vowifi_last_check_time_setup_wfc",
                    Long.toString(currTime));
        }
    }

    /**
     * false stores the current wall-clock time, starting a 20-day countdown. true stores "0",
     * which checkNotEnabledWFC treats as "no reminder due".
     */
    private void setLastCheckedTimeforSetupWFC(boolean state) {
        long currTime;
        if (state == false) {
            currTime = System.currentTimeMillis();

            Settings.System.putString(mResolver,
                    "def_vowifi_last_check_time_setup_wfc",
                    Long.toString(currTime));
        } else {
            Settings.System.putString(mResolver,
                    "def_vowifi_last_check_time_setup_wfc", "0");
        }
    }

    /**
     * Parses the stored time. A missing or non-numeric value falls back to 0.
     */
    private long getLastCheckedTimeforSetupWFC() {
        long result;
        String savedTiem;

        savedTiem = Settings.System.getString(mResolver,
                "def_vowifi_last_check_time_setup_wfc");

        try {
            result = Long.parseLong(savedTiem);
        } catch (Exception e) {
            e.printStackTrace();
            result = 0;
        }
        return result;
    }

    /**
     * With Wi-Fi connected and a non-zero stored time, works out when the 20-day reminder is due.
     * Already due, or due within 120000 ms, shows the dialog now. Otherwise it arms an alarm for
     * the remaining time. A zero time or no Wi-Fi connection cancels the alarm. Example: stored S
     * and now S + 10 days give 864000000 ms left, so an alarm is set for that delay.
     */
    private void checkNotEnabledWFC() {
        NetworkInfo mWifiInfo;

        mWifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        WfcLog.d("checkNotEnabledWFC(getState()) : " + mWifiInfo.getState());

        if (isWifiConnected() && (NetworkInfo.State.CONNECTED == mWifiInfo.getState())) {
            long currTime = System.currentTimeMillis();
            long savedTime = getLastCheckedTimeforSetupWFC();
            long diffTime;

            WfcLog.d("savedTime = " + savedTime + "currTime = " + currTime);

            if (savedTime != 0) {
                if ((savedTime + m20_DAY_TIME) <= currTime) { // over 20 days
                    SetupNoticeDialog(mContext, DIALOG_NOT_ENABLED_FOR_20DAYS);
                } else {
                    diffTime = (savedTime + m20_DAY_TIME) - currTime;
                    WfcLog.d("diffTime = " + diffTime);

                    if (diffTime <= WFC_ALARM_DISMISS_TIME) {
                        SetupNoticeDialog(mContext, DIALOG_NOT_ENABLED_FOR_20DAYS);
                    } else
                        setSetupWFCAlarm(diffTime);
                }
            } else {
                cancelSetupWFCAlarm();
            }
        } else
            cancelSetupWFCAlarm();
    }

    /**
     * Decides at boot or alarm time whether to prompt. It always cancels any pending alarm first.
     * An enabled feature or the "don't show" setting clears the clock and stops. Roaming with
     * setup complete clears the clock and shows the roaming dialog. Everything else goes through
     * the 20-day check.
     */
    private void checkSetupWiFiCalling() {
        int result = 0;
        boolean mRoamingState;
        boolean isSetupWizardCompleted;

        if (isSupportType() == TYPE_CALLINGPLUS) {
            result = Settings.System.getInt(mResolver,
                    "def_calling_plus_enabled", 0);
        } else {
            result = Settings.Global.getInt(mResolver, "wfc_ims_enabled", 0);
        }

        mRoamingState = isNetworkRoaming();

        // The roaming dialog appears only once the device is provisioned (DEVICE_PROVISIONED 1).
        // Before that the 20-day path is used instead.
        isSetupWizardCompleted = Settings.Global.getInt(mResolver,
                Settings.Global.DEVICE_PROVISIONED, 0) == 1 ? true : false;

        WfcLog.d("isNetworkRoaming = " + mRoamingState + ", isSetupWizardCompleted = "
                + isSetupWizardCompleted);

        cancelSetupWFCAlarm();

        if (result == 1) {
            // update last check time = set 0
            WfcLog.d("WFC_IMS_ENABLED is true");
            setLastCheckedTimeforSetupWFC(true);
            return;
        }

        if (Settings.System.getInt(mResolver,
                "def_vowifi_show_setup_wfc_dialog", 0) == 1) {
            // update last check time = set 0
            WfcLog.d("SHOW_SETUP_WIFICALLING_DIALOG is true");
            setLastCheckedTimeforSetupWFC(true);
            return;
        }

        if (mRoamingState && isSetupWizardCompleted) {
            // not check 20 days criteria
            setLastCheckedTimeforSetupWFC(true);
            SetupNoticeDialog(mContext, DIALOG_NOT_ENABLED_IN_ROAMING);
        } else {
            checkNotEnabledWFC();
        }
    }

    /**
     * Updates the reminder clock after the feature changes state or roaming flips, cancelling any
     * alarm first. When roaming the clock is cleared, and a disabled feature gets a 1-hour alarm.
     * When not roaming, enabled clears the clock and disabled starts a fresh 20-day countdown.
     */
    private void setSetupWiFiCalling(boolean state) {
        boolean mRoamingState;

        mRoamingState = isNetworkRoaming();
        WfcLog.d("isNetworkRoaming = " + mRoamingState + "state = " + state);

        cancelSetupWFCAlarm();

        if (mRoamingState) {
            setLastCheckedTimeforSetupWFC(true);
            if (!state) {
                setSetupWFCAlarm(0); // retry in 1 hour
            }
        } else {
            setLastCheckedTimeforSetupWFC(state);
        }
    }

    /**
     * The alarm manager is fetched lazily per instance. The PendingIntent is static so a later
     * receiver instance can cancel the alarm armed by an earlier one.
     */
    private AlarmManager mAlarmManager = null;
    private static PendingIntent mAlarmPendingIntent = null;

    /**
     * Arms an exact wakeup alarm on elapsed realtime that broadcasts SETUP_WFC_TIMER back to
     * onReceive. A duration of 0 means 3600000 ms. The PendingIntent's action and request code are
     * fixed, so arming again replaces the previous alarm.
     */
    private void setSetupWFCAlarm(long duration) { //duration=0: 1hour, otherwise the given delay
        WfcLog.d("setSetupWFCAlarm : " + duration);

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }

        Intent intent = new Intent(SETUP_WFC_TIMER);
        mAlarmPendingIntent = PendingIntent
                .getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (duration == 0) {
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    (SystemClock.elapsedRealtime() + 1000 * 60 * 60), mAlarmPendingIntent); // 1 hour
        } else {
            mAlarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    (SystemClock.elapsedRealtime() + duration), mAlarmPendingIntent);
        }
    }

    /**
     * Cancels the alarm recorded in the static PendingIntent and forgets it. It does nothing when
     * none is recorded.
     */
    private void cancelSetupWFCAlarm() {
        WfcLog.d("cancelSetupWFCAlarm");

        if (mAlarmManager == null) {
            mAlarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        }

        if (mAlarmPendingIntent != null) {
            mAlarmManager.cancel(mAlarmPendingIntent);
            mAlarmPendingIntent = null;
        }
    }

    /**
     * Turns Wi-Fi on only when Wi-Fi calling is enabled and Wi-Fi is disabled or disabling.
     * ENABLING, ENABLED and UNKNOWN states are left alone.
     */
    private void turnonWiFi() {
        int result;
        int mWifiState;

        result = Settings.Global.getInt(mResolver, "wfc_ims_enabled", 0);
        mWifiState = mWifiManager.getWifiState();
        if ((result == WFC_ENABLED) && ((mWifiState == WifiManager.WIFI_STATE_DISABLED)
                || (mWifiState == WifiManager.WIFI_STATE_DISABLING))) {
            mWifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Reads the system property on every call, so a changed value takes effect on the next
     * broadcast without a restart.
     */
    private int isSupportType() {
        String strType = SystemProperties.get(PROP_SUPPORT_TYPE, "none");
        if ("1".equals(strType)) return TYPE_CALLINGPLUS;
        else if ("2".equals(strType)) return TYPE_VOLTE;
        return TYPE_WIFI_CALLING;
    }

    /**
     * Queues the message for immediate handling on the background thread.
     */
    private void sendInterMessage(int msg) {
        sendInterMessageDelayed(msg, 0);
    }

    /**
     * Drops any pending message with the same code before queueing, so at most one of each is
     * waiting. A timer of 0 sends at once, and any other value delays by that many milliseconds.
     * Nothing is sent while the handler is null.
     */
    private void sendInterMessageDelayed(int msg, int timer) {
        if (sCheckInternetHandler != null) {
            if (sCheckInternetHandler.hasMessages(msg)) {
                sCheckInternetHandler.removeMessages(msg);
            }
            if (timer == 0) {
                sCheckInternetHandler.sendEmptyMessage(msg);
            } else {
                sCheckInternetHandler.sendEmptyMessageDelayed(msg, timer);
            }
        }
    }

    /**
     * Removes a pending message of this code, if any. It does nothing while the handler is null.
     */
    private void removeInterMessage(int msg) {
        if (sCheckInternetHandler != null) {
            if (sCheckInternetHandler.hasMessages(msg)) {
                sCheckInternetHandler.removeMessages(msg);
            }
        }
    }

}
