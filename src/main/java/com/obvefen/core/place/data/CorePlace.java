/*
 * Turns one place entry from a decoded JSON map into a Place, moving known keys into typed fields
 * and keeping the rest as read-only extras. The nested location and check_in maps become a
 * PlaceLocation and a CheckinEvent. Getters return empty strings for missing text, and
 * getCheckinStatus maps the server's state string onto CheckinStatus.
 */
package com.obvefen.core.place.data;

import com.google.gson.Gson;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

public class CorePlace implements Place {

    /**
     * Starts as NOT_CHECKABLE and keeps that value when state is missing or matches none of the
     * switch cases.
     */
    private CheckinStatus checkinStatus = CheckinStatus.NOT_CHECKABLE;
    private String id;
    private String name;
    private String state;
    private String can_check_in_again_at;
    private int distance;
    private String distance_label;
    private int accepted_distance;
    private boolean promoted;
    private int points;
    private String icon;
    private PlaceLocation location;
    private Map extras;
    private CheckinEvent check_in;

    /**
     * Coordinates and address of a place; the constructor removes each key it reads from the
     * nested map.
     */
    static class PlaceLocation {
        public double lat;
        public double lng;
        public String address;
        public String city;
        public String state;

        public PlaceLocation(Map location) {
            this.lat = asDouble(location.remove("lat"));
            this.lng = asDouble(location.remove("lng"));
            this.address = (String) location.remove("address");
            this.city = (String) location.remove("city");
            this.state = (String) location.remove("state");
        }

        /**
         * Gson decodes JSON numbers in untyped maps as Double. Numeric strings are parsed, and
         * null or any other type gives 0. Example: "52.5" becomes 52.5.
         */
        private double asDouble(Object object) {
            if (object != null) {
                if (object instanceof Double) {
                    return (Double) object;
                }
                if (object instanceof String) {
                    return Double.parseDouble((String) object);
                }
            }
            return 0;
        }

        static PlaceLocation make(final Map data) {
            return null == data ? null : new PlaceLocation(data);
        }
    }

    private static Gson _gson = new Gson();

    /**
     * Object constructor from map
     *
     * @param data map
     */
    public CorePlace(final Map data) {
        // Each known key is removed from data, so only unrecognised keys remain for extras; the
        // caller's map is changed in place.
        this.id = CoreUtils.asString(data.remove("id"));
        this.name = (String) data.remove("name");
        this.state = (String) data.remove("state");
        // Stored as the decimal text of an int, so the field is never null here and getUnlockTime
        // can always parse it. Example: if asInt returns 3600, the field holds "3600" and
        // getUnlockTime returns 3600.
        this.can_check_in_again_at = String.valueOf(CoreUtils.asInt(data.remove("can_check_in_again_at"), 0));
        this.distance = CoreUtils.asInt(data.remove("distance"), 0);
        this.distance_label = (String) data.remove("distance_label");
        this.accepted_distance = CoreUtils.asInt(data.remove("accepted_distance"), 0);
        // Only a true "promoted" value counts; a missing key reads as not promoted.
        this.promoted = Boolean.TRUE.equals(data.remove("promoted"));
        this.points = CoreUtils.asInt(data.remove("points"), 0);
        this.icon = (String) data.remove("icon");
        // location and check_in are read with get rather than removed, so they also stay in
        // extras. The nested maps lose the keys their parsers remove.
        this.location = PlaceLocation.make((Map) data.get("location"));
        this.check_in = CheckinEvent.make((Map) data.get("check_in"));
        // The read-only view wraps data itself rather than a copy, so later changes to that map
        // show through.
        this.extras = Collections.unmodifiableMap(data);
    }

    /**
     * Leaves every field at its Java default, with location and check_in null.
     */
    public CorePlace() {
    }

    /**
     * Get id of place
     *
     * @return String id
     */
    @Override
    public String getID() {
        return optString(this.id);
    }

    /**
     * Get name of place
     *
     * @return String name
     */
    @Override
    public String getName() {
        return optString(this.name);
    }

    /**
     * Get status
     *
     * @return CheckinStatus status
     */
    @Override
    public CheckinStatus getCheckinStatus() {
        // optString turns a null state into an empty string, which no case matches, so the default
        // status is kept. Example: state "blocked_toofar" sets BLOCKED_TOOFAR.
        switch (optString(state)) {
            case "checkable":
                checkinStatus = CheckinStatus.CHECKABLE;
                break;
            case "alreadycheckedin_checkable":
                checkinStatus = CheckinStatus.ALREADYCHECKEDIN_CHECKABLE;
                break;
            case "alreadycheckedin_toofar":
                checkinStatus = CheckinStatus.ALREADYCHECKEDIN_TOOFAR;
                break;
            case "blocked_checkable":
                checkinStatus = CheckinStatus.BLOCKED_CHECKABLE;
                break;
            case "blocked_toofar":
                checkinStatus = CheckinStatus.BLOCKED_TOOFAR;
                break;
            case "blocked_limithit":
                checkinStatus = CheckinStatus.BLOCKED_LIMITHIT;
                break;
            case "toofar":
                checkinStatus = CheckinStatus.TOOFAR;
                break;
        }
        return checkinStatus;
    }

    @Override
    public long getUnlockTime() {
        // Parses the stored decimal text. A null field, as after the no-argument constructor,
        // gives 0.
        return optLong(can_check_in_again_at);
    }

    /**
     * Get distance of place
     *
     * @return int distance
     */
    @Override
    public int getDistance() {
        return this.distance;
    }

    /**
     * Get distance label of place
     *
     * @return String label
     */
    @Override
    public String getDistanceLabel() {
        return optString(this.distance_label);
    }

    /**
     * accepted distance of this place
     *
     * @return int accepted distance
     */
    @Override
    public int getAcceptedDistance() {
        return this.accepted_distance;
    }

    /**
     * Is place promoted
     *
     * @return boolean promoted
     */
    @Override
    public boolean isPromoted() {
        return this.promoted;
    }

    /**
     * How much place points
     *
     * @return place points
     */
    @Override
    public int getPoints() {
        return this.points;
    }

    /**
     * Get icon of place
     *
     * @return String icon
     */
    @Override
    public String getIcon() {
        return optString(this.icon);
    }

    /**
     * Get latitude
     *
     * @return double lat
     */
    @Override
    public double getLat() {
        // Reads the nested location, so this place must have been built from data that contained a
        // location map.
        return this.location.lat;
    }

    /**
     * Get longitude
     *
     * @return longitude
     */
    @Override
    public double getLng() {
        return this.location.lng;
    }

    /**
     * Get address of place
     */
    @Override
    public String getAddress() {
        return optString(this.location.address);
    }

    @Override
    public String getCity() {
        return optString(this.location.city);
    }

    @Override
    public String getState() {
        return optString(this.location.state);
    }

    public CheckinEvent getCheckIn() {
        return this.check_in;
    }

    /**
     * Get formatted full address
     *
     * @return address, city, state
     */
    @Override
    public String getFullAddress() {
        // Joins the three parts with commas even when one of them is empty. Example: address "1
        // Main St", no city and state "CA" give "1 Main St, , CA".
        return this.getAddress() + ", " + this.getCity() + ", " + this.getState();
    }

    private String optString(String val) {
        return val != null ? val : "";
    }

    private long optLong(String val) {
        return val != null ? Long.parseLong(val) : 0;
    }

    /**
     * static constructor for object creation
     *
     * @param data data for object
     * @return object constructed
     */
    public static Place make(final Map data) {
        // Null input returns null instead of a place.
        return null == data ? null : new CorePlace(data);
    }
}
