/*
 * Stand-in for Google Play Services' GeofencingEvent: reads the transition that GeofencingApi put
 * in the PendingIntent it sent.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GeofencingEvent {
    static final String EXTRA_ERROR = "com.google.android.gms.location.geofencing.error";
    static final String EXTRA_TRANSITION = "com.google.android.gms.location.geofencing.transition";
    static final String EXTRA_REQUEST_IDS = "com.google.android.gms.location.geofencing.request_ids";
    static final String EXTRA_LOCATION = "com.google.android.gms.location.geofencing.location";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> geofences = new ArrayList<Geofence>();
    private final Location location;

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        for (String id : intent.getStringArrayListExtra(EXTRA_REQUEST_IDS)) {
            geofences.add(new Geofence.Builder().setRequestId(id).build());
        }
        location = intent.getParcelableExtra(EXTRA_LOCATION);
    }

    /** Null for an intent that did not come from geofencing. */
    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null || !intent.hasExtra(EXTRA_REQUEST_IDS) ? null : new GeofencingEvent(intent);
    }

    /**
     * This is false for every event GeofencingApi sends here, since it never puts EXTRA_ERROR,
     * while Play Services can deliver an event carrying an error such as GEOFENCE_NOT_AVAILABLE.
     */
    public boolean hasError() {
        return errorCode != -1;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return geofences;
    }

    public Location getTriggeringLocation() {
        return location;
    }
}
