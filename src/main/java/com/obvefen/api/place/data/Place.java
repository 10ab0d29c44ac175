package com.obvefen.api.place.data;

/**
 * A place near the user, with its distance and the user's check-in state there.
 */
public interface Place {
    enum CheckinStatus {
        NOT_CHECKABLE, CHECKABLE, ALREADYCHECKEDIN_CHECKABLE, ALREADYCHECKEDIN_TOOFAR,
        BLOCKED_CHECKABLE, BLOCKED_TOOFAR, BLOCKED_LIMITHIT, TOOFAR
    }

    String getID();
    String getName();
    CheckinStatus getCheckinStatus();
    long getUnlockTime();
    int getDistance();
    String getDistanceLabel();
    int getAcceptedDistance();
    boolean isPromoted();
    int getPoints();
    String getIcon();
    double getLat();
    double getLng();
    String getAddress();
    String getCity();
    String getState();
    String getFullAddress();
}
