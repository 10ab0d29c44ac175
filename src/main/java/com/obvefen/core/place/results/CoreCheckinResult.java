/*
 * Wraps a parsed check-in response map, turning its "check_in", "user" and "notification" sub-maps
 * into typed objects through their make factories and keeping the whole map as a read-only view.
 * The CheckinResult getters delegate to the check-in event and return null when that sub-map was
 * absent.
 */
package com.obvefen.core.place.results;

import com.obvefen.api.message.feed.data.FeedMessage;
import com.obvefen.api.place.data.CheckinResult;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.message.data.CoreFeedMessage;
import com.obvefen.core.place.data.CheckinEvent;

import java.util.Collections;
import java.util.Map;

public class CoreCheckinResult implements CheckinResult {
    private CheckinEvent check_in;
    private User user;
    private FeedMessage message;
    /**
     * A view over the caller's map rather than a copy, so later changes to that map still show
     * through here.
     */
    private final Map extras;

    public CoreCheckinResult(Map map) {
        // Each value is cast to Map; a missing key gives null from make, which the getters below
        // tolerate.
        this.check_in = CheckinEvent.make((Map) map.get("check_in"));
        this.user = User.make((Map) map.get("user"));
        this.message = CoreFeedMessage.make((Map) map.get("notification"));
        this.extras = Collections.unmodifiableMap(map);
    }

    @Override
    public String getID() {
        return (check_in != null) ? check_in.getID() : null;
    }

    @Override
    public String getState() {
        return (check_in != null) ? check_in.getState() : null;
    }

    @Override
    public String getCanCheckinAgainAt() {
        return (check_in != null) ? check_in.getCanCheckinAgainAt() : null;
    }

    @Override
    public FeedMessage getMessage() {
        return message;
    }

    public User getUser() {
        return this.user;
    }

    /**
     * Returns null for a null map, so callers can pass an absent sub-map without checking first.
     */
    public static CoreCheckinResult make(Map map) {
        return map == null ? null : new CoreCheckinResult(map);
    }

    public static class User {
        private String  id;
        private int     available_points;
        private int     test_points;

        public User(Map map) {
            // Uses remove rather than get, so after construction the "user" sub-map no longer
            // holds id, available_points or test_points; 0 is the fallback for both point counts.
            this.id = CoreUtils.asString(map.remove("id"));
            this.available_points = CoreUtils.asInt(map.remove("available_points"), 0);
            this.test_points = CoreUtils.asInt(map.remove("test_points"), 0);
        }

        static User make(Map map) {
            return (map == null) ? null : new User(map);
        }

        public String getId() {
            return this.id;
        }

        public int getAvailablePoints() {
            return this.available_points;
        }

        public int getTestPoints() {
            return this.test_points;
        }
    }
}
