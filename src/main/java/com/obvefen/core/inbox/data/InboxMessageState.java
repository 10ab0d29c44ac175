/*
 * Pairs a message ID with its state, which is stored as a raw string and converted to STATE_TYPES
 * only when getState calls CoreInboxMessage.stringToState.
 */
package com.obvefen.core.inbox.data;

import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Holds a message ID together with the message's state.
 */

public class InboxMessageState {
    private final String id;
    private final String state;
    private Map extras;

    public InboxMessageState(InboxMessage.STATE_TYPES state, String id) {
        this.id = id;
        this.state = state.toLowerCase();
        this.extras=null;
    }

    public InboxMessageState(String state, String id) {
        this.id=id;
        this.state=state;
        this.extras=null;
    }

    /**
     * Removing id and state leaves only the other keys in the caller's map, which becomes a
     * read-only extras view.
     */
    public InboxMessageState(Map dict) {
        id = CoreUtils.asString(dict.remove("id"));
        state = (String) dict.remove("state");
        this.extras = Collections.unmodifiableMap(dict);
    }

    public String getID(){
        return id;
    }

    public InboxMessage.STATE_TYPES getState(){
        return CoreInboxMessage.stringToState(state);
    }

    public static InboxMessageState make(Map map){
        // A null map gives null rather than an exception.
        return map == null ? null : new InboxMessageState(map);
    }
}
