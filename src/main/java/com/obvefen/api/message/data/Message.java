package com.obvefen.api.message.data;

import java.util.List;

/**
 * Read-only view of a message of the platform: its ids, template text and images, its action and
 * the user's progress in its campaign.
 */
public interface Message {

    /**
     * What happens when the user taps the message.
     */
    enum MessageActionType {
        FULL_SCREEN,
        DEEP_LINK,
        EXTERNAL_LINK,
        UNKNOWN
    }

    /**
     * @deprecated use {@link #getMessageID()}
     */
    @Deprecated
    String getID();

    String getMessageID();

    String getCampaignID();

    String getType();

    String getName();

    String getAction();

    String getAction1();

    String getHeader();

    String getSubHeader();

    String getDescription();

    String getIconURL();

    String getImageURL();

    String getVideoURL();

    int getPoints();

    MessageActionType getActionType();

    String getActionURL();

    String getStartTime();

    String getEndTime();

    List<String> getTrackingURLs();

    Progress getProgress();
}
