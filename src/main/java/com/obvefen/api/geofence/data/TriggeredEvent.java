package com.obvefen.api.geofence.data;

import android.location.Location;

/**
 * A geofence event the device triggered, with the location it was triggered at.
 */
public class TriggeredEvent {
    private final Location location;
    private final GeofenceEvent geofenceEvent;

    public TriggeredEvent(Location location, GeofenceEvent geofenceEvent) {
        this.location = location;
        this.geofenceEvent = geofenceEvent;
    }

    /**
     * Returns the location where the geofence was triggered.
     * @return The triggering location.
     */
    public Location getLocation() {
        return this.location;
    }

    /**
     * Returns the triggered geofence event.
     * @return The triggered geofence event.
     */
    public GeofenceEvent getGeofenceEvent() {
        return this.geofenceEvent;
    }
}
