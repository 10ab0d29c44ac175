/*
 * Read-only view of a stored inbox message: identifiers, state, content, timestamps and loosely
 * typed maps.
 */
package com.obvefen.api.inbox.data;

import java.util.Map;

public interface InboxMessage {
    public enum STATE_TYPES {
        NEW, READ, DELETED, UNKNOWN;

        /**
         * READ yields "read", but UNKNOWN yields "error", not "unknown".
         */
        public final String toLowerCase( ){
            return this.equals(UNKNOWN) ? "error" : this.name().toLowerCase();
        }
    }
    String getID();
    STATE_TYPES getState();
    String stateToString();
    String getType();
    String getSubject();
    String getImageURL();
    String getCreatedTime();
    String getExpirationTime();
    Map getExtras();
    Map getMetaData();
    Object getData();
    String getBody();
    String getExternalID();
}
