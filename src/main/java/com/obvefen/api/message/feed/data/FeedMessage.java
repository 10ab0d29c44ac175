package com.obvefen.api.message.feed.data;

import com.obvefen.api.message.data.Message;

import org.json.JSONObject;

/**
 * A message of the user's activity feed. The notify methods log what the user did with it.
 */
public interface FeedMessage extends Message {

    String getIcon();

    String getImage();

    /**
     * The ids sent with each logged action of this message.
     */
    JSONObject getPayloads();

    void notifyTapped();

    void notifySeen();

    void notifyPresented();
}
