/*
 * Sends the session's background requests to the platform: logged actions, the push token,
 * geofence triggers, and the fetch of geofence events near a location. Each public method wraps
 * its arguments in a body or parameter object and queues it through ApiController under one
 * SESSION_KINDS target. baseURL then picks the endpoint for that target. onComplete reads the
 * answer: status errors and parse failures go to the weakly held listener, fetched geofence events
 * go to GeofenceManager, and the other answers are only logged.
 */
package com.obvefen.core;

import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.geofence.data.GeofenceEvent;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.geofence.GeofenceManager;
import com.obvefen.json.JsonWrapper;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.ParamsProvider;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import org.json.JSONObject;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The session's own requests: logged actions, the push token, and the geofence events near the
 * device with the triggers the device reports.
 */
public class SessionController extends ApiController {
    private static final String TAG = "ObveFen.SessionCtrlr";

    /**
     * These four targets are what baseURL and onComplete branch on, and they tie each queued
     * request to its endpoint.
     */
    public enum SESSION_KINDS implements RequestProcessor.RequestTarget {
        LOG_ACTION, PUSH_TOKEN, GEOFENCE_EVENTS, GEOFENCE_TRIGGER
    }

    public SessionController(ControllerListener listener) {
        super(listener);
    }

    public void logAction(String name, int count, JSONObject payload) {
        postHttp(SESSION_KINDS.LOG_ACTION, new ActionRequest(name, count, payload));
    }

    public void sendRegistrationToken(String token) {
        postHttp(SESSION_KINDS.PUSH_TOKEN, new PushTokenRequest(token));
    }

    public void requestGeofenceEvents(Location location, int radius, int limit, String offlineUrl) {
        getHttp(SESSION_KINDS.GEOFENCE_EVENTS, new GeofenceEventsFetch(location, radius, limit, offlineUrl));
    }

    public void reportGeofenceTrigger(Location location, GeofenceEvent event) {
        postHttp(SESSION_KINDS.GEOFENCE_TRIGGER, new TriggerRequest(location, event));
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable e,
                           int status, Map<String, List<String>> headers, Map params) {
        try {
            // Gson returns null for empty content, which is reported as malformed JSON rather than
            // passed on as a map.
            Map map = _gson.fromJson(response.getContent(), Map.class);
            if (map == null) {
                onFailure(new ObveFenError(String.format(Locale.US, "Malformed Json returned: [%s]", response.getContent())));
                return;
            }
            // ResponseStatus takes the "error" and "errors" keys out of the map. When only "error"
            // is present, the reported code is null and the message is "UNKNOWN issue".
            ResponseStatus responseStatus = new ResponseStatus(map);
            if (!responseStatus.checkStatus()) {
                Map errors = responseStatus.errors;
                onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                        errors == null ? null : CoreUtils.asString(errors.get("code")),
                        errors == null ? "UNKNOWN issue" : (String) errors.get("message"), responseStatus.getRaw()));
            } else if (target == SESSION_KINDS.GEOFENCE_EVENTS) {
                // The events are parsed again from the raw content. If no GeofenceManager instance
                // is available, they are dropped.
                GeofenceManager manager = GeofenceManager.getInstance(Session.getSession().getApplicationContext());
                if (manager != null) {
                    manager.onEventsResponse(JsonWrapper.parse(response.getContent()));
                }
            } else {
                // The bodies of action, token and trigger answers are not used; a passing status
                // is all that matters.
                Log.d(TAG, String.format("%s sent", target));
            }
        } catch (Exception ex) {
            // Any exception raised while reading or handing on the answer becomes a hard error of
            // type Unknown, so it never reaches the request thread.
            onFailure(new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown, null, "Session Response Failed", ex, null));
        }
    }

    private void onFailure(ObveFenError error) {
        // The listener is held weakly; once it has been collected, the error is silently dropped.
        ControllerListener listener = _managerListener.get();
        if (listener != null) {
            listener.onFailure(error);
        }
    }

    @Override
    public void baseURL(RequestBuilder builder) {
        // Each target maps to one templated path with :host and :appid placeholders. A target not
        // listed here leaves the URL unset.
        Object target = builder.getTarget();
        if (target == SESSION_KINDS.LOG_ACTION) {
            builder.setUrl(":host/api/v1/apps/:appid/actions");
        } else if (target == SESSION_KINDS.PUSH_TOKEN) {
            builder.setUrl(":host/api/v1/apps/:appid/me/push_tokens");
        } else if (target == SESSION_KINDS.GEOFENCE_EVENTS) {
            // This cast holds because requestGeofenceEvents is the only place that queues this
            // target, and it always passes a GeofenceEventsFetch. A non-null offline URL replaces
            // the platform path entirely.
            String offlineUrl = ((GeofenceEventsFetch) builder.getData()).offlineUrl;
            builder.setUrl(offlineUrl != null ? offlineUrl : ":host/api/v1/apps/:appid/geofence_events");
        } else if (target == SESSION_KINDS.GEOFENCE_TRIGGER) {
            builder.setUrl(":host/api/v1/apps/:appid/geofence_events/triggers");
        }
    }

    static class ActionRequest {
        /**
         * Gson writes fields by name, so the body is {"action": {"name": .., "count": ..,
         * "payload": ..}}. A null payload is left out under Gson's default settings.
         */
        private final Action action = new Action();

        ActionRequest(String name, int count, JSONObject payload) {
            action.name = name;
            action.count = count;
            // Gson would write a JSONObject's internals, so the payload travels as a plain map.
            action.payload = payload == null ? null : new Gson().fromJson(payload.toString(), Map.class);
        }

        static class Action {
            private String name;
            private int count;
            private Map payload;
        }
    }

    static class PushTokenRequest {
        private final String token;
        /**
         * Gson serializes this field too, so every token is tagged with the android platform.
         */
        private final String platform = "android";

        PushTokenRequest(String token) {
            this.token = token;
        }
    }

    static class GeofenceEventsFetch implements ParamsProvider {
        private final double lat;
        private final double lng;
        private final int radius;
        private final int limit;
        final String offlineUrl;

        GeofenceEventsFetch(Location location, int radius, int limit, String offlineUrl) {
            // The location must not be null here: its coordinates are read at once.
            this.lat = location.getLatitude();
            this.lng = location.getLongitude();
            this.radius = radius;
            this.limit = limit;
            this.offlineUrl = offlineUrl;
        }

        /**
         * An offline URL is fetched as it is.
         */
        @Override
        public String toParams() {
            if (offlineUrl != null) {
                return null;
            }
            // Locale.US keeps a decimal point regardless of the device language, and %f always
            // prints six decimals. For example, 43.65, -79.38, 500 and 10 give
            // "lat=43.650000&lng=-79.380000&radius=500&limit=10".
            return String.format(Locale.US, "lat=%f&lng=%f&radius=%d&limit=%d", lat, lng, radius, limit);
        }
    }

    static class TriggerRequest {
        private final Trigger trigger = new Trigger();

        TriggerRequest(Location location, GeofenceEvent event) {
            trigger.event = event.getEventName();
            // When no device location is given, the event's own coordinates are sent in its place.
            trigger.lat = location == null ? event.getLatitude() : location.getLatitude();
            trigger.lng = location == null ? event.getLongitude() : location.getLongitude();
            // The trigger type is sent as its text form, for example 1 becomes "1".
            trigger.transition = String.valueOf(event.getTriggerType());
        }

        static class Trigger {
            private String event;
            private double lat;
            private double lng;
            private String transition;
        }
    }
}
