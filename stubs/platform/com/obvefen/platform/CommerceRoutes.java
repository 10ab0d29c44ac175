package com.obvefen.platform;

/**
 * The platform stand-in's URLs for loyalty cards and places with check-ins.
 */
final class CommerceRoutes {
    private CommerceRoutes() {
    }

    static void register(PlatformServer platform) {
    }
}
