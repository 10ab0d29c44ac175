package com.obvefen.api.message;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.base.BaseManager;

/**
 * The interface for callbacks from the MessagesManager object.
 */
public interface MessagesListener extends BaseManager.DeveloperListener {
    /**
     * When something fails.  Look at the error value to potentially handle the issue.
     *
     * @param obveFenError
     *              the error
     */
    public void onFailure(ObveFenError obveFenError);

    /**
     * User has a notification
     *
     * @param notificationMessage
     *              The notification message to process
     */
    public void onNotificationMessage(NotificationMessage notificationMessage);

}
