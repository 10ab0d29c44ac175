/*
 * Handles push messages by turning their payloads into NotificationMessage objects and carrying
 * out the action. A payload is either a Bundle with a JSON extra or a map of strings. Full-screen
 * messages open the portal, and http links open through the session's current activity. The
 * listener from ApiController is then called with the message, or with null if the message was
 * handled here. Push enablement is delegated to Session, while a separate bundle-extras switch is
 * kept in its own shared-preferences file.
 */
package com.obvefen.core.message;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.api.ObveFen;
import com.obvefen.api.message.data.Message;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.Session;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.message.data.CoreNotificationMessage;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.Locale;
import java.util.Map;

/**
 * API for accessing and managing messages.
 * <b>This class is for internal use only.</b>
 */
public class MessagesController extends ApiController {

    private static final String TAG = "ObveFen.MessageCtrlr";

    /**
     * @see com.obvefen.core.base.ApiController.ControllerListener
     */
    public interface FromMessagesController extends ApiController.ControllerListener {

        /**
         * Receives the message when it was not carried out by the controller, and null when it
         * was.
         */
        void onNotificationMessage(NotificationMessage message);
    }


    public MessagesController(final ApiController.ControllerListener listener) {
        super(listener);
    }

    public void setPushNotificationEnabled(boolean enabled, Context context) {
        Session.getSession().setPushNotificationEnabled(enabled, context);
    }

    public boolean isPushNotificationEnabled(Context context) {
        return Session.getSession().isPushNotificationEnabled(context);
    }

    /**
     * Parses and runs in one step; a Bundle without message data reaches executePendingMessage as
     * null and is only logged.
     */
    public void executePendingMessageFromPush(Bundle extras, int flags) {
        final NotificationMessage message = getPendingNotificationMessage(extras);

        executePendingMessage(message, flags);
    }

    /**
     * Parses the JSON in the "com.obvefen.messagedata" extra. The extra is removed only when a
     * message was made, so a Bundle yields that message once. Returns null if the extra is absent
     * or no message results.
     */
    public NotificationMessage getPendingNotificationMessage(Bundle extras) {
        NotificationMessage result = null;
        if (extras != null) {
            String messagedata = extras.getString(NotificationMessage.OBVEFEN_MESSAGE_DATA_KEY);
            if (messagedata != null) {
                Gson gson = new Gson();
                // Parsing into a plain Map with Gson turns nested objects into maps and every JSON
                // number into a Double before CoreNotificationMessage reads them.
                Map data = gson.fromJson(messagedata, Map.class);
                result = CoreNotificationMessage.make(data);
                if (result != null) {
                    extras.remove(NotificationMessage.OBVEFEN_MESSAGE_DATA_KEY);
                }
            }
        }
        return result;
    }

    /**
     * Copies each entry into a new Bundle for the Bundle constructor of CoreNotificationMessage;
     * no JSON key is looked for and the source map is left unchanged. A null map is logged and
     * gives null.
     */
    public NotificationMessage getPendingNotificationMessage(Map<String, String> messageData) {
        NotificationMessage result = null;
        if (messageData != null) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> e : messageData.entrySet())
                bundle.putString(e.getKey(), e.getValue());
            result = new CoreNotificationMessage(bundle);
        } else {
            Log.e(TAG, "Message is null! RemoteMessage data is null!");
        }
        return result;
    }

    public void executePendingMessage(final NotificationMessage pendingFromPushMessage, int flags) {
        FromMessagesController listener = null;

        // The listener is read once at the start; if it was never set or is gone, no callback is
        // made. The cast means a listener that is not a FromMessagesController throws
        // ClassCastException.
        if (_managerListener != null && _managerListener.get() != null) {
            listener = (FromMessagesController) _managerListener.get();
        }

        NotificationMessage executedMessage = pendingFromPushMessage;

        if (executedMessage == null) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Message is null! Can't execute message.");
            }
        } else {
            final Message.MessageActionType actionType = pendingFromPushMessage.getActionType();
            final String actionUrl = pendingFromPushMessage.getActionURL();

            // Both the action type and the URL are needed; if either is null the message is only
            // logged and the listener is not called.
            if (actionType != null && actionUrl != null) {
                boolean messageExecutedHere = false;
                // DEEP_LINK and any other type match no case, so nothing runs here and the
                // listener receives the message itself.
                switch (actionType) {
                    case FULL_SCREEN:
                        ObveFen.getInstance().presentActivity(ObveFen.ActivityType.PORTAL,
                                actionUrl, flags);
                        messageExecutedHere = true;
                        break;
                    case EXTERNAL_LINK:
                        // Only URLs starting with "http" are opened here; any other external link
                        // is passed on to the listener.
                        if (actionUrl.startsWith("http") || actionUrl.startsWith("https")) {
                            final Intent externalLinkIntent;
                            final Uri actionUri = Uri.parse(actionUrl);
                            externalLinkIntent = new Intent(Intent.ACTION_VIEW, actionUri);

                            // The current activity may be null.
                            Session session = Session.getSession();
                            // With no current activity the link is not opened, and the listener
                            // gets the message instead.
                            if (session.getCurrentActivity() != null) {
                                session.getCurrentActivity().startActivity(externalLinkIntent);
                                messageExecutedHere = true;
                            }
                        }
                        break;
                }

                if (messageExecutedHere) {
                    // A message handled here is not passed on to the listener.
                    executedMessage = null;
                }

                // A listener must accept null, since it gets null whenever the controller handled
                // the message.
                if (listener != null) {
                    listener.onNotificationMessage(executedMessage);
                }
            } else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, String.format(Locale.US, "Message action type or url is null!" +
                            " Type: %s, URL: %s. Can't execute message.", actionType, actionUrl));
                }
            }
        }
    }

    /**
     * A null context falls back to the session's application context; if that is also null, the
     * switch is not saved.
     */
    public void setUseBundleExtrasEnabled(boolean enable, Context context) {
        if (context == null) {
            context = Session.getSession().getApplicationContext();
        }

        if (context == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Missing context! Unable to persist push notification bundle switch.");
            }
        } else {
            // The file name and key must match those read in isUseBundleExtrasEnabled, or the
            // switch will not be read back.
            String prefsName = "com.obvefen.push.notification";
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                String switchID = "com.obvefen.push.notification.bundle.enabled";
                editor.putBoolean(switchID, enable);
                editor.apply();
            }
        }
    }

    /**
     * Gives false when no context is found, when nothing is stored, or when the stored value is
     * not a boolean (the ClassCastException below).
     */
    public boolean isUseBundleExtrasEnabled(Context context) {
        boolean enabled = false;

        if (context == null) {
            context = Session.getSession().getApplicationContext();
        }

        if (context == null) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Missing context! Unable to get push notification bundle switch.");
            }
        } else {
            String prefsName = "com.obvefen.push.notification";
            SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
            try {
                String switchID = "com.obvefen.push.notification.bundle.enabled";
                enabled = prefs.getBoolean(switchID, false);
            } catch (ClassCastException e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, String.format("Exception get push notification bundle status: " + e));
                }
            }
        }
        return enabled;
    }


    /**
     * @see RequestProcessor.RequestTarget
     */
    public enum MESSAGES_KINDS implements RequestProcessor.RequestTarget {
        /**
         * No constants are declared; the enum only gives this controller a
         * RequestProcessor.RequestTarget type.
         */
        ;

    }


}
