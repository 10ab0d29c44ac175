package com.obvefen.api.geofence.data;

import android.location.Location;

import com.obvefen.json.JsonWrapper;

import java.util.UUID;

import org.json.JSONArray;

/**
 * Represents a physical geographic boundary, received from the ObveFen platform.
 */
public class GeofenceEvent {

    /**
     * Enumerates trigger types for location-based events.
     */
    public static enum TriggerType {
        /**
         * Indicates the event is triggered when leaving a location.
         */
        EXIT,

        /**
         * Indicates the event is triggered when entering a location.
         */
        ENTER,

        /**
         * Indicates the event is triggered when dwelling in a location for
         * a given period of time.
         */
        DWELL
    };

    // member variables
    private int trigger_type = 1;
    /**
     * A random UUID is generated per instance and never read from data, so two events built from
     * the same data get different IDs.
     */
    private String id = UUID.randomUUID().toString();
    private String name;
    private double latitude;
    private double longitude;
    private double radius;
    private int delay;
    private JsonWrapper metaData;
    private float distance;

    /**
     * data is positional: [latitude, longitude, radius, trigger type, delay, metadata]. A missing
     * slot 0-2 gives NaN and a missing slot 3 or 4 gives 0, so a missing trigger type reads as
     * EXIT. Slot 5 must hold a JSON object, because a null from optJSONObject makes toString
     * throw.
     */
    public GeofenceEvent(String name, JSONArray data, float distance) {
        this.name = name;
        this.latitude = data.optDouble(0);
        this.longitude = data.optDouble(1);
        this.radius = data.optDouble(2);
        this.trigger_type = data.optInt(3);
        this.delay = data.optInt(4);
        this.metaData = JsonWrapper.parse(data.optJSONObject(5).toString());
        this.distance = distance;
    }

    /**
     * Returns the ID of the Geofence.
     * @return The ID of the geofence.
     */
    public String getID() {
        return this.id;
    }

    /**
     * Returns the name of the Geofence event.
     * @return The name of the Geofence event.
     */
    public String getEventName() {
        return this.name;
    }

    /**
     * Gets the latitude coordinate of a geofence's physical location.
     * @return The latitude.
     */
    public double getLatitude() {
        return this.latitude;
    }

    /**
     * Gets the longitude coordinate of a geofence's physical location.
     * @return The longitude.
     */
    public double getLongitude() {
        return this.longitude;
    }

    /**
     * Returns the radius of the Geofence.
     * @return The radius of the Geofence.
     */
    public double getRadius() {
        return this.radius;
    }

    /**
     * Returns the <code>Trigger</code> type for the Geofence event.
     * @return The <code>Trigger</code> type for the Geofence event.
     */
    public TriggerType getTriggerType() {
        // Codes are 0 for EXIT, 1 for ENTER and 2 for DWELL. Any other value falls through default
        // into case 1 and reads as ENTER.
        switch(this.trigger_type) {
            default:
            case 1:
                return TriggerType.ENTER;
            case 0:
                return TriggerType.EXIT;
            case 2:
                return TriggerType.DWELL;
        }
    }

    /**
     * Returns the delay for the Geofence event.
     * @return The delay for the Geofence event.
     */
    public int getDelay() {
        return this.delay;
    }

    /**
     * Returns any metadata associated with the Geofence event.
     * @return The metadata associated with the Geofence event.
     */
    public JsonWrapper getMetaData() {
        return this.metaData;
    }

    /**
     * Returns the distance between the current location and the geofenced location.
     * @return The distance between the current location and the geofenced location.
     */
    public float getDistance() {
        return this.distance;
    }

    /**
     * Returns the geographic location information of the geofence.
     * @return The geographic location information of the geofence.
     */
    public Location getLocation() {
        // Only latitude and longitude are copied. Radius, accuracy and time stay unset on the
        // returned Location.
        Location tmp = new Location("");
        tmp.setLatitude(this.latitude);
        tmp.setLongitude(this.longitude);

        return tmp;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }
}
