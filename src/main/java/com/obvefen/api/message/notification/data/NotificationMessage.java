package com.obvefen.api.message.notification.data;

import com.obvefen.api.message.data.Message;

/**
 * Read-only view of one push notification's content. Its title and body fill the notification
 * shown to the user, and its JSON string is passed on when the user taps it.
 */
public interface NotificationMessage {

    /**
     * Extras key under which the cached JSON string travels in the tap intent. The code that reads
     * it back must use this exact key.
     */
    String OBVEFEN_MESSAGE_DATA_KEY = "com.obvefen.messagedata";

    /**
     * Returns the notification message action.
     */
    String getAction();

    /**
     * Returns the notification message action type.
     */
    Message.MessageActionType getActionType();

    /**
     * Returns the notification message action url.
     */
    String getActionURL();

    /**
     * Returns the notification message body.
     */
    String getBody();

    /**
     * Returns the icon image url.
     */
    String getIconURL();

    /**
     * Returns the notification message image url.
     */
    String getImageURL();

    /**
     * Returns the notification message cached json string.
     */
    String getJsonString();

    /**
     * Returns the notification message secondary action.
     */
    String getSecondaryAction();

    /**
     * Returns the notification message subtitle.
     **/
    String getSubTitle();

    /**
     * Returns the notification message title.
     */
    String getTitle();
}
