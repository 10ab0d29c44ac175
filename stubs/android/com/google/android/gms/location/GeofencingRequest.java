/*
 * Stand-in for Google Play Services' GeofencingRequest: geofences to add, and the transitions
 * (ENTER 1, EXIT 2, DWELL 4) reported at once for where the device already is.
 */
package com.google.android.gms.location;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingRequest {
    final int initialTrigger;
    final List<Geofence> geofences;

    private GeofencingRequest(int initialTrigger, List<Geofence> geofences) {
        this.initialTrigger = initialTrigger;
        this.geofences = geofences;
    }

    public static final class Builder {
        private int initialTrigger;
        private final List<Geofence> geofences = new ArrayList<Geofence>();

        public Builder setInitialTrigger(int initialTrigger) {
            this.initialTrigger = initialTrigger;
            return this;
        }

        public Builder addGeofences(List<Geofence> geofences) {
            this.geofences.addAll(geofences);
            return this;
        }

        public GeofencingRequest build() {
            return new GeofencingRequest(initialTrigger, new ArrayList<Geofence>(geofences));
        }
    }
}
