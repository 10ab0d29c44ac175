/*
 * Keeps a set of server-supplied events nearest the device registered as Google Play geofences and
 * keeps that set current as the device moves. startGeofenceService connects the GoogleApiClient.
 * onConnected then starts location updates, and onLocationChanged asks Session for events while
 * the list is empty, giving up after defaultRetryTimes. A response passed to onEventsResponse runs
 * EventFetchTask in the background to measure distances. updateEvents sorts and clips the result,
 * and updateGeofences compares it with the registered set and registers it again through a
 * PendingIntent aimed at geofenceServiceClass. The started flag, debug mode, events URL and
 * registered event map are kept in the "com.obvefen.geofence" preferences, so a new instance picks
 * them up.
 */
package com.obvefen.core.geofence;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;
import com.google.gson.internal.LinkedHashTreeMap;
import com.google.gson.reflect.TypeToken;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.GeofenceListener;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;
import com.obvefen.api.geofence.service.GeofenceIntentService;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.Session;
import com.obvefen.json.JsonWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;

/**
 * <p>This is a utility class for geofence auto-managing.</p>
 */
public final class GeofenceManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback, LocationListener {
    // geofence log tag
    private static final String TAG = "ObveFen.Geofence";

    // singleton instance
    private static GeofenceManager instance = null;

    /**
     * The context from the first getInstance call, held by the singleton for its whole life; it
     * backs the preferences, the API client and the PendingIntent.
     */
    private Context context;

    // Maximum number of nearest events registered as geofences.
    private int maxEventsCount = 50;

    // true once the geofence service is started; persisted in preferences.
    private boolean started;

    /**
     * Target of the PendingIntent built by getGeofencePendingIntent; setCustomGeofenceService only
     * accepts GeofenceIntentService or a subclass.
     */
    private Class geofenceServiceClass = GeofenceIntentService.class;

    // time the service was started, used for logged intervals.
    private long startTime = 0;

    // Events currently registered as geofences, keyed by event ID; persisted in preferences.
    private Map<String, GeofenceEvent> eventMap = new LinkedHashTreeMap<String, GeofenceEvent>();

    // Events within range, sorted by distance and clipped to 1000 entries.
    private List<GeofenceEvent> events = new ArrayList<GeofenceEvent>();

    // Google API client for location and geofencing.
    private GoogleApiClient apiClient;

    // Last location retrieved by FusedLocationApi.
    private Location lastLocation;

    // Location of the last events fetch.
    private Location lastFetchLocation;

    // Location of the last in-service geofence refresh.
    private Location lastRefreshLocation;

    // the farthest distance from current location to the farthest geofence events' location.
    private float farthestDistance;

    // the average distance from current location to geofence events' locations
    private float averageDistance;

    // offline geofence events url from preferences
    private String eventsUrl;

    // Geofences registered with the Google API.
    private List<Geofence> geofences = new ArrayList<Geofence>();

    // Toggled each time an add/remove geofences request succeeds.
    private boolean geofenceRequestFlag;

    private PendingIntent geofencePendingIntent;

    /**
     * Receives the start, stop, update, trigger and error callbacks; every call site checks it for
     * null first.
     */
    private GeofenceListener listener;

    // location update interval in ms
    private long locationUpdateInterval = 180000;

    // location update fastest interval in ms
    private long fastestLocationUpdateInterval = 30000;

    // max fetch retries while the events list is empty.
    private int defaultRetryTimes = 50;

    // server retry counts, reset to 0 when starting service.
    private int retryCount = 0;

    /**
     * Persisted by setDebugMode and restored in the constructor.
     */
    private boolean debugMode;
    /**
     * Scratch Location that EventFetchTask overwrites for each coordinate pair on its background
     * thread.
     */
    private Location destLocation;

    /**
     * Receives the result of both removeGeofences and addGeofences. Each success flips
     * geofenceRequestFlag, so a successful remove-then-add pair leaves it where it started. A
     * failure logs the status code as text through CoreUtils and reports an Unknown error carrying
     * the status message to the listener.
     */
    public void onResult(com.google.android.gms.common.api.Result result) {
        if (((Status)result).isSuccess()) {
            this.geofenceRequestFlag = !this.geofenceRequestFlag;
        } else {
            String errorString = CoreUtils.getErrorString(((Status)result).getStatusCode());
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Error on handling geofence intent: " + errorString);
            }
            this.notifyError(new ObveFenError(ObveFenError.Type.Unknown, "add_geofence_events_error", ((Status)result).getStatusMessage(), null));
        }
    }

    /**
     * Resets the fields to the same defaults their initializers set, then restores the persisted
     * state. The started flag can therefore already be true before startGeofenceService is ever
     * called.
     */
    private GeofenceManager(Context context) {
        super();
        this.eventMap = new LinkedHashTreeMap<String, GeofenceEvent>();
        this.events = new ArrayList<GeofenceEvent>();
        this.geofences = new ArrayList<Geofence>();
        this.geofenceServiceClass = GeofenceIntentService.class;
        this.context = context;
        this.maxEventsCount = 50;
        this.locationUpdateInterval = 180000;
        this.fastestLocationUpdateInterval = 30000;
        this.defaultRetryTimes = 50;
        this.retryCount = 0;
        // Same preferences file that saveBoolean and updateGeofences write to.
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.obvefen.geofence", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            this.started = sharedPreferences.getBoolean("com.obvefen.geofence.started", false);
            this.debugMode = sharedPreferences.getBoolean("com.obvefen.geofence.debugmode", false);
            this.eventsUrl = sharedPreferences.getString("com.obvefen.geofence.eventsurl", null);
            String eventsJson = sharedPreferences.getString("com.obvefen.geofence.events", "");
            Type type = new TypeToken<Map<String, GeofenceEvent>>() { }.getType();
            // Gson rebuilds the map saved by updateGeofences; when nothing usable is stored it
            // yields null, which is why the check below falls back to an empty map.
            this.eventMap = (new Gson()).fromJson(eventsJson, type);
            if (this.eventMap == null) {
                this.eventMap = new LinkedHashTreeMap<String, GeofenceEvent>();
            }
        }
        // apiClient is always null in a freshly built instance, so each instance builds its client
        // exactly once here.
        if (this.apiClient == null) {
            this.buildClient();
        }
    }

    /**
     * Returns null when Google Play Services is unavailable, so callers must check the result.
     * Otherwise it creates the single instance lazily; later calls ignore their context argument
     * and return the first instance.
     */
    public static GeofenceManager getInstance(Context context) {
        GeofenceManager manager = null;
        if (!CoreUtils.isGooglePlayServicesAvailable()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "ObveFen Geofence feature needs Google Play Services, please make sure Google Play Services are in the dependency!");
            }
        } else {
            if (instance == null) {
                instance = new GeofenceManager(context);
            }
            manager = instance;
        }
        return manager;
    }

    /**
     * This is the key method of geofence feature which starts Geofence service on sdk side.
     */
    public final void startGeofenceService(GeofenceListener listener) {
        // Reset on every call, even when already started, so each call gives the empty-list fetch
        // loop in onLocationChanged a fresh retry budget.
        this.retryCount = 0;
        // Runs only on the first start. If started was restored as true from preferences, this
        // block is skipped: the listener passed here is not stored and startTime stays 0.
        if (!this.started) {
            this.geofencePendingIntent = null;
            // A null argument keeps whatever listener was set before.
            if (listener != null) {
                this.listener = listener;
            }
            this.started = true;
            this.saveBoolean("com.obvefen.geofence.started", true);
            this.startTime = System.currentTimeMillis();
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence service is starting.");
            }
        }
        // With a connected client the current geofences are registered again right away. Otherwise
        // connect() returns at once, and onConnected later starts the location updates that lead
        // to fetching events.
        if (this.apiClient.isConnected()) {
            if (!this.geofences.isEmpty()) {
                this.removeGeofences();
                this.addGeofences();
            }
        } else {
            this.apiClient.connect();
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence service started!");
        }
        // Called on every start request, before the client has necessarily connected.
        if (this.listener != null) {
            this.listener.onGeofenceServiceStarted();
        }
    }

    /**
     * This is the key method of geofence feature which stops Geofence service on sdk side.
     */
    public final void stopGeofenceService() {
        // Must run before disconnect(), because removeGeofences only works on a connected client;
        // after disconnect it would only log an error.
        this.removeGeofences();
        this.apiClient.disconnect();
        this.started = false;
        this.saveBoolean("com.obvefen.geofence.started", false);
        // Only the in-memory map is cleared; the events JSON saved in preferences is not rewritten
        // here, so a later constructor can still restore it.
        this.eventMap.clear();
        this.events.clear();
        this.geofences.clear();
        // Discards any value set through setEventsCount, returning to the default of 50.
        this.maxEventsCount = 50;
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence service stopped!");
        }
        if (this.listener != null) {
            this.listener.onGeofenceServiceStopped();
        }
    }

    /**
     * This method returns if geofence is started.
     */
    public final boolean isStarted() {
        return this.started;
    }

    /**
     * Normally use stopGeofenceService() to leave start status to false,
     * If still want to use this, must make sure you know what you're doing,
     * otherwise will cause unexpected behaviour.
     *
     * @param started false
     */
    public final void setStarted(boolean started) {
        this.started = false;
        this.saveBoolean("com.obvefen.geofence.started", false);
    }

    /** Set debug mode for geofence.
     *
     * @param mode debug mode
     */
    public final void setDebugMode(boolean mode) {
        // Persisted so that a newly constructed manager restores the same mode.
        this.debugMode = mode;
        this.saveBoolean("com.obvefen.geofence.debugmode", this.debugMode);
    }

    public final boolean isDebugMode() {
        return this.debugMode;
    }

    /**
     * Get all the geofence events list from server in sorted order.
     *
     * @return list of sorted geofence events.
     */
    public final List<GeofenceEvent> getGeofenceEventsList() {
        // Returns the nearest maxEventsCount events. For example, with 1000 sorted events and a
        // limit of 50 it returns a subList view of the first 50; otherwise it returns the internal
        // list itself. Either way the caller shares storage with the manager, but updateEvents
        // replaces the list, so a result obtained earlier keeps showing the older data.
        List<GeofenceEvent> eventList;
        if (this.events.size() > this.maxEventsCount) {
            eventList = this.events.subList(0, this.maxEventsCount);
        } else {
            eventList = this.events;
        }
        return eventList;
    }

    /**
     * Get the map of events registered as geofences, keyed by event ID (not sorted)
     *
     * @return events Map
     */
    public final Map<String, GeofenceEvent> getEventMap() {
        // Returns the live internal map, not a copy.
        return this.eventMap;
    }

    /**
     * Get the latest location of user.
     *
     * @return lastLocation.
     */
    public final Location getLastLocation() {
        return this.lastLocation;
    }

    /**
     * Register or remove the geofence listener to notify client when events changes or geofence triggers events.
     */
    public final void setGeofenceListener(GeofenceListener listener) {
        this.listener = listener;
    }

    /**
     * This is an asynchronous task to build the list of events within range of the last location,
     * with their distances, from a server response.
     */
    final class EventFetchTask extends AsyncTask {

        /**
         * params[0] is the server response. Each key maps to a JSONArray whose items are
         * coordinate arrays, read as latitude at index 0 and longitude at index 1. Each pair
         * closer than 1.609e6 m to lastLocation becomes one GeofenceEvent carrying the key, the
         * coordinates and the distance.
         */
        protected final Object doInBackground(Object[] params) {
            JsonWrapper wrapper = (JsonWrapper)params[0];
            List<GeofenceEvent> localList = new ArrayList<GeofenceEvent>();
            if (wrapper != null) {
                Iterator<String> iterator = wrapper.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONArray locations = (JSONArray) wrapper.getObject(key);
                    if (locations != null) {
                        for (int i = 0; i < locations.length(); i++) {
                            JSONArray coordinates = locations.optJSONArray(i);
                            float distance;
                            // When no location is known, the distance is set to the threshold
                            // itself, so the strict less-than test below rejects every entry and
                            // the task returns an empty list.
                            if (GeofenceManager.this.lastLocation == null) {
                                distance = 1.609e6f;
                            } else {
                                GeofenceManager.this.destLocation = new Location("dest");
                                GeofenceManager.this.destLocation.setLatitude(coordinates.optDouble(0));
                                GeofenceManager.this.destLocation.setLongitude(coordinates.optDouble(1));
                                // Location.distanceTo gives meters, the same unit as the threshold
                                // and as the later refresh and fetch distances.
                                distance = GeofenceManager.this.destLocation.distanceTo(GeofenceManager.this.lastLocation);
                            }
                            if ((coordinates != null) && (distance < 1.609e6f)) {
                                localList.add(new GeofenceEvent(key, coordinates, distance));
                            }
                        }
                    }
                }
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    long currentTime = System.currentTimeMillis();
                    Log.d(TAG, String.format("All geofence events within distance generated, size: %d. " +
                            "Interval from service started: %d ms", GeofenceManager.this.events.size(), currentTime - GeofenceManager.this.startTime));
                }
            }
            return localList;
        }

        /**
         * Runs on the main thread, so sorting, the geofence diff, registration and listener
         * callbacks in updateEvents all happen there.
         */
        protected final void onPostExecute(Object result) {
            List<GeofenceEvent> listData = (List<GeofenceEvent>)result;
            GeofenceManager.this.updateEvents(listData);
        }

        protected final void onProgressUpdate(Object[] progress) {
        }
    }

    /**
     * Distance comparator for sorting event list.
     */
    final class DistanceComparator implements Comparator {
        /**
         * Orders events by ascending distance, nearest first; Float.compare gives a consistent
         * total order, NaN included.
         */
        public final int compare(Object object1, Object object2) {
            GeofenceEvent event1 = (GeofenceEvent)object1;
            GeofenceEvent event2 = (GeofenceEvent)object2;
            return Float.compare(event1.getDistance(), event2.getDistance());
        }
    }

    /**
     * Ignored when the context is null. Otherwise it waits on the monitor held by buildClient and
     * hands the response to a background EventFetchTask.
     */
    public final void onEventsResponse(JsonWrapper response) {
        if (this.context != null) {
            synchronized (this) {
                // Empty: waits for a buildClient() running on another thread to finish.
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                long currentTime = System.currentTimeMillis();
                Log.d(TAG, String.format("Events list response received from server. Interval from service started: %d ms",
                        currentTime - this.startTime));
            }
            new EventFetchTask().execute(new JsonWrapper[] {response});
        }
    }

    /**
     * Sorts the given list in place, keeps at most its 1000 nearest entries and copies them into a
     * fresh list. For example, 1200 events become the 1000 nearest, and farthestDistance becomes
     * the distance of the 1000th. An empty result leaves farthestDistance at its previous value.
     */
    private void updateEvents(List<GeofenceEvent> currentLocalEvents) {
        Collections.sort(currentLocalEvents, new DistanceComparator());
        if (currentLocalEvents.size() > 1000) {
            currentLocalEvents = currentLocalEvents.subList(0, 1000);
        }
        this.events = new ArrayList<GeofenceEvent>();
        this.events.addAll(currentLocalEvents);
        if (!this.events.isEmpty()) {
            this.farthestDistance = this.events.get(this.events.size() - 1).getDistance();
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, String.format("Sorted events list generated! Farthest distance: %f m. Interval from service started: %d ms",
                    farthestDistance, currentTime - startTime));
        }
        // Receives the clipped list, which may be a subList view of the caller's list rather than
        // the new copy.
        this.updateGeofences(currentLocalEvents);
    }

    /**
     * Does nothing without an API client. It keeps the nearest maxEventsCount events, builds
     * Geofences only for IDs not already in eventMap, then drops Geofences whose IDs are no longer
     * among them. For example, with A, B, C registered and a new nearest set of B, C, D, it builds
     * D and removes A, leaving B, C, D.
     */
    private void updateGeofences(List<GeofenceEvent> currentLocalEvents) {
        if (apiClient != null) {
            if (currentLocalEvents.size() > maxEventsCount) {
                currentLocalEvents = currentLocalEvents.subList(0, maxEventsCount);
            }
            int sumDistance = 0;
            if (!currentLocalEvents.isEmpty()) {
                // eventMap holds the events of the geofences list. A map restored after a restart
                // has no Geofence built in this process, so its events are built again below.
                if (this.geofences.isEmpty()) {
                    this.eventMap.clear();
                }
                Set<String> idSet = new HashSet<String>();
                for (GeofenceEvent event : currentLocalEvents) {
                    String id = event.getID();
                    // An event already in the map keeps its stored GeofenceEvent and Geofence; the
                    // newer object for the same ID is only counted toward the average distance.
                    if (!this.eventMap.containsKey(id)) {
                        // The loitering delay is converted from seconds to milliseconds;
                        // responsiveness is 10000 ms and each geofence expires after 43200000 ms,
                        // 12 hours.
                        Geofence.Builder builder = new Geofence.Builder()
                                .setRequestId(event.getID())
                                .setCircularRegion(event.getLatitude(), event.getLongitude(), (float) event.getRadius())
                                .setLoiteringDelay(event.getDelay() * 1000)
                                .setNotificationResponsiveness(10000)
                                .setExpirationDuration(43200000);
                        // EXIT and DWELL map to their matching transitions; every other trigger
                        // type registers as ENTER.
                        switch (event.getTriggerType()) {
                            case EXIT:
                                builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT);
                                break;
                            case DWELL:
                                builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_DWELL);
                                break;
                            default:
                                builder.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER);
                                break;
                        }
                        this.geofences.add(builder.build());
                        eventMap.put(id, event);
                    }
                    idSet.add(id);
                    sumDistance += event.getDistance();
                }
                //remove geofences out of range
                Iterator<Geofence> iterator = geofences.iterator();
                while (iterator.hasNext()) {
                    String geofenceId = iterator.next().getRequestId();
                    if (!idSet.contains(geofenceId)) {
                        iterator.remove();
                        eventMap.remove(geofenceId);
                    }
                }
                // Recomputed only for a non-empty list; an empty list leaves the previous average,
                // which still drives the refresh threshold in onLocationChanged.
                averageDistance = sumDistance / currentLocalEvents.size();
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                long currentTime = System.currentTimeMillis();
                Log.d(TAG, String.format("In service geofence events list updated! size: %d, average distance: %f m. Interval from service started: %d ms",
                        geofences.size(), averageDistance, currentTime - startTime));
            }
            // Both calls are asynchronous. The remove drops everything registered with this
            // PendingIntent before the whole current list is added again, and both results arrive
            // at onResult. With an empty list nothing is removed here, so geofences registered
            // earlier stay with Google Play services.
            if (!this.geofences.isEmpty()) {
                this.removeGeofences();
                this.addGeofences();
            }
            // Saves the map so the constructor can restore it after the process restarts.
            SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.obvefen.geofence", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("com.obvefen.geofence.events", new Gson().toJson(this.eventMap));
                editor.apply();
            }
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence events list updated!");
            }
            if (this.listener != null) {
                // The listener gets the same list clipped to maxEventsCount that
                // getGeofenceEventsList returns.
                this.listener.onGeofenceEventsUpdated(this.getGeofenceEventsList());
            }
        }
    }

    /**
     * Asks Session for events around the location with the fixed values 1609000 and 1000. The URL
     * stays null except when retryCount is exactly 3, which happens on the third fetch made while
     * the list is empty; that fetch passes the events URL restored from preferences.
     */
    private void fetchEventsAt(Location location) {
        long currentTime = System.currentTimeMillis();
        String url = null;
        // the offline url is only used on the third retry
        if (retryCount == 3) {
            ObveFen.getInstance().setApplicationContext(this.context);
            url = this.eventsUrl;
        }

        Log.d(TAG, String.format("Offline url: %s", url));
        Session.getSession().requestGeofenceEvents(location, 1609000, 1000, url);
    }

    /**
     * Synchronized on this instance, which is the monitor the empty block in onEventsResponse
     * waits on. Only LocationServices.API is added, and this instance receives both connection and
     * failure callbacks.
     */
    private synchronized void buildClient() {
        this.apiClient = new GoogleApiClient.Builder(this.context)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API).build();
    }

    /**
     * Stores the last known location, which may be null, and starts balanced-power updates
     * delivered to onLocationChanged. The interval fields are read only here, so changing them
     * later affects only the next connection. Both location calls can throw SecurityException, and
     * each is reported as a permission error.
     */
    public final void onConnected(Bundle bundle) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, String.format("Connected to GoogleApiClient. Interval from service started: %d ms",
                    currentTime - this.startTime));
        }
        try {
            lastLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            LocationRequest request = new LocationRequest();
            request.setInterval(locationUpdateInterval);
            request.setFastestInterval(fastestLocationUpdateInterval);
            request.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
            } catch (SecurityException e) {
                this.reportPermissionError(e);
            }
        } catch (SecurityException e) {
            this.reportPermissionError(e);
        }
    }

    /**
     * Only logs the error code; the client is not reconnected and the listener is not told.
     */
    public final void onConnectionFailed(ConnectionResult result) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, String.format("Connection failed: ConnectionResult.getErrorCode() = %d. Interval from service started: %d ms",
                    result.getErrorCode(), currentTime - this.startTime));
        }
    }

    /**
     * Only logs; no recovery is attempted here.
     */
    public final void onConnectionSuspended(int cause) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            long currentTime = System.currentTimeMillis();
            Log.d(TAG, String.format("GoogleApiClient service is suspended. Interval from service started: %d ms",
                    currentTime - this.startTime));
        }
    }

    /**
     * Drives all fetching and refreshing. An empty events list triggers a fetch on every update
     * until the retry limit is hit. A non-empty list can trigger both a new fetch and a local
     * re-sort, depending on how far the device has moved from each anchor location.
     */
    public final void onLocationChanged(Location location) {
        if (location == null) {
            Log.e(TAG, "Location is null");
        } else {
            this.lastLocation = location;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                long currentTime = System.currentTimeMillis();
                Log.d(TAG, String.format("OnLocationChanged: latitude: %f, longitude %f. Interval from service started: %d ms",
                        location.getLatitude(), location.getLongitude(), currentTime - this.startTime));
            }
            // while the events list is empty, fetch events again until defaultRetryTimes is reached.
            if (this.events.isEmpty()) {
                // The counter is compared before it is incremented. With the default of 50,
                // updates 1 to 50 each fetch, and the 51st update that still sees an empty list
                // stops the service.
                if (this.retryCount == this.defaultRetryTimes) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format(Locale.US, "Geofence events list is still empty after %d times, assume either there's no event on server, " +
                                        "or user is too far away from any nearby events. Stopping geofence service until restart service.",
                                this.defaultRetryTimes));
                    }
                    this.stopGeofenceService();
                } else {
                    // Incremented before fetching, so the third fetch sees retryCount equal to 3
                    // and uses the offline URL.
                    ++this.retryCount;
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, String.format(Locale.US, "Geofence events list is empty! Fetch started. %d retry.", this.retryCount));
                    }
                    this.fetchEventsAt(location);
                    // Both anchors start at the location of this fetch, so later movement is
                    // measured from here.
                    this.lastFetchLocation = location;
                    this.lastRefreshLocation = location;
                }
            } else {
                // we have fetched places before, and we've moved farther than half of distance to farthest
                // place.
                boolean fetchNewGeofence = (lastFetchLocation != null) && location.distanceTo(lastFetchLocation) > farthestDistance / 2;
                // A new fetch starts once the device is farther from the last fetch location than
                // half the farthest event distance. For example, with a farthest event at 1000 m,
                // moving more than 500 m triggers it. With no fetch location recorded, no fetch
                // happens.
                if (fetchNewGeofence) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Moved far enough from last fetch location! Starting places fetch request.");
                    }
                    this.fetchEventsAt(location);
                    this.lastFetchLocation = location;
                }
                // we are also going to update in service geofence if we've moved farther than 1/2 of the average
                // distance of in service geofence, capped at 200m.
                boolean refreshLocalGeofences = (lastRefreshLocation != null)
                        && location.distanceTo(lastRefreshLocation) > Math.min(averageDistance / 2, 200);
                // The local refresh threshold is half the average distance, capped at 200 m. An
                // average of 300 m gives 150 m, and an average of 1000 m gives 200 m. This path
                // makes no request to the server; it only recomputes distances for the cached
                // events.
                if (refreshLocalGeofences) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Moved far enough from last refresh geofence events location! Updating in service geofence events.");
                    }
                    List<GeofenceEvent> updatedEvents = new ArrayList<GeofenceEvent>();
                    // Distances are updated on the existing GeofenceEvent objects, which eventMap
                    // may also hold, before updateEvents sorts them again and updateGeofences
                    // diffs them.
                    for (GeofenceEvent event : events) {
                        event.setDistance(location.distanceTo(event.getLocation()));
                    }
                    updatedEvents.addAll(events);
                    this.updateEvents(updatedEvents);
                    this.lastRefreshLocation = location;
                }
            }
        }
    }

    /**
     * Requires a connected client and only logs otherwise. It sends the whole geofences list with
     * initial trigger 1 and the service PendingIntent, and onResult receives the outcome.
     */
    private void addGeofences() {
        if (!this.apiClient.isConnected()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "GoogleApiClient is not connected.");
            }
        } else {
            try {
                LocationServices.GeofencingApi.addGeofences(this.apiClient, new GeofencingRequest.Builder()
                        .setInitialTrigger(1).addGeofences(this.geofences).build(), this.getGeofencePendingIntent())
                        .setResultCallback(this);
            } catch (SecurityException e) {
                this.reportPermissionError(e);
            }
        }
    }

    /**
     * Removes every geofence registered with the matching PendingIntent, not just the stale ones;
     * updateGeofences adds the current list back right after.
     */
    private void removeGeofences() {
        if (!this.apiClient.isConnected()) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "GoogleApiClient is not connected.");
            }
        } else {
            try {
                LocationServices.GeofencingApi.removeGeofences(this.apiClient, this.getGeofencePendingIntent()).setResultCallback(this);
            } catch (SecurityException e) {
                this.reportPermissionError(e);
            }
        }
    }

    /**
     * Logs the exception and reports a PermissionError asking for ACCESS_FINE_LOCATION.
     */
    private void reportPermissionError(SecurityException e) {
        if (Log.isLoggable(TAG, Log.ERROR)) {
            Log.e(TAG, "INVALID location permission. You need to use ACCESS_FINE_LOCATION with geofence", e);
        }
        this.notifyError(new ObveFenError(ObveFenError.Type.PermissionError, "missing_location_permission",
                "Please add ACCESS_FINE_LOCATION permission to use geofence service!", null));
    }

    /**
     * Builds the PendingIntent on each call. Because the request code and target service are the
     * same, Android hands back a matching PendingIntent, so removal finds what was added. Changing
     * geofenceServiceClass between an add and a remove makes the intents differ.
     */
    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(this.context, this.geofenceServiceClass);
        return PendingIntent.getService(this.context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Public so that the code handling geofence intents can forward triggers; without a listener
     * it only logs.
     */
    public final void notifyEventTriggered(TriggeredEvent event) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence event is triggered!");
        }

        if (listener != null) {
            this.listener.onGeofenceEventTriggered(event);
        }

    }

    /**
     * Every error report passes through here; it is a no-op apart from logging when no listener is
     * set.
     */
    private void notifyError(ObveFenError e) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Notify geofence error! " + e.getMessage());
        }
        if (this.listener != null) {
            this.listener.onError(e);
        }
    }

    /**
     * apply() writes the preference asynchronously, but later reads in this process already see
     * the new value.
     */
    private void saveBoolean(String key, boolean newValue) {
        SharedPreferences sharedPreferences = this.context.getSharedPreferences("com.obvefen.geofence", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean(key, newValue);
            editor.apply();
        }
    }

    /**
     * Clear all geofence events list.
     */
    public final void clearEvents() {
        // Only the sorted list is replaced; eventMap and the registered geofences stay. The next
        // location update sees an empty list and starts the fetch and retry path again.
        this.events = new ArrayList<GeofenceEvent>();
    }

    /**
     * <p>Set geofence events count for monitoring automatically. Values not greater than 0 are ignored.</p>
     *
     * @param maxEventsCount max events count
     */
    public final void setEventsCount(int maxEventsCount) {
        // Values of 0 or less are ignored. A new value takes effect on the next updateGeofences,
        // and stopGeofenceService resets it to 50.
        if (maxEventsCount > 0) {
            this.maxEventsCount = maxEventsCount;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "Geofence events count sets to: %d.", this.maxEventsCount));
            }
        }
    }

    /**
     * Set location update interval.
     *
     * @param interval the new desired location update interval: long in ms
     */
    public final void setLocationUpdateInterval(long interval) {
        // Accepts 0 up to one hour inclusive; the value is used only when onConnected next builds
        // a LocationRequest.
        if ((interval >= 0) && (interval <= DateUtils.HOUR_IN_MILLIS)) {
            this.locationUpdateInterval = interval;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG,
                        String.format(Locale.US, "Geofence location update interval sets to: %d.", this.locationUpdateInterval));
            }
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence location update interval sets failed! Will use system default value.");
            }
        }
    }

    /**
     * Set the fastest location update interval
     *
     * @param interval long: new desired fastest location update interval in ms.
     */
    public final void setFastestLocationUpdateInterval(long interval) {
        // Same range and timing rule as the regular interval.
        if ((interval >= 0) && (interval <= DateUtils.HOUR_IN_MILLIS)) {
            this.fastestLocationUpdateInterval = interval;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "Geofence fastest location update interval sets to: %d.",
                        this.fastestLocationUpdateInterval));
            }
        } else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence fastest location update interval sets failed! Will use system default value.");
            }
        }
    }

    /**
     * set default server retry times(instead of default value 50)
     * @param retryTimes times
     */
    public final void setDefaultRetryTimes(int retryTimes) {
        // Values of -1 and above are accepted. With 0, the first location update that finds an
        // empty list stops the service. With -1 the counter, which starts at 0 and only grows,
        // never equals the limit, so fetches continue on every update while the list is empty.
        if (retryTimes < -1) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Geofence default retry times sets failed! Will use system default value.");
            }
        } else {
            this.defaultRetryTimes = retryTimes;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, String.format(Locale.US, "Geofence default retry times sets to: %d.", this.defaultRetryTimes));
            }
        }
    }

    /**
     * If you want to use your own geofence service, you can replace ObveFen's by using this method.
     * @param serviceClass your service class
     */
    public final void setCustomGeofenceService(Class serviceClass) {
        // The check passes for GeofenceIntentService itself as well as for its subclasses.
        if (GeofenceIntentService.class.isAssignableFrom(serviceClass)) {
            this.geofenceServiceClass = serviceClass;
        } else {
            Log.e(TAG, new ObveFenError("Please set a custom geofnece service only extends from " +
                    "com.obvefen.api.geofence.service.GeofenceIntentService!").getMessage());
        }
    }

    /**
     * Returns the context captured when the singleton was created.
     */
    public final Context getContext() {
        return this.context;
    }
}
