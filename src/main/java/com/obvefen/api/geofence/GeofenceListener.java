package com.obvefen.api.geofence;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;

import java.util.List;

/**
 * Listener through which developer will get communication from the geofence service.
 */
public interface GeofenceListener {

    /**
     * Called when the geofence service has started.
     */
    void onGeofenceServiceStarted();

    /**
     * Called when the geofence service has stopped.
     */
    void onGeofenceServiceStopped();

    /**
     * Called when the events near the device are registered as geofences.
     * @param events registered events, nearest first.
     */
    void onGeofenceEventsUpdated(List<GeofenceEvent> events);

    /**
     * Called when the device triggers a registered geofence.
     * @param event the event and the location it was triggered at.
     */
    void onGeofenceEventTriggered(TriggeredEvent event);

    /**
     * Called upon failure.
     * @param err Object containing info about the failure
     */
    void onError(ObveFenError err);
}
