package com.obvefen.api.message.notification.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.obvefen.api.ObveFen;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.message.data.CoreNotificationMessage;

/**
 * Turns each incoming push message into a system notification. Every message is posted under the
 * one NOTIFICATION_ID, so a newer message replaces any that is still showing.
 */
public class GCMListenerService extends GcmListenerService {

    // define
    public static final int NOTIFICATION_ID = 1;
    /**
     * Kept within the 23 characters that Log.isLoggable accepts as a tag on older Android
     * releases.
     */
    public static final String TAG = "ObveFen.GCMService";

    // members
    protected PendingIntent pendingIntent;

    /**
     * Messages are dropped with only a debug log while push is disabled. A message whose bundle is
     * empty produces no notification at all.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // look to see if push notification is enabled
        if (!ObveFen.getInstance().getMessageManager().isPushNotificationEnabled(getApplicationContext())) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Push notification is disabled by the user! Ignored message.");
            }
            return;
        }

        // check for data
        if (!data.isEmpty()) {
            // generate the notification
            generatePendingIntent(new CoreNotificationMessage(data));
        }
    }

    /**
     * generate the pending intent.
     * @param notificationMessage the message.
     */
    public void generatePendingIntent(NotificationMessage notificationMessage) {
        // create bundle
        Bundle extras = new Bundle();
        // append data
        extras.putString(NotificationMessage.OBVEFEN_MESSAGE_DATA_KEY, notificationMessage.getJsonString());

        // check whether the extras should be delivered to the launch activity
        if (!ObveFen.getInstance().getMessageManager().isUseBundleExtrasEnabled(getApplicationContext())) {
            // send broadcast receiver
            Intent intent = new Intent(this, NotificationReceiver.class);
            intent.putExtras(extras);
            // The request code comes from the current time, so each message gets its own
            // PendingIntent. A shared code with FLAG_UPDATE_CURRENT would overwrite the extras of
            // the one still showing.
            pendingIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            // send activity special extras bundle back to the app
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            intent.putExtras(extras);
            pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // send the notification
        sendNotification(notificationMessage);
    }

    /**
     * send the notification.
     * @param notificationMessage the message.
     */
    public void sendNotification(NotificationMessage notificationMessage) {
        // Stays 0 if the package lookup below fails, and 0 is then used as both the small and
        // large icon resource. The content intent is the pendingIntent field, so
        // generatePendingIntent must run before this method or a stale or null intent is attached.
        int pkgAppIconResource = 0;

        // obtain the notification manager
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        // package manager
        PackageManager pm = this.getPackageManager();

        // grab the app icon to use in the notification
        try {
            pkgAppIconResource = pm.getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).icon;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, String.format( "Cannot find package app icon! %s", e.getMessage()));
        }

        // draw the icon
        Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), pkgAppIconResource);

        // build the notification and send it out
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this)
                .setSmallIcon(pkgAppIconResource)
                .setLargeIcon(largeIcon)
                .setAutoCancel(true)
                .setContentTitle(notificationMessage.getTitle())
                .setContentText(notificationMessage.getBody())
                .setContentIntent(pendingIntent)
                .build());
    }
}
