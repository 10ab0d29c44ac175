package com.obvefen.api.geofence.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.obvefen.core.geofence.GeofenceManager;

/**
 * Keeps the geofence controller running: started and stopped by the public GeofenceManager, it
 * starts the controller, which connects to the location services and follows the device.
 */
public class GeofenceLocationService extends Service {
    private static final String TAG = "ObveFen.Geofence";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        GeofenceManager geofenceController = GeofenceManager.getInstance(getApplicationContext());
        if (geofenceController != null) {
            // The listener was set by the public manager before it started this service.
            geofenceController.startGeofenceService(null);
        } else {
            Log.e(TAG, "Unable to create Geofence controller!");
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
