/*
 * The platform stand-in's URLs for loyalty cards and places with check-ins, under
 * /api/v1/apps/:appid:
 *   GET    /loyalty_retailers[?zip=]        the catalogue's retailers serving that zip, "linked" for the user,
 *                                           and {"data": {"zip"}}, the zip asked for ("" for none)
 *   POST   /loyalty_links                   {"loyalty_card": {"card_number", "retailer_id"}}: links a card
 *   GET    /loyalty_links                   the user's cards with their retailer
 *   DELETE /loyalty_links/:id               unlinks a card
 *   GET    /loyalty_transactions[?limit=&page=]  the catalogue's purchases on the user's linked cards
 *                                           (same retailer and card number), newest first
 *   GET    /places?lat=&lng=&radius=[&accuracy=][&limit=][&filter_by=]  places within radius metres,
 *                                           nearest first, with the user's check-in state there
 *   POST   /places/:id/check_ins            checks in from the point of the user's last places fetch
 * A place can be checked in within its accepted_distance, once every check_in_interval seconds; a
 * check-in credits its points to the user's ledger.
 */
package com.obvefen.platform;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

final class CommerceRoutes {
    private CommerceRoutes() {
    }

    static void register(PlatformServer platform) {
        // user id -> linked cards {"id", "card_number", "retailer_id"}
        Map<String, List<Map<String, Object>>> cards = new HashMap<>();
        // user id -> {lat, lng} of the last places fetch
        Map<String, double[]> locations = new HashMap<>();
        // user id -> place id -> epoch second of the last check-in
        Map<String, Map<String, Long>> checkIns = new HashMap<>();

        platform.route("GET", "/loyalty_retailers", call -> {
            List<Map<String, Object>> linked = PlatformServer.listOf(cards, call.requireUser());
            String zip = call.query.get("zip");
            List<Map<String, Object>> retailers = new ArrayList<>();
            for (Map<String, Object> retailer : platform.catalogueList("retailers")) {
                if (zip == null || zip.isEmpty() || ((List<?>) retailer.get("zips")).contains(zip)) {
                    retailers.add(retailer(retailer, linked));
                }
            }
            return Map.of("retailers", retailers, "data", Map.of("zip", zip == null ? "" : zip));
        });
        platform.route("POST", "/loyalty_links", call -> {
            List<Map<String, Object>> linked = PlatformServer.listOf(cards, call.requireUser());
            Map<String, Object> request = call.part("loyalty_card");
            Object number = request.get("card_number");
            Map<String, Object> retailer = PlatformServer.find(platform.catalogueList("retailers"), request.get("retailer_id"));
            if (retailer == null) {
                throw new PlatformServer.PlatformError("retailer_not_found", "Unknown retailer " + request.get("retailer_id"),
                        Map.of("loyalty_card", Map.of("retailer_id", "is unknown")));
            }
            if (!(number instanceof String) || ((String) number).isEmpty()) {
                throw new PlatformServer.PlatformError("invalid_card", "A card number is required",
                        Map.of("loyalty_card", Map.of("card_number", "is required")));
            }
            Map<String, Object> card = new LinkedHashMap<>();
            card.put("id", UUID.randomUUID().toString().substring(0, 8));
            card.put("card_number", number);
            card.put("retailer_id", retailer.get("id"));
            linked.add(card);
            return Map.of("loyalty_card", card(platform, card, linked));
        });
        platform.route("GET", "/loyalty_links", call -> {
            List<Map<String, Object>> linked = PlatformServer.listOf(cards, call.requireUser());
            List<Map<String, Object>> answer = new ArrayList<>();
            for (Map<String, Object> card : linked) {
                answer.add(card(platform, card, linked));
            }
            return Map.of("loyalty_cards", answer);
        });
        platform.route("DELETE", "/loyalty_links/([^/]+)", call -> {
            List<Map<String, Object>> linked = PlatformServer.listOf(cards, call.requireUser());
            Map<String, Object> card = PlatformServer.find(linked, call.params.get(0));
            if (card == null) {
                throw new PlatformServer.PlatformError("card_not_found", "No linked card " + call.params.get(0));
            }
            linked.remove(card);
            return Map.of("loyalty_card", card);
        });
        platform.route("GET", "/loyalty_transactions", call -> {
            List<Map<String, Object>> linked = PlatformServer.listOf(cards, call.requireUser());
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> purchase : platform.catalogueList("loyalty_transactions")) {
                for (Map<String, Object> card : linked) {
                    if (card.get("retailer_id").equals(purchase.get("retailer_id"))
                            && card.get("card_number").equals(purchase.get("card_number"))) {
                        Map<String, Object> transaction = new LinkedHashMap<>(purchase);
                        transaction.remove("retailer_id");
                        transaction.remove("card_number");
                        found.add(transaction);
                        break;
                    }
                }
            }
            found.sort(Comparator.comparing((Map<String, Object> t) -> (String) t.get("transaction_datetime")).reversed());
            return Map.of("loyalty_transactions", call.page(found));
        });

        platform.route("GET", "/places", call -> {
            double lat = call.number("lat", Double.NaN);
            double lng = call.number("lng", Double.NaN);
            if (Double.isNaN(lat) || Double.isNaN(lng)) {
                throw new PlatformServer.PlatformError("invalid_location", "lat and lng are required");
            }
            double radius = call.number("radius", 150);
            int limit = (int) call.number("limit", 0);
            String category = call.query.get("filter_by");
            locations.put(call.userId(), new double[]{lat, lng});
            Map<String, Long> mine = checkIns.computeIfAbsent(call.userId(), k -> new HashMap<>());
            List<Map<String, Object>> places = new ArrayList<>();
            for (Map<String, Object> place : platform.catalogueList("places")) {
                Map<String, Object> view = place(place, lat, lng, mine.get(place.get("id")));
                if (((Number) view.get("distance")).doubleValue() <= radius
                        && (category == null || category.equals(place.get("category")))) {
                    places.add(view);
                }
            }
            places.sort(Comparator.comparingLong(p -> (Long) p.get("distance")));
            return Map.of("places", limit > 0 && limit < places.size() ? places.subList(0, limit) : places);
        });
        platform.route("POST", "/places/([^/]+)/check_ins", call -> {
            Map<String, Object> user = call.requireUser();
            Map<String, Object> place = PlatformServer.find(platform.catalogueList("places"), call.params.get(0));
            if (place == null) {
                throw new PlatformServer.PlatformError("place_not_found", "No place " + call.params.get(0));
            }
            double[] at = locations.get(call.userId());
            if (at == null) {
                throw new PlatformServer.PlatformError("too_far", "Your location is unknown: fetch the places near you first");
            }
            Map<String, Long> mine = checkIns.computeIfAbsent(call.userId(), k -> new HashMap<>());
            Map<String, Object> view = place(place, at[0], at[1], mine.get(place.get("id")));
            String state = (String) view.get("state");
            if (state.startsWith("blocked")) {
                throw new PlatformServer.PlatformError("already_checked_in", "Already checked in at " + place.get("name"),
                        Map.of("check_in", Map.of("can_check_in_again_at", view.get("can_check_in_again_at"))));
            }
            if (state.endsWith("toofar")) {
                throw new PlatformServer.PlatformError("too_far", String.format(Locale.US, "%s is %s away, check in within %d m",
                        place.get("name"), view.get("distance_label"), ((Number) place.get("accepted_distance")).intValue()),
                        Map.of("check_in", Map.of("distance", view.get("distance"))));
            }
            mine.put((String) place.get("id"), System.currentTimeMillis() / 1000);
            int points = ((Number) place.get("points")).intValue();
            platform.addTransaction(user, points, "Check-in at " + place.get("name"), "achievement", "achievement", (String) place.get("id"));
            Map<String, Object> checkIn = (Map<String, Object>) place(place, at[0], at[1], mine.get(place.get("id"))).get("check_in");
            Map<String, Object> message = new LinkedHashMap<>();
            message.put("header", "Checked in at " + place.get("name"));
            message.put("description", points + " points");
            message.put("points", points);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("check_in", checkIn);
            answer.put("user", Map.of("id", user.get("id"), "available_points", user.get("available_points"),
                    "test_points", user.get("test_points")));
            answer.put("notification", Map.of("template", Map.of("type", "check_in", "message", message)));
            return answer;
        });
    }

    private static Map<String, Object> retailer(Map<String, Object> retailer, List<Map<String, Object>> linked) {
        Map<String, Object> answer = new LinkedHashMap<>(retailer);
        answer.remove("zips");
        answer.put("linked", linked.stream().anyMatch(card -> card.get("retailer_id").equals(retailer.get("id"))));
        return answer;
    }

    private static Map<String, Object> card(PlatformServer platform, Map<String, Object> card, List<Map<String, Object>> linked) {
        Map<String, Object> answer = new LinkedHashMap<>(card);
        answer.put("retailer", retailer(PlatformServer.find(platform.catalogueList("retailers"), card.get("retailer_id")), linked));
        return answer;
    }

    /**
     * A catalogue place as seen from (lat, lng) by a user who last checked in there at lastCheckIn
     * (epoch second, or null): "checkable" or "toofar" before any check-in, "blocked_*" while
     * check_in_interval runs, "alreadycheckedin_*" after it.
     */
    private static Map<String, Object> place(Map<String, Object> place, double lat, double lng, Long lastCheckIn) {
        Map<String, Object> location = (Map<String, Object>) place.get("location");
        long distance = Math.round(PlatformServer.distance(lat, lng,
                ((Number) location.get("lat")).doubleValue(), ((Number) location.get("lng")).doubleValue()));
        boolean near = distance <= ((Number) place.get("accepted_distance")).intValue();
        long againAt = lastCheckIn == null ? 0 : lastCheckIn + ((Number) place.get("check_in_interval")).longValue();
        String state = lastCheckIn == null ? "" : againAt > System.currentTimeMillis() / 1000 ? "blocked_" : "alreadycheckedin_";
        state += near ? "checkable" : "toofar";
        Map<String, Object> answer = new LinkedHashMap<>(place);
        answer.remove("check_in_interval");
        answer.put("distance", distance);
        answer.put("distance_label", distance < 1000 ? distance + " m" : String.format(Locale.US, "%.1f km", distance / 1000.0));
        answer.put("state", state);
        answer.put("can_check_in_again_at", againAt);
        Map<String, Object> checkIn = new LinkedHashMap<>();
        checkIn.put("place_id", place.get("id"));
        checkIn.put("state", state);
        checkIn.put("distance", distance);
        checkIn.put("can_check_in_again_at", String.valueOf(againAt));
        answer.put("check_in", checkIn);
        return answer;
    }
}
