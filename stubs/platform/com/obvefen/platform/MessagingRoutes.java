/*
 * The platform stand-in's URLs for the activity feed and for the tracking URLs of push messages
 * (marked * as PlatformServer does: not named by the SDK's code, chosen here):
 *   GET /api/v1/apps/:appid/me/feed*   the signed-in user's feed: {"feed": [message, ...]}, each
 *                                      message the map CoreFeedMessage parses
 *   GET /track/:id*                    a tracking URL put in a push message; every hit is in
 *                                      platform.hits, as every request is
 * Each user's feed starts as the catalogue's "feed" (the messages for every user); feed(platform,
 * userId) gives the list, to which a message for that user alone can be added.
 */
package com.obvefen.platform;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class MessagingRoutes {
    private MessagingRoutes() {
    }

    /** The user's feed, newest last. */
    public static List<Map<String, Object>> feed(PlatformServer platform, String userId) {
        return platform.feeds.computeIfAbsent(userId, id -> new CopyOnWriteArrayList<>(platform.catalogueList("feed")));
    }

    static void register(PlatformServer platform) {
        platform.route("GET", "/me/feed", call -> Map.of("feed", feed(platform, (String) call.requireUser().get("id"))));
        platform.routeRaw("GET", "/track/([^/]+)", call -> Map.of("tracked", call.params.get(0)));
    }
}
