/*
 * The platform stand-in's URLs for offers, orders, skill questions and receipts, under
 * /api/v1/apps/:appid:
 *   GET  /offers?locale=                     the catalogue's offers (one set for every locale)
 *   POST /offers/:id/orders                  {"offer_id", "quantity"}*: spends points x quantity from
 *                                            the user's ledger; answers the order with the user's points
 *   GET  /orders                             the user's orders, oldest first
 *   GET  /challenges/skills_test_question    one of the catalogue's skill questions, without its answer
 *   POST /offers/:id/challenges/skills_test_questions/:qid  {"answer"}*: whether it is right
 *   POST /image_validations                  {"image_validation": {"validation_type", "campaign_id",
 *                                            "group_id", "placement_id", "image_count", "images": [{"id",
 *                                            "data": Base64}], "data"}}*: a new upload with its first image
 *   POST /image_validations/:id/images       {"group_id", "image": {"id", "data"}}*: a further image
 *   GET  /image_validations[?limit=&page=]   the user's uploads, newest first
 * An upload is "incomplete" until image_count images have arrived, then "done"; its "image_ids"
 * list the images received and "bytes" their decoded size.
 */
package com.obvefen.platform;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

final class RewardsRoutes {
    private RewardsRoutes() {
    }

    static void register(PlatformServer platform) {
        // user id -> orders, oldest first
        Map<String, List<Map<String, Object>>> orders = new HashMap<>();
        // user id -> image validations, oldest first
        Map<String, List<Map<String, Object>>> validations = new HashMap<>();

        platform.route("GET", "/offers", call -> Map.of("offers", platform.catalogueList("offers")));
        platform.route("POST", "/offers/([^/]+)/orders", call -> {
            Map<String, Object> user = call.requireUser();
            Map<String, Object> offer = PlatformServer.find(platform.catalogueList("offers"), call.params.get(0));
            if (offer == null) {
                throw error("offer_not_found", "No offer " + call.params.get(0));
            }
            Object asked = call.body == null ? null : call.body.get("quantity");
            int quantity = asked instanceof Number ? ((Number) asked).intValue() : 1;
            if (quantity < 1) {
                throw error("invalid_quantity", "The quantity must be at least 1");
            }
            int points = ((Number) offer.get("points")).intValue() * quantity;
            int available = ((Number) user.get("available_points")).intValue();
            if (points > available) {
                throw error("insufficient_points", String.format("%s needs %d points, %d available",
                        offer.get("name"), points, available));
            }
            Map<String, Object> order = new LinkedHashMap<>();
            order.put("id", UUID.randomUUID().toString().substring(0, 8));
            order.put("offer_id", offer.get("id"));
            order.put("name", offer.get("name"));
            order.put("quantity", quantity);
            order.put("points", points);
            order.put("created_at", PlatformServer.now());
            platform.addTransaction(user, -points, "Order of " + offer.get("name"), "offer", "used", (String) order.get("id"));
            PlatformServer.listOf(orders, user).add(order);
            Map<String, Object> answer = new LinkedHashMap<>(order);
            answer.put("user", Map.of("id", user.get("id"), "available_points", user.get("available_points"),
                    "test_points", user.get("test_points")));
            return Map.of("order", answer);
        });
        platform.route("GET", "/orders", call -> Map.of("orders", PlatformServer.listOf(orders, call.requireUser())));

        platform.route("GET", "/challenges/skills_test_question", call -> {
            List<Map<String, Object>> questions = platform.catalogueList("skill_questions");
            if (questions.isEmpty()) {
                throw new PlatformServer.PlatformError("no_question", "There is no skill question");
            }
            return Map.of("challenge", Map.of("question",
                    question(questions.get(ThreadLocalRandom.current().nextInt(questions.size())))));
        });
        platform.route("POST", "/offers/([^/]+)/challenges/skills_test_questions/([^/]+)", call -> {
            call.requireUser();
            Map<String, Object> question = PlatformServer.find(platform.catalogueList("skill_questions"), call.params.get(1));
            if (question == null || !question.get("offer_id").equals(call.params.get(0))) {
                throw new PlatformServer.PlatformError("question_not_found",
                        "No question " + call.params.get(1) + " for offer " + call.params.get(0));
            }
            Object answer = call.body == null ? null : call.body.get("answer");
            if (!(answer instanceof String)) {
                throw new PlatformServer.PlatformError("invalid_answer", "An answer is required");
            }
            return Map.of("challenge", Map.of("question", question(question),
                    "correct", question.get("answer").equals(((String) answer).trim())));
        });

        platform.route("POST", "/image_validations", call -> {
            List<Map<String, Object>> mine = PlatformServer.listOf(validations, call.requireUser());
            Map<String, Object> request = call.part("image_validation");
            Object images = request.get("images");
            Object count = request.get("image_count");
            if (!(images instanceof List) || ((List<?>) images).isEmpty() || !(count instanceof Number)
                    || ((Number) count).intValue() < ((List<?>) images).size()) {
                throw invalid("images", "The first image and an image_count of at least 1 are required");
            }
            Map<String, Object> validation = new LinkedHashMap<>();
            validation.put("id", UUID.randomUUID().toString().substring(0, 8));
            for (String key : new String[]{"group_id", "validation_type", "campaign_id", "placement_id", "data"}) {
                validation.put(key, request.get(key));
            }
            validation.put("image_count", ((Number) count).intValue());
            validation.put("image_ids", new ArrayList<String>());
            validation.put("bytes", 0);
            validation.put("created_at", PlatformServer.now());
            for (Object image : (List<?>) images) {
                addImage(validation, image);
            }
            mine.add(validation);
            return Map.of("image_validation", validation);
        });
        platform.route("POST", "/image_validations/([^/]+)/images", call -> {
            Map<String, Object> validation = PlatformServer.find(PlatformServer.listOf(validations, call.requireUser()), call.params.get(0));
            if (validation == null || !validation.get("group_id").equals(call.body == null ? null : call.body.get("group_id"))) {
                throw invalid("base", "No upload " + call.params.get(0) + " of this group");
            }
            if (!"incomplete".equals(validation.get("status"))) {
                throw invalid("base", "The upload " + call.params.get(0) + " has all its images");
            }
            addImage(validation, call.body.get("image"));
            return Map.of("image_validation", validation);
        });
        platform.route("GET", "/image_validations", call -> {
            List<Map<String, Object>> newest = new ArrayList<>(PlatformServer.listOf(validations, call.requireUser()));
            java.util.Collections.reverse(newest);
            return Map.of("image_validations", call.page(newest));
        });
    }

    /**
     * Takes one {"id", "data": Base64} image into the upload, which is done once it has them all.
     */
    private static void addImage(Map<String, Object> validation, Object image) throws PlatformServer.PlatformError {
        Map<?, ?> values = image instanceof Map ? (Map<?, ?>) image : Map.of();
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(String.valueOf(values.get("data")));
        } catch (IllegalArgumentException e) {
            bytes = new byte[0];
        }
        if (!(values.get("id") instanceof String) || bytes.length == 0) {
            throw invalid("images", "Each image needs an id and its data in Base64");
        }
        List<String> ids = (List<String>) validation.get("image_ids");
        ids.add((String) values.get("id"));
        validation.put("bytes", ((Number) validation.get("bytes")).intValue() + bytes.length);
        validation.put("status", ids.size() < ((Number) validation.get("image_count")).intValue() ? "incomplete" : "done");
    }

    private static PlatformServer.PlatformError error(String code, String message) {
        return new PlatformServer.PlatformError(code, message, Map.of("order", Map.of("base", message)));
    }

    private static PlatformServer.PlatformError invalid(String key, String message) {
        return new PlatformServer.PlatformError("invalid_image_validation", message, Map.of("image_validation", Map.of(key, message)));
    }

    /** A question as users see it: without its answer. */
    private static Map<String, Object> question(Map<String, Object> question) {
        Map<String, Object> view = new LinkedHashMap<>(question);
        view.remove("answer");
        return view;
    }

}
