/*
 * Holds one place's check-in record, read from a decoded JSON map through make or the constructor.
 */
package com.obvefen.core.place.data;

import com.obvefen.core.CoreUtils;

import java.util.Map;

public class CheckinEvent {

    public CheckinEvent(Map eventData) {
        // Each key is removed from the passed map, so the caller's map loses these entries;
        // distance defaults to 0.
        this.venue_id = CoreUtils.asString(eventData.remove("venue_id"));
        this.place_id = CoreUtils.asString(eventData.remove("place_id"));
        this.creative_id = CoreUtils.asString(eventData.remove("creative_id"));
        // state and can_check_in_again_at are cast directly, so they must be strings or absent.
        this.state = (String) eventData.remove("state");
        this.distance = CoreUtils.asInt(eventData.remove("distance"), 0);
        this.can_check_in_again_at = (String) eventData.remove("can_check_in_again_at");
    }

    private String place_id;
    private String venue_id;
    private String creative_id;
    private String state;
    private int distance;
    private String can_check_in_again_at;

    public String getID() {
        return place_id;
    }

    public String getState() {
        return state;
    }

    public String getCanCheckinAgainAt() {
        return can_check_in_again_at;
    }

    /**
     * static constructor for object creation
     *
     * @param data data for object
     * @return object constructed
     */
    public static CheckinEvent make(final Map data) {
        // Null input yields null, so a place without check_in data ends up with a null
        // CheckinEvent.
        return null == data ? null : new CheckinEvent(data);
    }
}
