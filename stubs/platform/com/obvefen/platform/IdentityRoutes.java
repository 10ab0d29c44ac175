package com.obvefen.platform;

/**
 * The platform stand-in's URLs for sign-up, sign-in and the user (/users, /sessions, /me).
 */
final class IdentityRoutes {
    private IdentityRoutes() {
    }

    static void register(PlatformServer platform) {
    }
}
