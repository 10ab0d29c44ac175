package com.obvefen.api.message.data;

/**
 * One behaviour a campaign counts, with the user's count towards its goal.
 */
public interface Behavior {

    String getBehaviorID();

    String getEventName();

    String getBehaviorName();

    /**
     * The count over the goal, from 0 to 1.
     */
    double getProgressPercentage();

    int getProgressCount();

    int getGoalCount();
}
