/*
 * The platform stand-in's URLs for geofence events and triggers, under /api/v1/apps/:appid (those
 * marked * are not named by the SDK's code and were chosen here):
 *   GET  /geofence_events?lat&lng&radius&limit*  the catalogue's events within radius metres of
 *                            lat,lng, nearest first, at most limit of them, grouped by name:
 *                            {name: [[lat, lng, radius, trigger (0 exit, 1 enter, 2 dwell), delay s, {metadata}], ..]}
 *   POST /geofence_events/triggers*  {"trigger": {"event", "lat", "lng", "transition"}}: recorded in
 *                            geofenceTriggers with the user; an event the catalogue lacks is refused
 */
package com.obvefen.platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class GeofenceRoutes {
    private GeofenceRoutes() {
    }

    static void register(PlatformServer platform) {
        platform.route("GET", "/geofence_events", call -> eventsNear(platform, call));
        platform.route("POST", "/geofence_events/triggers", call -> trigger(platform, call));
    }

    private static Object eventsNear(PlatformServer platform, PlatformServer.Call call) throws PlatformServer.PlatformError {
        double lat;
        double lng;
        double radius;
        int limit;
        try {
            lat = Double.parseDouble(call.query.get("lat"));
            lng = Double.parseDouble(call.query.get("lng"));
            radius = Double.parseDouble(call.query.get("radius"));
            limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : Integer.MAX_VALUE;
        } catch (NullPointerException | NumberFormatException e) {
            throw new PlatformServer.PlatformError("invalid_location", "lat, lng and radius are required numbers");
        }
        List<Map<String, Object>> near = new ArrayList<>();
        for (Map<String, Object> event : platform.catalogueList("geofence_events")) {
            if (distance(event, lat, lng) <= radius) {
                near.add(event);
            }
        }
        near.sort(Comparator.comparingDouble(event -> distance(event, lat, lng)));
        Map<String, List<Object>> answer = new LinkedHashMap<>();
        for (Map<String, Object> event : near.subList(0, Math.min(limit, near.size()))) {
            answer.computeIfAbsent((String) event.get("name"), k -> new ArrayList<>()).add(List.of(
                    event.get("lat"), event.get("lng"), event.get("radius"), event.get("trigger"), event.get("delay"),
                    event.getOrDefault("metadata", Map.of())));
        }
        return answer;
    }

    private static double distance(Map<String, Object> event, double lat, double lng) {
        return PlatformServer.distance(lat, lng, ((Number) event.get("lat")).doubleValue(), ((Number) event.get("lng")).doubleValue());
    }

    private static Object trigger(PlatformServer platform, PlatformServer.Call call) throws PlatformServer.PlatformError {
        Map<String, Object> trigger = new LinkedHashMap<>(call.part("trigger"));
        Object name = trigger.get("event");
        if (platform.catalogueList("geofence_events").stream().noneMatch(event -> event.get("name").equals(name))) {
            throw new PlatformServer.PlatformError("unknown_event", "No geofence event named " + name);
        }
        trigger.put("user_id", call.userId());
        trigger.put("created_at", PlatformServer.now());
        platform.geofenceTriggers.add(trigger);
        return Map.of("trigger", trigger);
    }
}
