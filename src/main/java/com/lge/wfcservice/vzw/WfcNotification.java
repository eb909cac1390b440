/*
 * Posts, cancels and re-posts one opt-in notification under the fixed id 101; tapping it opens the
 * Confirmation activity with settings and notification extras. Each add creates or updates a
 * low-importance channel, builds the notification and posts it. The mOptInNotificationVisible flag
 * records whether this object last posted or cancelled it. showOptInNotification checks that flag
 * against the status bar's active notifications, so a notification that is missing from the status
 * bar is posted again.
 */
package com.lge.wfcservice.vzw;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lge.wfcservice.R;

public class WfcNotification {
    private static final String TAG = "WFC_WfcNotification";
    /**
     * Fixed id shared by notify and cancel, so each add replaces the earlier post and each remove
     * targets that same post.
     */
    private static final int NOTIFICATION_ID_OPT_IN = 101;

    private Context mContext = null;
    /**
     * True after addOptInNotification posts and false after removeOptInNotification cancels; a
     * user swipe does not change it, which is why showOptInNotification also scans the active
     * notifications.
     */
    private boolean mOptInNotificationVisible = false;

    public WfcNotification(Context context) {
        mContext = context;
    }

    public void showOptInNotification() {
        // A notification the user swiped away is no longer active, so it is posted again.
        boolean posted = false;
        for (StatusBarNotification sbn : ((NotificationManager) mContext.getSystemService(
                Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
            // The |= keeps posted true once any active entry matches; getActiveNotifications lists
            // only this app's own notifications, so matching the id is enough.
            posted |= sbn.getId() == NOTIFICATION_ID_OPT_IN;
        }
        // Posts unless both agree: flag true but not active (swiped away) posts again, and flag
        // false but still active also posts, replacing the entry under the same id.
        if (mOptInNotificationVisible && posted) {
            Log.i (TAG, "showOptInNotification :: already shown");
            return;
        }
        addOptInNotification ();
    }

    public void dismissOptInNotification() {
        removeOptInNotification();
    }

    /**
     * Cancel then add rebuilds the notification, so its title, text and channel strings are read
     * again from resources.
     */
    public void refreshOptInNotification() {
        removeOptInNotification();
        addOptInNotification ();
    }

    private void removeOptInNotification(){
        NotificationManager notificationManager =
                (android.app.NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // An exception from cancel is only logged, and the visible flag then keeps its old value.
        try {
            Log.i(TAG, "removeOptInNotification()");
            notificationManager.cancel(NOTIFICATION_ID_OPT_IN);
            mOptInNotificationVisible = false;
        } catch (Exception e) {
            Log.d(TAG, "exception : " + e);
        }
    }

    private void addOptInNotification(){
        Log.i(TAG, "addOptInNotification()");

        NotificationManager notificationManager =
                (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent in = new Intent();
        in.setAction("com.lge.wfcsettings.vzw.Confirmation");
        in.putExtra("settings", true);
        in.putExtra("notification", true);
        in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across posts and
        // overwrites its extras.
        PendingIntent mPendingIntent = PendingIntent.getActivity(mContext, 0, in,
                PendingIntent.FLAG_UPDATE_CURRENT );

        NotificationCompat.Builder notiBuilder = new NotificationCompat.Builder(mContext);
        // Framework string resource used as both channel id and notification title
        String channelId = mContext.getString(17039962);
        NotificationChannel mChannel =
                new NotificationChannel(channelId, channelId, NotificationManager.IMPORTANCE_LOW);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        mChannel.setDescription("Channel description");
        // Creating a channel whose id already exists only updates it, so this can run on every
        // add.
        notificationManager.createNotificationChannel(mChannel);

        // Not auto-cancelled, so a tap opens the activity and leaves the notification in place;
        // not ongoing, so the user can still swipe it away.
        notiBuilder.setAutoCancel(false)
                   .setOngoing(false) // true : Can't Remove => Can't do Tap-to-dismiss
                   .setShowWhen(false)
                   .setContentTitle(mContext.getString(17039962))
                   .setSmallIcon(17302740)
                   .setContentIntent(mPendingIntent)
                   .setChannelId(channelId);

        // The same opt-in string supplies the expanded text, the ticker and the collapsed text.
        notiBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(
                    mContext.getString(R.string.noti_tap_to_opt_in_vzw))).
            setTicker(mContext.getString(R.string.noti_tap_to_opt_in_vzw)).
            setContentText(mContext.getString(R.string.noti_tap_to_opt_in_vzw));

        Notification notification = notiBuilder.build();

        notificationManager.notify(NOTIFICATION_ID_OPT_IN, notification);
        // Set only after notify returns; an exception from build or notify leaves the flag
        // unchanged and propagates to the caller.
        mOptInNotificationVisible = true;
    }
}
