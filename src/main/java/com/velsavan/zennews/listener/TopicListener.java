package com.velsavan.zennews.listener;

import com.velsavan.zennews.model.Topic;

/**
 * Told by DatabaseController, on the main thread, when topics arrive from the database.
 */
public interface TopicListener {
    /** The topic asked for with fetchTopic, now also the current one. */
    void onTopicFetched(Topic topic);

    /** TopicController's topics were rebuilt from the database. */
    void onTopicsUpdated();
}
