/*
 * Tests PlacesManager fetches and check-ins against the PlatformServer, signed in as a new
 * anonymous user. Place and check-in callbacks go to events and are read through answer. User
 * updates go to userUpdates instead, so a change in points can be awaited without being taken for
 * a check-in reply. platform.ledger is read per user ID to see the point entries the platform
 * recorded.
 */
package com.obvefen.commerce;

import android.location.Location;

import com.obvefen.PlatformTestCase;
import com.obvefen.api.ObveFen;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.UserListener;
import com.obvefen.api.identity.UserManager;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.place.PlacesListener;
import com.obvefen.api.place.PlacesManager;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Place;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** B10: places near a point and check-ins against the stand-in's catalogue. */
public class PlacesTest extends PlatformTestCase {
    private final PlacesListener listener = new PlacesListener() {
        public void onPlacesFetched(List<Place> places) { events.add(places); }
        public void onCheckedIn(CheckinResult result) { events.add(result); }
        public void onFailure(ObveFenError error) { events.add(error); }
    };
    private final List<SMPUser> userUpdates = new ArrayList<>();
    private final UserListener userListener = new UserListener() {
        public void onUserUpdated(SMPUser user, Set<String> attributes) { userUpdates.add(user); }
        // Failures here are not recorded; the test waits on userUpdates instead.
        public void onFailure(ObveFenError error) { }
    };
    private PlacesManager places;

    @Before
    public void setUp() {
        signIn();
        places = ObveFen.getInstance().getPlacesManager();
        places.setListener(listener);
    }


    /**
     * Sets only latitude and longitude; the provider name is a fixed label.
     */
    private static Location at(double lat, double lng) {
        Location location = new Location("test");
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void checkInCreditsPointsOnceAndOnlyNearby() {
        UserManager.getInstance().setListener(userListener);
        List<Place> around = answer(() -> places.fetchPlaces(at(45.5030, -73.5660), 2000, 10, null));
        Place far = around.stream().filter(p -> p.getName().equals("Market Hall")).findFirst().get();
        assertEquals(Place.CheckinStatus.TOOFAR, far.getCheckinStatus());
        assertEquals("too_far", ((ObveFenError) answer(() -> places.checkIn(far))).getCode());

        // Uses the overload that takes only a location; Harbour Cafe must come first in its
        // result.
        List<Place> here = answer(() -> places.fetchPlaces(at(45.5030, -73.5660)));
        assertEquals("Harbour Cafe", here.get(0).getName());

        CheckinResult result = answer(() -> places.checkIn(here.get(0)));
        assertEquals("blocked_checkable", result.getState());
        assertEquals("Checked in at Harbour Cafe", result.getMessage().getHeader());
        // Reads the local user's points only once userUpdates has an entry, so the assertion does
        // not race the user's refresh.
        await("user update", () -> !userUpdates.isEmpty());
        assertEquals(50, UserManager.getInstance().getCurrentUser().getAvailablePoints());
        // The platform's own record shows one entry of 50 points for this user.
        assertEquals(50, platform.ledger.get(UserManager.getInstance().getCurrentUser().getID()).get(0).get("points"));

        ObveFenError again = answer(() -> places.checkIn(here.get(0)));
        assertEquals("Already checked in at Harbour Cafe", again.getMessage());
        // The refused second check-in leaves the ledger at one entry, so the points were credited
        // only once.
        assertEquals(1, platform.ledger.get(UserManager.getInstance().getCurrentUser().getID()).size());
    }
}
