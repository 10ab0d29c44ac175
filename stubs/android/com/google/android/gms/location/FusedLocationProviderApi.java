/*
 * Stand-in for Google Play Services' fused location provider on this device. It knows where the
 * device is (LocationServices.setDeviceLocation) and hands each new location to the listeners of
 * connected clients on the main thread; a listener asked for updates hears the current location
 * first, as a device gives its first fix.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class FusedLocationProviderApi {
    private Location location;
    private final Map<LocationListener, GoogleApiClient> listeners = new LinkedHashMap<LocationListener, GoogleApiClient>();

    public Location getLastLocation(GoogleApiClient client) {
        return location;
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        listeners.put(listener, client);
        if (location != null) {
            deliver(listener, client, location);
        }
    }

    synchronized void report(Location location) {
        this.location = location;
        for (Map.Entry<LocationListener, GoogleApiClient> entry : new ArrayList<Map.Entry<LocationListener, GoogleApiClient>>(listeners.entrySet())) {
            deliver(entry.getKey(), entry.getValue(), location);
        }
    }

    /** A disconnected client's requests end. */
    private void deliver(final LocationListener listener, final GoogleApiClient client, final Location location) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    synchronized (FusedLocationProviderApi.this) {
                        listeners.remove(listener);
                    }
                }
            }
        });
    }
}
