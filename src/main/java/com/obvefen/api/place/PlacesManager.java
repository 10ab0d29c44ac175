package com.obvefen.api.place;

import android.location.Location;
import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Coordinates;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseController;
import com.obvefen.core.place.PlacesController;
import com.obvefen.core.place.data.CorePlace;

import java.util.Collections;
import java.util.List;

/**
 * Public entry point for place lookups and check-ins. Requests go to PlacesController, and its
 * results come back through the FromPlacesController callbacks. Those callbacks are re-posted to
 * handler and passed on to the registered PlacesListener.
 */
public class PlacesManager extends BaseController implements PlacesController.FromPlacesController {

    // define
    private static final int    DEFAULT_LIMIT = 100; // default limit
    /**
     * These are the values the one-argument fetchPlaces promises: up to 100 places within 150
     * meters.
     */
    private static final int    DEFAULT_RADIUS = 150; // radius in meters
    private static final String TAG = "ObveFen.Place";

    // controller that performs the place requests
    private final PlacesController _placesController;

    /**
     * Must not be called from outside of the API. An instance to this class will be obtained
     * from ObveFen.
     */
    public PlacesManager(Session session) {
        // Instances are meant to come from ObveFen. A null session throws IllegalStateException
        // instead of producing a manager.
        if (session == null) {
            _placesController = null;
            throw new IllegalStateException("Can't call constructor.  Get from ObveFen");
        } else {
            // assign the places controller
            _placesController = new PlacesController(this);
        }
    }

    /**
     * Retrieves a list of Places near the user.  Retrieves up to 100 places within 150 meters.
     * A listener must be registered to receive the list of places.
     * @param location Location object containing details relevant to the user's current location.
     * @return boolean result of the operation.  Result is reported through listener. True if
     * successful.
     */
    public boolean fetchPlaces(Location location) {
        boolean success = false;

        if (_placesController == null) {
            Log.e(TAG, "Failed! Please make sure to get places manager from ObveFen class.");
        } else if (location == null) {
            Log.e(TAG, "Failed! Please make sure to provide valid location.");
        } else {
            // Uses the fixed radius and limit with no category filter. The location's accuracy is
            // passed along with the point.
            Coordinates coords = new Coordinates(location.getLatitude(), location.getLongitude(), DEFAULT_RADIUS, location.getAccuracy());
            _placesController.fetchPlaces(coords, DEFAULT_LIMIT, null);
            success = true;
        }

        // True only means the request was handed to the controller. The places, or an error,
        // arrive later through the listener.
        return success;
    }


    /**
     * Retrieves Places.  A listener must be registered to receive the list of places.
     * @param location Location object containing details relevant to the user's current location.
     * @param radius Integer radius in meters around the center point.
     * @param limit Integer maximum number of records to return in a single response.
     * @param category String category name if only fetching places in the category.
     * @return boolean result of the operation.  Result is reported through listener. True if
     * successful.
     */
    public boolean fetchPlaces(Location location, int radius, int limit, String category) {
        boolean success = false;
        // Check for places controller being null.
        if(null == _placesController) {
            Log.e(TAG, "Failed! Please make sure to get places manager from ObveFen class.");
        } else
        {
            if (location == null) {
                Log.e(TAG, "Failed! Please make sure to provide valid location.");
            } else {
                // Only the radius is checked here. Limit and category reach the controller as
                // given.
                if (radius <= 0 ) {
                    Log.e(TAG, "Failed! Radius needs to be > 1 to fetch places.");
                } else {
                    Coordinates coord = new Coordinates( location.getLatitude(), location.getLongitude(), radius, location.getAccuracy() );
                    _placesController.fetchPlaces( coord, limit, category );
                    success = true;
                }
            }
        }

        return success;
    }

    /**
     * Returns list of places.
     * @return List of Places, or <code>null</code> if the manager was not obtained from ObveFen.
     */
    public List<Place> getPlaces() {
        List<Place> places = null;

        if (_placesController == null) {
            Log.e(TAG, "Failed! Please make sure to get places manager from ObveFen class.");
        } else {
            // Callers get a read-only view, so they cannot change the controller's list. Later
            // changes the controller makes still show through it.
            places = Collections.unmodifiableList(_placesController.getPlaces());
        }

        return places;
    }

    /**
     * Checks in user into a place.
     * @param place that the user checked in to.
     * @return boolean result of the operation.  True if the check in was started.
     */
    public boolean checkIn(Place place) {
        boolean success = false;

        if (_placesController == null) {
            Log.e(TAG, "Failed! Please make sure to get places manager from ObveFen class.");
        } else {
            // Only Place objects that are CorePlace instances can be checked in, because any other
            // implementation fails this cast. A null place is passed on unchanged.
            _placesController.checkIn( (CorePlace)place );
            success = true;
        }

        return success;
    }

    @Override
    public void onPlacesFetched(final List<Place> places) {
        // The callback is posted so the listener runs on handler's thread rather than the
        // controller's. The listener is looked up when the task runs, so one cleared in the
        // meantime receives nothing.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((PlacesListener) _developerListener.get()).onPlacesFetched(Collections.unmodifiableList(places));
                }
            }
        });
    }

    @Override
    public void onCheckedIn(final CheckinResult checkinResult) {
        // Same posting and listener check as onPlacesFetched.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((PlacesListener) _developerListener.get()).onCheckedIn(checkinResult);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError err) {
        // Same posting and listener check as onPlacesFetched.
        handler.post(new Runnable() {
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((PlacesListener) _developerListener.get()).onFailure(err);
                }
            }
        });
    }

}
