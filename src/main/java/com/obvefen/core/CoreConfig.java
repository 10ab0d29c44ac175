package com.obvefen.core;

/**
 * The app's settings for the SDK: its id on the platform and the platform's address (scheme and
 * host, no trailing '/'). The login host is optional.
 */
public class CoreConfig {
    private final String appId;
    private final String host;
    private final String loginHost;

    public CoreConfig(String appId, String host, String loginHost) {
        this.appId = appId;
        this.host = host;
        this.loginHost = loginHost;
    }

    public String getAppId() {
        return appId;
    }

    public String getHost() {
        return host;
    }

    public String getLoginHost() {
        return loginHost;
    }

    /**
     * In-app messages are part of this SDK, and nothing turns them off, so their tracking URLs are
     * always read from a push.
     */
    public static boolean isInAppDisabled() {
        return false;
    }
}
