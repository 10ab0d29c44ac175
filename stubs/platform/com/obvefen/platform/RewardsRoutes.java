package com.obvefen.platform;

/**
 * The platform stand-in's URLs for offers, orders, skill questions and receipts.
 */
final class RewardsRoutes {
    private RewardsRoutes() {
    }

    static void register(PlatformServer platform) {
    }
}
