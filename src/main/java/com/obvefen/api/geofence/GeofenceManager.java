package com.obvefen.api.geofence;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.util.Log;

import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.service.GeofenceLocationService;
import com.obvefen.core.CoreUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Public entry point over the core geofence controller. Every call first runs
 * isGeofenceServiceAvailable; when that check fails the call does nothing or returns an empty
 * default, and an error is logged.
 */
public class GeofenceManager {
    private static GeofenceManager instance = null;
    public static final String TAG = "ObveFen.Geofence";
    /*
    ObveFen's geofence controller
*/
    private com.obvefen.core.geofence.GeofenceManager geofenceController;

    /**
     * Keeps the application context rather than the caller's context, so the long-lived singleton
     * does not hold a reference to an Activity.
     */
    private GeofenceManager(Context context) {
        geofenceController = com.obvefen.core.geofence.GeofenceManager.getInstance(context.getApplicationContext());
    }

    /**
     * Get instance of the class.
     * @param context app context which needed for geofence controller initialization.
     * @return instance of the class.
     */
    public synchronized static GeofenceManager getInstance(Context context) {
        // Only the first caller's context is used. Later contexts are ignored until reset clears
        // the instance.
        if (instance == null) {
            instance = new GeofenceManager(context);
        }
        return instance;
    }

    /**
     * Reset the geofence manager instance.
     *
     * Here we are setting the instance to NULL.
     */
    public synchronized static void reset(){
        // Clears only this wrapper. The next getInstance builds a new one around whatever the core
        // getInstance returns.
        instance = null;
    }

    /**
     * Start service and register for geofence location update.
     * Make sure you started obveFen manager, integrated with Geofence element
     * and set manifest, to make sure the service will started after starting session manager.
     */
    public void startGeofenceService() {
        startGeofenceService(null);
    }

    /**
     * Start service and register for geofence location update.
     * Make sure you started obveFen manager, integrated with Geofence element
     * and set manifest, to make sure the service will started after starting session manager.
     * @param listener listener to notify developer about starting service success/failure.
     */
    public void startGeofenceService(GeofenceListener listener) {
        if (isGeofenceServiceAvailable()) {
            // The listener is set before startService, so it is already in place when the service
            // begins running.
            geofenceController.setGeofenceListener(listener);
            Intent myIntent = new Intent(geofenceController.getContext(), GeofenceLocationService.class);
            geofenceController.getContext().startService(myIntent);
        }
    }

    /**
     * Stop service and unregister from geofence location update.
     * Make sure you started service.
     */
    public void stopGeofenceService() {
        if (isGeofenceServiceAvailable()) {
            Intent myIntent = new Intent(geofenceController.getContext(), GeofenceLocationService.class);
            // The service is stopped first, and only then is the controller told to stop its
            // geofence work.
            geofenceController.getContext().stopService(myIntent);
            geofenceController.stopGeofenceService();
        }
    }

    /*
   Listener to receive geofence events from the controller
    */
    public void setGeofenceListener(GeofenceListener listener) {
        if (isGeofenceServiceAvailable()) {
            geofenceController.setGeofenceListener(listener);
        }
    }

    /**
     * Check if service has started.
     * @return true if service has started otherwise return false.
     */
    public boolean isStarted() {
        return isGeofenceServiceAvailable() && geofenceController.isStarted();
    }

    /**
     * Get list of last triggered geofence envets.
     * @return list of geofence events.
     */
    public List<GeofenceEvent> getGeofenceEventsList() {
        // Returns a new empty list rather than null when unavailable, so callers can iterate
        // without a null check.
        return isGeofenceServiceAvailable() ? geofenceController.getGeofenceEventsList() : new ArrayList<GeofenceEvent>();
    }

    /**
     * Get device's last location
     * @return device's last location.
     */
    public android.location.Location getLastLocation() {
        // Unlike the events list, this returns null when unavailable or when no location is known.
        return isGeofenceServiceAvailable() ? geofenceController.getLastLocation() : null;
    }

    /**
     * Enable/Disable debug mode. If true application will generate a system notification
     * for each event triggered. Otherwise will run silently
     * @param newDebugState true to enable debug mode, false otherwise
     */
    public void setDebugMode(boolean newDebugState){
        if (isGeofenceServiceAvailable()) {
            geofenceController.setDebugMode(newDebugState);
        }
    }

    /**
     * Set number of recent events that will be stored on device. It's used for debugging.
     * @param count number of events that will be stores on device.
     */
    public void setEventsCount(int count){
        if (isGeofenceServiceAvailable()) {
            geofenceController.setEventsCount(count);
        }
    }
    /**
     * Set frequency of location update
     * @param interval frequency of location update.
     */
    public void setLocationUpdateInterval(long interval){
        if (isGeofenceServiceAvailable()) {
            geofenceController.setLocationUpdateInterval(interval);
        }
    }
    /**
     * Set fastest frequency of location update
     * @param interval fastest frequency of location update.
     */
    public void setFastestLocationUpdateInterval(long interval){
        if (isGeofenceServiceAvailable()) {
            geofenceController.setFastestLocationUpdateInterval(interval);
        }
    }
    /**
     * Set number of retries for Geofence Location service in case location is not available yet
     * @param times number of retries for Geofence Location service in case location is not available yet.
     */
    public void setRetryTimes(int times){
        if (isGeofenceServiceAvailable()) {
            geofenceController.setDefaultRetryTimes(times);
        }
    }
    /**
     * Set custom geofence IntentService
     * @param clazz class of extended IntentService class
     */
    public void setCustomGeofenceService(Class clazz) {
        if (isGeofenceServiceAvailable()) {
            geofenceController.setCustomGeofenceService(clazz);
        }
    }

    /**
     * Available only when Play Services is reported available and the controller is non-null.
     * Every failed check logs an error.
     */
    private boolean isGeofenceServiceAvailable() {
        boolean available = true;
        if (CoreUtils.isGooglePlayServicesAvailable() && geofenceController != null) {
            available = true;
        } else {
            available = false;
            Log.e(TAG, "Geofence service availability check failed! ");
        }
        return available;
    }
}
