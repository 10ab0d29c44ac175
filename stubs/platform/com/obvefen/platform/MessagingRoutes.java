package com.obvefen.platform;

/**
 * The platform stand-in's URLs for the activity feed and tracking URLs.
 */
final class MessagingRoutes {
    private MessagingRoutes() {
    }

    static void register(PlatformServer platform) {
    }
}
