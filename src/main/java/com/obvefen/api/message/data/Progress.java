package com.obvefen.api.message.data;

import java.util.List;

/**
 * The user's progress in the campaign of a message.
 */
public interface Progress {

    enum STATE {
        QUALIFIED,
        NOT_QUALIFIED,
        IN_PROGRESS,
        COMPLETED,
        OPTED_IN,
        OPTED_OUT,
        UNKNOWN
    }

    boolean isOptedIn();

    STATE getState();

    List<Behavior> getBehaviors();
}
