/*
 * Stand-in for Google Play Services' geofencing on this device. It keeps the geofences added with
 * their PendingIntent, and when the device's location crosses one (LocationServices.
 * setDeviceLocation) it sends that PendingIntent with the transition GeofencingEvent reads:
 * ENTER and EXIT when crossing the circle, DWELL once the device is still inside after the
 * loitering delay.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GeofencingApi {
    private static final String TAG = "Geofencing";

    private static final class Watched {
        final Context context;
        final Geofence geofence;
        final PendingIntent pendingIntent;
        boolean inside;
        long enteredAt;
        boolean dwelt;

        Watched(Context context, Geofence geofence, PendingIntent pendingIntent) {
            this.context = context;
            this.geofence = geofence;
            this.pendingIntent = pendingIntent;
        }
    }

    private final List<Watched> watched = new ArrayList<Watched>();

    /**
     * No location permission is checked here, while Play Services throws SecurityException when
     * the app lacks fine location permission.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        Location location = LocationServices.FusedLocationApi.getLastLocation(client);
        for (Geofence geofence : request.geofences) {
            remove(geofence.requestId, null);
            Watched entry = new Watched(client.getContext(), geofence, pendingIntent);
            watched.add(entry);
            if (location != null) {
                entry.inside = inside(geofence, location);
                entry.enteredAt = SystemClock.elapsedRealtime();
                int now = entry.inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
                if ((request.initialTrigger & now) != 0) {
                    send(entry, now, location);
                }
            }
        }
        // The status is always success in this stub, while Play Services can answer
        // GEOFENCE_NOT_AVAILABLE when location is off, or an error once an app passes 100
        // geofences.
        return new PendingResult<Status>(new Status(0, null));
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        remove(null, pendingIntent);
        return new PendingResult<Status>(new Status(0, null));
    }

    synchronized void check(Location location) {
        for (Watched entry : new ArrayList<Watched>(watched)) {
            boolean inside = inside(entry.geofence, location);
            if (inside != entry.inside) {
                entry.inside = inside;
                entry.enteredAt = SystemClock.elapsedRealtime();
                entry.dwelt = false;
                send(entry, inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT, location);
            } else if (inside && !entry.dwelt && SystemClock.elapsedRealtime() - entry.enteredAt >= entry.geofence.loiteringDelay) {
                entry.dwelt = true;
                send(entry, Geofence.GEOFENCE_TRANSITION_DWELL, location);
            }
        }
    }

    private void remove(String requestId, PendingIntent pendingIntent) {
        Iterator<Watched> iterator = watched.iterator();
        while (iterator.hasNext()) {
            Watched entry = iterator.next();
            if (entry.geofence.requestId.equals(requestId) || entry.pendingIntent.equals(pendingIntent)) {
                iterator.remove();
            }
        }
    }

    private static boolean inside(Geofence geofence, Location location) {
        float[] distance = new float[1];
        Location.distanceBetween(geofence.latitude, geofence.longitude, location.getLatitude(), location.getLongitude(), distance);
        return distance[0] <= geofence.radius;
    }

    /** Only the transitions the geofence asked for are sent. */
    private void send(Watched entry, int transition, Location location) {
        if ((entry.geofence.transitionTypes & transition) == 0) {
            return;
        }
        ArrayList<String> ids = new ArrayList<String>();
        ids.add(entry.geofence.requestId);
        Intent fillIn = new Intent()
                .putExtra(GeofencingEvent.EXTRA_TRANSITION, transition)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, ids)
                .putExtra(GeofencingEvent.EXTRA_LOCATION, location);
        try {
            entry.pendingIntent.send(entry.context, 0, fillIn);
        } catch (PendingIntent.CanceledException e) {
            Log.w(TAG, "Geofence intent cancelled", e);
        }
    }
}
