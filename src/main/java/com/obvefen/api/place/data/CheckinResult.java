package com.obvefen.api.place.data;

import com.obvefen.api.message.feed.data.FeedMessage;

/**
 * The outcome of a check-in at a place, with the message the platform sent along.
 */
public interface CheckinResult {
    String getID();
    String getState();
    String getCanCheckinAgainAt();
    FeedMessage getMessage();
}
