/*
 * The platform stand-in's URLs for sign-up, sign-in and the user, under /api/v1/apps/:appid
 * (all chosen here but /me, which the SDK names):
 *   POST /users*     {"user": {..}, "provider"}: a new anonymous user, signed in
 *   POST /sessions*  {"session": {"uid", "secret"} or {"token"}}: signs in; a uid signs in with the
 *                    secret HMAC-SHA256(catalogue "app_secret", uid) in hex, and is created on first use
 *   GET  /me         the signed-in user
 *   PUT  /me         {"user": {..}}: changes the given fields
 * A sign-in answers {"user", "oauth": {"base_url", "client_id"}, "token": {"access_token", ..}}.
 */
package com.obvefen.platform;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

final class IdentityRoutes {
    private IdentityRoutes() {
    }

    static void register(PlatformServer platform) {
        platform.route("POST", "/users", call -> {
            Map<String, Object> user = newUser(platform);
            merge(user, call.part("user"));
            return signedIn(platform, call, user);
        });
        platform.route("POST", "/sessions", call -> {
            Map<String, Object> session = call.part("session");
            Object token = session.get("token");
            if (token != null) {
                String id = platform.tokens.get(token);
                if (id == null) {
                    throw new PlatformServer.PlatformError("invalid_token", "The token is not valid");
                }
                return signedIn(platform, call, platform.users.get(id));
            }
            String uid = (String) session.get("uid");
            String secret = (String) session.get("secret");
            if (uid == null || secret == null || !secret.equalsIgnoreCase(sign(platform, uid))) {
                throw new PlatformServer.PlatformError("invalid_credentials", "The uid and secret do not match");
            }
            Map<String, Object> user = platform.users.values().stream()
                    .filter(u -> uid.equals(u.get("external_id"))).findFirst().orElse(null);
            if (user == null) {
                user = newUser(platform);
                user.put("external_id", uid);
            }
            return signedIn(platform, call, user);
        });
        platform.route("GET", "/me", call -> Map.of("user", call.requireUser()));
        platform.route("PUT", "/me", call -> {
            Map<String, Object> user = call.requireUser();
            merge(user, call.part("user"));
            return Map.of("user", user);
        });
    }

    private static Map<String, Object> newUser(PlatformServer platform) {
        Map<String, Object> user = new LinkedHashMap<>();
        user.put("id", UUID.randomUUID().toString().substring(0, 8));
        user.put("available_points", 0);
        user.put("test_points", 0);
        user.put("account_status", "good");
        user.put("created_at", PlatformServer.now());
        platform.users.put((String) user.get("id"), user);
        return user;
    }

    /** Copies the given fields; the SDK leaves out those it does not change. */
    private static void merge(Map<String, Object> user, Map<String, Object> fields) {
        fields.forEach((key, value) -> {
            if (!key.equals("id") && value != null) {
                user.put(key, value);
            }
        });
    }

    private static Map<String, Object> signedIn(PlatformServer platform, PlatformServer.Call call, Map<String, Object> user) {
        String accessToken = UUID.randomUUID().toString();
        platform.tokens.put(accessToken, (String) user.get("id"));
        Map<String, Object> token = new LinkedHashMap<>();
        token.put("access_token", accessToken);
        token.put("token_type", "bearer");
        token.put("created_at", System.currentTimeMillis() / 1000);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("user", user);
        answer.put("oauth", Map.of("base_url", "http://localhost:" + platform.getPort(), "client_id", call.appId));
        answer.put("token", token);
        return answer;
    }

    static String sign(PlatformServer platform, String uid) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(platform.catalogue.get("app_secret")).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(uid.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
