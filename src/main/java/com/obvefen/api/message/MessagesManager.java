package com.obvefen.api.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.feed.ui.ActivityFeedActivity;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.message.GCMHelper;
import com.obvefen.core.message.MessagesController;

import java.util.Map;

/**
 * Every controller call is guarded: with no controller it logs and returns false, null or nothing.
 * Callbacks are posted to the handler before they reach the listener.
 */
public class MessagesManager extends BaseManager implements MessagesController.FromMessagesController {
    private static final String TAG = "ObveFen.Messages";

    private final MessagesController _messagesController;

    /**
     * A null session throws, so the controller is created only for a real session.
     */
    public MessagesManager(Session session) {
        if (null == session) {
            _messagesController = null;

            throw new IllegalStateException("Can't call constructor.  Get from ObveFen");
        }

        _messagesController = new MessagesController(this);
    }

    /**
     * This goes straight to a static helper, with no controller check, so it works the same for
     * every instance.
     */
    public void setGCMSenderID(String gcmSenderID) {
        GCMHelper.setSenderId(gcmSenderID);
    }

    /**
     * A null or empty ID is only logged. Nothing is returned, so the caller cannot tell that it
     * was rejected.
     */
    public void setPushNotificationRegistrationID(String registrationID) {
        if (registrationID == null || registrationID.isEmpty()) {
            Log.e(TAG, "Failed! Please make sure to use a valid registration ID.");
        } else {
            GCMHelper.sendFCMRegistrationIDToServer(registrationID);
        }
    }


    /**
     * Set whether push notifications are enabled.
     *
     * @param enabled  {@code true} if you want push to be used
     */
    public void setPushNotificationEnabled(Boolean enabled) {
        // A null context is passed on; the controller has to cope with it.
        setPushNotificationEnabled( enabled, null);
    }
    /**
     * Set whether push notifications are enabled.
     *
     * @param enabled  {@code true} if you want push to be used
     * @param context the context of the app, may be {@code null}
     */
    public void setPushNotificationEnabled(Boolean enabled, Context context) {
        if (_messagesController == null) {
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
            _messagesController.setPushNotificationEnabled(enabled, context);
        }
    }

    /**
     * Check the push notification state.
     *
     * @returns {@code true} if push is enabled
     */
    public boolean isPushNotificationEnabled() {
        // A null context is passed on, as for the setter.
        return isPushNotificationEnabled(null);
    }
    /**
     * Check the push notification state.
     *
     * @param context the context of the app, may be {@code null}
     * @returns {@code true} if push is enabled
     */
    public boolean isPushNotificationEnabled(Context context) {
        boolean result = false;

        if (_messagesController == null) {
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
           result = _messagesController.isPushNotificationEnabled(context);
        }

        return result;
    }

    /**
     * True means the bundle was handed to the controller with the caller's flags, not that a
     * notification ran.
     */
    public boolean executePendingNotificationFromPush(Bundle bundleFromIntent, int flags) {
        boolean result;

        if (_messagesController == null) {
            result = false;
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
            _messagesController.executePendingMessageFromPush(bundleFromIntent, flags);
            result = true;
        }

        return result;
    }

    public boolean executePendingNotificationFromPush(NotificationMessage  notificationMessage) {
        boolean result;

        if (_messagesController == null) {
            result = false;
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
            // This path always passes -1 as flags, unlike the bundle overload.
            _messagesController.executePendingMessage(notificationMessage, -1);
            result = true;
        }

        return result;
    }

    /**
     * The activity must not be null, since it builds the intent and starts the feed.
     */
    public void startActivityFeedActivity(Activity activity) {
        Intent intent = new Intent(activity, ActivityFeedActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Returns null when there is no controller, or whatever the controller gives for the bundle.
     */
    public NotificationMessage getPendingNotification(Bundle bundleFromIntent) {
        NotificationMessage result = null;

        if (_messagesController == null) {
            result = null;
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
            result = _messagesController.getPendingNotificationMessage(bundleFromIntent);
        }

        return result;
    }

    public NotificationMessage getPendingNotification(Map<String,String> pushData) {
        NotificationMessage result = null;

        if (_messagesController == null) {
            result = null;
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
            result = _messagesController.getPendingNotificationMessage(pushData);
        }

        return result;
    }

    /**
     * Set whether bundle extras are enabled.
     *
     * @param enabled  {@code true} if you want bundle extras to be used
     */
    public void setUseBundleExtrasEnabled(boolean enabled) {
        // A null context is passed on.
        setUseBundleExtrasEnabled( enabled, null);
    }
    /**
     * Set whether bundle extras are enabled.
     *
     * @param enabled  {@code true} if you want bundle extras to be used
     * @param context the context of the app, may be {@code null}
     */
    public void setUseBundleExtrasEnabled(boolean enabled, Context context) {
        if (_messagesController == null) {
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
            _messagesController.setUseBundleExtrasEnabled(enabled, context);
        }
    }

    /**
     * Check the bundle extras state.
     *
     * @returns {@code true} if bundle extras are enabled
     */
    public boolean isUseBundleExtrasEnabled() {
        return isUseBundleExtrasEnabled(null);
    }
    /**
     * Check the bundle extras state.
     *
     * @param context the context of the app, may be {@code null}
     * @returns {@code true} if bundle extras are enabled
     */
    public boolean isUseBundleExtrasEnabled(Context context) {
        boolean result = false;

        if (_messagesController == null) {
            Log.e(TAG, "Failed! Please make sure to get messages manager from ObveFen class.");
        } else {
            result = _messagesController.isUseBundleExtrasEnabled(context);
        }

        return result;
    }

    @Override
    public void onNotificationMessage(final NotificationMessage notificationMessage) {
        // The user ID is recorded before the post; the failure path does not record it.
        updateUserID();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    MessagesListener listener = (MessagesListener) _developerListener.get();

                    // get() is read a second time, so this check covers a reference that has
                    // emptied between the two reads.
                    if (listener != null) {
                        listener.onNotificationMessage(notificationMessage);
                    }
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    // Same double read of the listener as in onNotificationMessage.
                    MessagesListener listener = (MessagesListener) _developerListener.get();

                    if (listener != null) {
                        listener.onFailure(error);
                    }
                }
            }
        });
    }
}
