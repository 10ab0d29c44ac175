/*
 * Fetches nearby places and posts check-ins for them over HTTP, then reports the results to a
 * listener that must implement FromPlacesController. fetchPlaces and checkIn pass a request kind
 * and a ParamsProvider to the base controller's getHttp or postHttp. baseURL supplies the endpoint
 * for each kind, and onComplete or onRequestFailed receives the outcome. A successful fetch
 * replaces the cached list that getPlaces returns. A successful check-in pushes the user's new
 * point balance into Session and UserController. checkIn stores the place id before posting,
 * because the check-in URL built in baseURL reads it from the shared placeId field.
 */
package com.obvefen.core.place;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.api.place.data.Coordinates;
import com.obvefen.api.place.data.Place;
import com.obvefen.core.Session;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.identity.UserController;
import com.obvefen.core.place.data.CheckInRequest;
import com.obvefen.core.place.data.CorePlace;
import com.obvefen.core.place.results.CoreCheckinResult;
import com.obvefen.core.place.results.PlaceResult;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.ParamsProvider;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlacesController extends ApiController {

    private static final String TAG = "ObveFen.Place";
    /**
     * Set by checkIn and read when baseURL builds the CHECKIN path, so it holds the id from the
     * most recent checkIn call.
     */
    private String placeId;

    /**
     * Request kinds carried through the base request machinery; baseURL and onComplete branch on
     * them to choose the endpoint and the result parser.
     */
    public enum PLACE_KINDS implements RequestProcessor.RequestTarget {
        FETCH_PLACES, CHECKIN
    }

    /**
     * Holds the result of the last successful fetch. It is replaced as a whole rather than merged,
     * and getPlaces empties it when userIsChanged is true.
     */
    private List<Place> _latestPlaces = new ArrayList<>();

    /**
     * The listener given to the constructor must implement these callbacks, because onComplete and
     * onRequestFailed cast the stored listener to this type.
     */
    public interface FromPlacesController extends ApiController.ControllerListener {
        void onPlacesFetched(List<Place> places);

        void onCheckedIn(CheckinResult result);
    }

    public PlacesController(ControllerListener listener) {
        super(listener);
    }

    /**
     * Fetch places nearby with given coordinates
     *
     * @param coordinates Coordinates (Lat,Lng)
     * @param limit       number of places to fetch
     * @param filterBy    filter id, may be null
     */
    public void fetchPlaces(final Coordinates coordinates, final int limit, String filterBy) {
        // PlaceFetch.toParams turns coordinates and limit into the query string; a null filterBy
        // leaves out the filter_by parameter.
        getHttp(PLACE_KINDS.FETCH_PLACES, new PlaceFetch(limit, coordinates, filterBy));
    }

    /**
     * @param builder builder
     */
    @Override
    public void baseURL(final RequestBuilder builder) {
        // Any target other than the two kinds leaves the builder's URL unchanged.
        if (builder.getTarget().equals(PLACE_KINDS.FETCH_PLACES)) {
            builder.setUrl(":host/api/v1/apps/:appid/places");
        } else if (builder.getTarget().equals(PLACE_KINDS.CHECKIN)) {
            // placeId is inserted as-is, so this path depends on checkIn having set it before the
            // request was posted.
            builder.setUrl(String.format(":host/api/v1/apps/:appid/places/%s/check_ins", placeId));
        }
    }

    /**
     * @param target         kind of request
     * @param response       http response
     * @param throwable      request error
     * @param status         http status
     * @param headers        response headers
     * @param params         params of this request
     */
    @Override
    public void onComplete(final RequestProcessor.RequestTarget target, final HttpResponse response, final Throwable throwable, final int status, final Map<String, List<String>> headers, final Map params) {
        final PlacesController.FromPlacesController listener;
        // The listener is reached through a reference whose get() can return null. When it does,
        // the whole response is dropped, including the point-balance update below.
        listener = _managerListener != null && _managerListener.get() != null ? (PlacesController.FromPlacesController) this._managerListener.get() : null;
        if (null != listener) {
            try {
                // An exception thrown by parsing or by any listener callback inside this try ends
                // in the catch and is reported as a generic failure.
                Map rawResponse = this._gson.fromJson(response.getContent(), Map.class);
                // A null parse result, for example from empty content, is reported with the raw
                // body included in the message.
                if (rawResponse == null) {
                    listener.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent())));
                } else {
                    ResponseStatus responseStatus = new ResponseStatus(rawResponse);
                    // checkStatus judges success from the decoded body itself; this method never
                    // reads the HTTP status argument.
                    if (responseStatus.checkStatus()) {
                        if (target == PLACE_KINDS.FETCH_PLACES) {
                            final PlaceResult placeResult = PlaceResult.make(rawResponse);
                            if (placeResult != null) {
                                // updateUserID runs before the new list is stored; getPlaces later
                                // clears that list when userIsChanged returns true.
                                updateUserID();
                                _latestPlaces = placeResult.getPlaces();
                                listener.onPlacesFetched(_latestPlaces);
                            } else {
                                listener.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                            }
                        } else if (target == PLACE_KINDS.CHECKIN) {
                            CoreCheckinResult coreCheckinResult = CoreCheckinResult.make(rawResponse);
                            if (coreCheckinResult != null) {
                                // onCheckedIn fires before the user is checked, so a result
                                // without a user triggers onCheckedIn first and then onFailure.
                                listener.onCheckedIn(coreCheckinResult);
                                if (coreCheckinResult.getUser() != null) {
                                    // Propagate the new point balance to the session and the current user
                                    int points = coreCheckinResult.getUser().getAvailablePoints();
                                    Session.getInstance().setAvailablePoints(points);
                                    // When UserController.getInstance() is null, only the session
                                    // receives the new balance.
                                    if (null != UserController.getInstance()) {
                                        final Map<String, Object> deltas = new HashMap<>();
                                        deltas.put("available_points", points);
                                        deltas.put("test_points", coreCheckinResult.getUser().getTestPoints());
                                        UserController.getInstance().updateCurrentUserWithDeltas(deltas);
                                    }
                                } else {
                                    listener.onFailure(new ObveFenError(String.format("Cannot get user from result %s", response.getContent())));
                                }
                            } else {
                                listener.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                            }
                        }
                    } else {
                        // The response's error and errors maps are wrapped in an Errors helper,
                        // which prefers the errors map for the code, message and raw data.
                        Errors errors = new Errors(responseStatus.error, responseStatus.errors);
                        listener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
                    }
                }
            } catch (Exception ex) {
                // The caught exception itself is not passed on; the listener only sees this fixed
                // message.
                listener.onFailure(new ObveFenError("Places Response Failed"));
            }
        }
    }

    /**
     * @param error   error
     * @param data    request data
     */
    @Override
    public void onRequestFailed(final ObveFenError error, final Object data) {
        final PlacesController.FromPlacesController listener;
        listener = _managerListener != null && _managerListener.get() != null ? (PlacesController.FromPlacesController) this._managerListener.get() : null;
        if (null != listener) {
            // Transport-level failures pass the error through unchanged and leave the cached
            // places untouched.
            listener.onFailure(error);
        }
    }

    public void checkIn(final CorePlace place) {
        // The id is stored before posting so baseURL can put it in the check-in path.
        // CheckInRequest wraps the place's CheckinEvent and adds no query parameters.
        this.placeId = place.getID();
        postHttp(PLACE_KINDS.CHECKIN, new CheckInRequest(place));
    }

    /**
     * Get latest places
     *
     * @return List<Place> of places
     */
    public List<Place> getPlaces() {
        // clear() empties the same list object that earlier calls returned and that
        // onPlacesFetched received.
        if (userIsChanged()) {
            // purge data since it belongs to other user
            _latestPlaces.clear();
        }
        return _latestPlaces;
    }


    /**
     * Builds the query string for a fetch from the coordinates, the limit and an optional filter
     * id.
     */
    class PlaceFetch implements ParamsProvider {

        private final Coordinates location;
        private final int limit;
        private final String filterID;

        public PlaceFetch(final int limit, final Coordinates location, final String filterid) {
            this.location = location;
            this.limit = limit;
            this.filterID = filterid;
        }

        /**
         * @return String
         */
        @Override
        public String toParams() {
            // Locale.US keeps the limit in ASCII digits. Example: with limit 20 and filter abc,
            // the coordinates' own params are followed by &limit=20&filter_by=abc.
            String params = String.format(Locale.US, "%s&limit=%d", location.toParams(), this.limit);
            if (null != filterID) {
                params = String.format("%s&filter_by=%s", params, this.filterID);
            }
            return params;
        }
    }

    /**
     * data class for error handling and processing
     */
    static class Errors {
        /**
         * Fallback map used only by getRaw, and only when errors is null.
         */
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(final Map<String, Object> error, final Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        /**
         * Returns the errors map's code cast to String, or Unknown code when the map or the key is
         * missing.
         */
        public String getCode() {
            if (null != errors && errors.get("code") != null) {
                return (String) errors.get("code");
            }
            return "Unknown code";
        }

        /**
         * A top-level message wins. Otherwise the entries of the nested check_in map are joined in
         * iteration order. Example: {distance=far, time=locked} gives " distance far, time
         * locked", with a leading space because the first separator is empty.
         */
        public String getMessage() {
            if (null != errors) {
                if (errors.get("message") != null) {
                    return (String) errors.get("message");
                }
                if (errors.get("check_in") != null) {
                    final Map<String, Object> e = (Map<String, Object>) errors.get("check_in");
                    String message = "";
                    for (final Map.Entry<String, Object> ee : e.entrySet()) {
                        message += String.format("%s %s %s", message.length() > 0 ? "," : "", ee.getKey(), ee.getValue());
                    }
                    return message;
                }
            }
            return "UNKNOWN issue";
        }

        /**
         * Prefers the errors map and falls back to error, so the ObveFenError carries whichever
         * map is present.
         */
        public Map<String, Object> getRaw() {
            return null != errors ? errors : error;
        }
    }
}
