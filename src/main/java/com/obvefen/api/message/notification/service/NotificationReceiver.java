package com.obvefen.api.message.notification.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvefen.api.ObveFen;

/**
 * Target of a tapped push notification (see GCMListenerService): hands the message in its extras
 * to the messages manager, which runs its action.
 */
public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ObveFen.getInstance().getMessageManager().executePendingNotificationFromPush(intent.getExtras(), -1);
    }
}
