package com.obvefen.platform;

/**
 * The platform stand-in's URLs for SMS verification, user tags, inbox, points transactions and referrals.
 */
final class EngagementRoutes {
    private EngagementRoutes() {
    }

    static void register(PlatformServer platform) {
    }
}
