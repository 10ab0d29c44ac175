package com.obvefen.platform;

/**
 * The platform stand-in's URLs for geofence events and triggers.
 */
final class GeofenceRoutes {
    private GeofenceRoutes() {
    }

    static void register(PlatformServer platform) {
    }
}
