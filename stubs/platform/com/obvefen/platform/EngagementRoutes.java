/*
 * The platform stand-in's URLs for SMS verification, user tags, inbox, points transactions and
 * referrals, under /api/v1/apps/:appid, all for the signed-in user (those marked * are not named
 * by the SDK's code and were chosen here):
 *   POST /me/verification*   {"phone_number"}: issues a 6-digit code, written to the log as the SMS
 *   PUT  /me/verification*   {"code"}: "valid" for the code sent, "invalid" for another
 *   GET  /me/verification*   the state; each answers {"verification": {"id", "status", "mode"}}
 *   GET  /tags               {"tags": {tag: expiry or null}}, expired tags left out
 *   POST /tags               {"tags": [..], "ttl"?: seconds}: adds the tags, answers as GET
 *   GET  /messages           {"messages": [..]}: the inbox, oldest first, deleted ones left out
 *   POST /messages           {"message": {"externalID", "subject", "imageURL", "data", "metadata"}}: a new one
 *                            (its data is {} when none is sent)
 *   PUT  /messages           {"messages": [{"id", "state"}]}: new, read or deleted; answers the same list
 *   GET  /points/transactions?start_date&end_date&limit&cursor  {"transactions": [..], "cursor"}:
 *                            the points ledger, newest first, 10 a page by default, only the
 *                            entries from start_date to end_date when given (the SDK sends dates
 *                            in Date.toString() form); cursor is null on the last page
 *   GET  /referrals          {"referrals": [..]}
 *   GET  /referrals/:id      {"referrals": [the one]}
 *   POST /referrals          {"referrer", "referrals": [..]}: stores each referral that has an email
 *                            or a phone; the others come back in {"errors": {.., "referrals": [..]}}
 */
package com.obvefen.platform;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

final class EngagementRoutes {
    private static final Logger LOG = Logger.getLogger("platform");
    private static final int PAGE_SIZE = 10;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** user id -> the phone verification, with its code */
    private final Map<String, Map<String, Object>> verifications = new ConcurrentHashMap<>();
    /** user id -> tag -> expiry in ms (Long.MAX_VALUE: none) */
    private final Map<String, Map<String, Long>> tags = new ConcurrentHashMap<>();
    /** user id -> inbox messages, oldest first */
    private final Map<String, List<Map<String, Object>>> inboxes = new ConcurrentHashMap<>();
    /** user id -> referrals, oldest first */
    private final Map<String, List<Map<String, Object>>> referrals = new ConcurrentHashMap<>();

    private EngagementRoutes() {
    }

    static void register(PlatformServer platform) {
        new EngagementRoutes().registerOn(platform);
    }

    private void registerOn(PlatformServer platform) {
        platform.route("POST", "/me/verification", this::sendCode);
        platform.route("PUT", "/me/verification", this::checkCode);
        platform.route("GET", "/me/verification", call -> verification(call.requireUser()));
        platform.route("GET", "/tags", call -> tagsOf(call.requireUser()));
        platform.route("POST", "/tags", this::addTags);
        platform.route("GET", "/messages", call -> Map.of("messages", PlatformServer.listOf(inboxes, call.requireUser())));
        platform.route("POST", "/messages", this::createMessage);
        platform.route("PUT", "/messages", this::updateMessages);
        platform.route("GET", "/points/transactions", call -> transactions(platform, call));
        platform.route("GET", "/referrals", call -> Map.of("referrals", PlatformServer.listOf(referrals, call.requireUser())));
        platform.route("GET", "/referrals/([^/]+)", this::referral);
        platform.route("POST", "/referrals", this::sendReferrals);
    }

    // ---- SMS verification ----

    private Object sendCode(PlatformServer.Call call) throws PlatformServer.PlatformError {
        Map<String, Object> user = call.requireUser();
        Object phone = call.body == null ? null : call.body.get("phone_number");
        if (!(phone instanceof String) || ((String) phone).isEmpty()) {
            throw new PlatformServer.PlatformError("invalid_phone_number", "A phone number is required");
        }
        String code = String.format("%06d", RANDOM.nextInt(1000000));
        Map<String, Object> verification = new LinkedHashMap<>();
        verification.put("id", UUID.randomUUID().toString());
        verification.put("status", "pending");
        verification.put("mode", "sms");
        verification.put("code", code);
        verifications.put((String) user.get("id"), verification);
        LOG.info("SMS to " + phone + ": your verification code is " + code);
        return verification(user);
    }

    private Object checkCode(PlatformServer.Call call) throws PlatformServer.PlatformError {
        Map<String, Object> user = call.requireUser();
        Map<String, Object> verification = sent(user);
        Object code = call.body == null ? null : call.body.get("code");
        verification.put("status", verification.get("code").equals(code) ? "valid" : "invalid");
        return verification(user);
    }

    private Map<String, Object> sent(Map<String, Object> user) throws PlatformServer.PlatformError {
        Map<String, Object> verification = verifications.get((String) user.get("id"));
        if (verification == null) {
            throw new PlatformServer.PlatformError("verification_not_found", "No code was sent to this user");
        }
        return verification;
    }

    private Object verification(Map<String, Object> user) throws PlatformServer.PlatformError {
        Map<String, Object> shown = new LinkedHashMap<>(sent(user));
        shown.remove("code");
        return Map.of("verification", shown);
    }

    // ---- tags ----

    private Object addTags(PlatformServer.Call call) throws PlatformServer.PlatformError {
        Map<String, Object> user = call.requireUser();
        Object given = call.body == null ? null : call.body.get("tags");
        if (!(given instanceof List) || ((List<?>) given).isEmpty()) {
            throw new PlatformServer.PlatformError("invalid_tags", "A list of tags is required");
        }
        Object ttl = call.body.get("ttl");
        Long expiry = ttl instanceof Number ? System.currentTimeMillis() + ((Number) ttl).longValue() * 1000 : null;
        Map<String, Long> own = tags.computeIfAbsent((String) user.get("id"), k -> new ConcurrentHashMap<>());
        for (Object tag : (List<?>) given) {
            if (tag instanceof String) {
                own.put((String) tag, expiry == null ? Long.MAX_VALUE : expiry);
            }
        }
        return tagsOf(user);
    }

    private Object tagsOf(Map<String, Object> user) {
        Map<String, Long> own = tags.getOrDefault((String) user.get("id"), new ConcurrentHashMap<>());
        own.values().removeIf(expiry -> expiry <= System.currentTimeMillis());
        Map<String, Object> shown = new LinkedHashMap<>();
        own.forEach((tag, expiry) -> shown.put(tag,
                expiry == Long.MAX_VALUE ? null : Instant.ofEpochMilli(expiry).toString()));
        return Map.of("tags", shown);
    }

    // ---- inbox ----

    private Object createMessage(PlatformServer.Call call) throws PlatformServer.PlatformError {
        Map<String, Object> given = call.part("message");
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("id", UUID.randomUUID().toString());
        message.put("external_id", given.get("externalID"));
        message.put("state", "new");
        message.put("created_at", PlatformServer.now());
        message.put("subject", given.get("subject"));
        message.put("image", given.get("imageURL"));
        message.put("data", given.get("data") instanceof Map ? given.get("data") : new LinkedHashMap<>());
        message.put("metadata", given.get("metadata"));
        PlatformServer.listOf(inboxes, call.requireUser()).add(message);
        return Map.of("message", message);
    }

    private Object updateMessages(PlatformServer.Call call) throws PlatformServer.PlatformError {
        List<Map<String, Object>> inbox = PlatformServer.listOf(inboxes, call.requireUser());
        Object given = call.body == null ? null : call.body.get("messages");
        List<Map<String, Object>> changed = new ArrayList<>();
        for (Object item : given instanceof List ? (List<?>) given : List.of()) {
            Map<?, ?> change = (Map<?, ?>) item;
            Object state = change.get("state");
            if (!List.of("new", "read", "deleted").contains(state)) {
                throw new PlatformServer.PlatformError("invalid_state", "A message is new, read or deleted");
            }
            Map<String, Object> message = PlatformServer.find(inbox, change.get("id"));
            if (message == null) {
                throw new PlatformServer.PlatformError("message_not_found", "No message " + change.get("id"));
            }
            message.put("state", state);
            changed.add(Map.of("id", message.get("id"), "state", state));
        }
        inbox.removeIf(m -> "deleted".equals(m.get("state")));
        return Map.of("messages", changed);
    }

    // ---- points transactions ----

    private Object transactions(PlatformServer platform, PlatformServer.Call call) throws PlatformServer.PlatformError {
        Map<String, Object> user = call.requireUser();
        List<Map<String, Object>> newestFirst = new ArrayList<>(platform.ledger.getOrDefault((String) user.get("id"), List.of()));
        Collections.reverse(newestFirst);
        Date start = date(call, "start_date");
        Date end = date(call, "end_date");
        newestFirst.removeIf(entry -> {
            Date date = Date.from(Instant.parse((String) entry.get("date")));
            // Date.toString() drops the milliseconds, so end_date takes in its whole second.
            return (start != null && date.before(start)) || (end != null && date.getTime() > end.getTime() + 999);
        });
        int from = 0;
        String cursor = call.query.get("cursor");
        if (cursor != null) {
            while (from < newestFirst.size() && !cursor.equals(newestFirst.get(from).get("record_id"))) {
                from++;
            }
            if (from++ == newestFirst.size()) {
                throw new PlatformServer.PlatformError("invalid_cursor", "No transaction " + cursor);
            }
        }
        int limit = call.query.containsKey("limit") ? Integer.parseInt(call.query.get("limit")) : PAGE_SIZE;
        List<Map<String, Object>> page = newestFirst.subList(from, Math.min(from + limit, newestFirst.size()));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("transactions", page);
        answer.put("cursor", from + page.size() < newestFirst.size() ? page.get(page.size() - 1).get("record_id") : null);
        return answer;
    }

    /** The query's date in Date.toString() form, or null when absent. */
    private static Date date(PlatformServer.Call call, String key) throws PlatformServer.PlatformError {
        String value = call.query.get(key);
        try {
            return value == null ? null : new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(value);
        } catch (ParseException e) {
            throw new PlatformServer.PlatformError("invalid_date", "Not a date: " + value);
        }
    }

    // ---- referrals ----

    private Object referral(PlatformServer.Call call) throws PlatformServer.PlatformError {
        String id = call.params.get(0);
        Map<String, Object> referral = PlatformServer.find(PlatformServer.listOf(referrals, call.requireUser()), id);
        if (referral == null) {
            throw new PlatformServer.PlatformError("referral_not_found", "No referral " + id);
        }
        return Map.of("referrals", List.of(referral));
    }

    private Object sendReferrals(PlatformServer.Call call) throws PlatformServer.PlatformError {
        List<Map<String, Object>> own = PlatformServer.listOf(referrals, call.requireUser());
        Object given = call.body == null ? null : call.body.get("referrals");
        List<Map<String, Object>> created = new ArrayList<>();
        List<Map<String, Object>> refused = new ArrayList<>();
        for (Object item : given instanceof List ? (List<?>) given : List.of()) {
            Map<String, Object> referral = new LinkedHashMap<>();
            for (String key : List.of("referee", "email", "tel", "origin", "source", "client_data")) {
                referral.put(key, ((Map<?, ?>) item).get(key));
            }
            if (isEmpty(referral.get("email")) && isEmpty(referral.get("tel"))) {
                referral.put("errors", Map.of("code", "referee_unreachable",
                        "message", "A referral needs an email or a phone number"));
                refused.add(referral);
                continue;
            }
            referral.put("id", UUID.randomUUID().toString());
            referral.put("status", "pending");
            referral.put("pending_at", PlatformServer.now());
            referral.put("conversion_points", 0);
            own.add(referral);
            created.add(referral);
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("referrals", created);
        if (!refused.isEmpty()) {
            answer.put("errors", Map.of("code", "referrals_refused",
                    "message", refused.size() + " of " + (created.size() + refused.size()) + " referrals were refused",
                    "referrals", refused));
        }
        return answer;
    }

    private static boolean isEmpty(Object value) {
        return !(value instanceof String) || ((String) value).isEmpty();
    }
}
