/*
 * Drives the SDK's geofencing under Robolectric, with the device's position set through
 * LocationServices.setDeviceLocation and every GeofenceListener callback recorded as a string in
 * heard. Before each test, newProcess reflects into the core GeofenceManager to disconnect its
 * GoogleApiClient and clear its singleton, then resets the api-level manager, so each test begins
 * as a new process would. Services the SDK starts are taken from the shadow application and run by
 * hand with Robolectric.buildService, so a test must run each service it expects before awaiting
 * what that service produces.
 */
package com.obvefen.geofence;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.GeofenceListener;
import com.obvefen.api.geofence.GeofenceManager;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.api.geofence.data.TriggeredEvent;
import com.obvefen.api.geofence.service.GeofenceIntentService;
import com.obvefen.api.geofence.service.GeofenceLocationService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * B16: the device near two of the catalogue's four events (the others are over 1609 km away).
 */
public class GeofenceTest extends PlatformTestCase {
    /**
     * A CopyOnWriteArrayList because the tests poll it with await while callbacks append to it.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private final GeofenceListener listener = new GeofenceListener() {
        @Override
        public void onGeofenceServiceStarted() {
            heard.add("started");
        }

        @Override
        public void onGeofenceServiceStopped() {
            heard.add("stopped");
        }

        @Override
        public void onGeofenceEventsUpdated(List<GeofenceEvent> events) {
            List<String> names = new ArrayList<>();
            for (GeofenceEvent event : events) {
                names.add(event.getEventName());
            }
            // Names join through List.toString, e.g. "[Union Station Lobby, Harbourfront Pier]",
            // the exact string the tests wait for, so event order matters.
            heard.add(names.toString());
        }

        @Override
        public void onGeofenceEventTriggered(TriggeredEvent event) {
            // The latitude is printed by string concatenation of a double, so 43.645 appears as
            // "43.645".
            heard.add("triggered " + event.getGeofenceEvent().getEventName() + " at " + event.getLocation().getLatitude());
        }

        @Override
        public void onError(ObveFenError err) {
            heard.add("error " + err.getMessage());
        }
    };

    /**
     * Ends the SDK's geofencing as the end of the app's process does: its connection goes, and the
     * next use builds it again from its preferences.
     */
    @Before
    public void newProcess() throws Exception {
        // Reads the private static "instance" field; renaming it makes this throw
        // NoSuchFieldException before any test runs.
        Field instance = com.obvefen.core.geofence.GeofenceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object old = instance.get(null);
        // Null when no earlier test created the manager, and then there is no connection to end.
        if (old != null) {
            Field client = old.getClass().getDeclaredField("apiClient");
            client.setAccessible(true);
            ((GoogleApiClient) client.get(old)).disconnect();
        }
        // The connection is ended before the singleton is cleared, so the dropped instance keeps
        // no live client.
        instance.set(null, null);
        GeofenceManager.reset();
    }

    @Test
    public void registersNearbyEventsTriggersAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        moveTo(43.6440, -79.3806); // 145 m south of Union Station Lobby (radius 100 m)
        GeofenceManager geofence = GeofenceManager.getInstance(app);
        geofence.startGeofenceService(listener);
        // The start intent the manager issued is fed to the service; nextStarted first asserts
        // that it targets this class.
        ServiceController<GeofenceLocationService> service = Robolectric.buildService(GeofenceLocationService.class,
                nextStarted(GeofenceLocationService.class)).create().startCommand(0, 1);
        await("events registered", () -> heard.contains("[Union Station Lobby, Harbourfront Pier]"));
        // "started" is heard before any event list.
        assertEquals("started", heard.get(0));

        moveTo(43.6450, -79.3806); // inside Union Station Lobby
        // Moving inside the lobby queues a GeofenceIntentService start, which is run here with the
        // intent the SDK issued.
        Robolectric.buildService(GeofenceIntentService.class, nextStarted(GeofenceIntentService.class)).create().startCommand(0, 2);
        await("trigger recorded", () -> platform.geofenceTriggers.size() == 1);
        assertEquals("Union Station Lobby", platform.geofenceTriggers.get(0).get("event"));
        assertEquals(43.645, (Double) platform.geofenceTriggers.get(0).get("lat"), 1e-6);
        await("trigger heard", () -> heard.contains("triggered Union Station Lobby at 43.645"));

        moveTo(49.3050, -123.1360); // Vancouver: fetched again, only Stanley Park Gate is near
        // Only the last entry is checked, so this waits for the new list rather than matching an
        // earlier one.
        await("events near the new place", () -> heard.get(heard.size() - 1).equals("[Stanley Park Gate]"));

        geofence.stopGeofenceService();
        // Stopping issues a stopService for the location service, but "stopped" is heard only once
        // the service is destroyed.
        assertEquals(GeofenceLocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals("stopped", heard.get(heard.size() - 1));
        assertFalse(geofence.isStarted());
        moveTo(49.2990, -123.1360); // inside Stanley Park Gate, no longer watched
        // After the stop, entering the gate starts no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aRestartedProcessRegistersItsSavedEventsAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        moveTo(43.6440, -79.3806);
        // Started through the core manager directly, so the saved events come from its
        // preferences.
        com.obvefen.core.geofence.GeofenceManager.getInstance(app).startGeofenceService(listener);
        assertEquals("started", heard.get(0));
        await("events registered", () -> heard.contains("[Union Station Lobby, Harbourfront Pier]"));

        // The process ends while the service is started; the service's restart brings it back.
        newProcess();
        GeofenceManager.getInstance(app).setGeofenceListener(listener);
        // Started with no intent, as a restart of the service would be; this rebuilds the manager
        // from its saved preferences.
        Robolectric.buildService(GeofenceLocationService.class).create().startCommand(0, 1);
        com.obvefen.core.geofence.GeofenceManager restarted = com.obvefen.core.geofence.GeofenceManager.getInstance(app);
        // The restored map holds the two events saved before the restart.
        assertEquals(2, restarted.getEventMap().size());
        // Cleared so the await below only sees a registration made after the restart.
        heard.clear();
        await("events registered again", () -> heard.contains("[Union Station Lobby, Harbourfront Pier]"));

        moveTo(49.3050, -123.1360); // Vancouver: the saved events are out of range now
        await("events near the new place", () -> heard.contains("[Stanley Park Gate]"));
        // The event map shrinks to the one event near the new place.
        assertEquals(1, restarted.getEventMap().size());
        restarted.stopGeofenceService();
    }

    private static void moveTo(double lat, double lng) {
        Location location = new Location("gps");
        location.setLatitude(lat);
        location.setLongitude(lng);
        LocationServices.setDeviceLocation(location);
    }

    /**
     * Each call consumes one started intent, so the calls must match the order in which the
     * services were started.
     */
    private static Intent nextStarted(Class<?> service) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }
}
