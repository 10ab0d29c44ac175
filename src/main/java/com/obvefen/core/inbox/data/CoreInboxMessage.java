/*
 * Builds inbox messages either from a decoded key/value map or from an ID plus a state, and
 * returns their fields through the InboxMessage getters. The map constructor removes each known
 * key from the caller's map, so that map is changed, and the keys that remain become the read-only
 * extras view. State is held as a STATE_TYPES value. stringToState and stateToString convert it to
 * and from the lowercase strings "new", "read" and "deleted".
 */
package com.obvefen.core.inbox.data;

import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

public class CoreInboxMessage implements InboxMessage {
    private String id;
    private String external_id;
    private String expires_on;
    private String created_at;
    private STATE_TYPES state;
    private String type;
    private String subject;
    private String image;
    private Map metadata;
    private Map data;
    private Map extras;

    public CoreInboxMessage(Map dict) {
        // Only id goes through CoreUtils.asString; the other string fields are cast directly, so a
        // non-string value under those keys throws ClassCastException.
        id = CoreUtils.asString(dict.remove("id"));
        external_id=(String)dict.remove("external_id");

        created_at=(String)dict.remove("created_at");
        expires_on=(String)dict.remove("expires_on");

        // A missing state key yields null, which stringToState maps to UNKNOWN.
        state = stringToState((String) dict.remove("state"));
        type= (String)dict.remove("type");
        subject = (String)dict.remove("subject");

        image=(String)dict.remove("image");

        metadata = (Map) dict.remove("metadata");
        data = (Map) dict.remove("data");
        // whatever keys are left over are kept as extras
        extras = Collections.unmodifiableMap(dict);
    }

    /**
     * Only id and state are set; every other field, extras included, stays null.
     */
    public CoreInboxMessage(String id, String state)
    {
        this.id=id;
        this.state = stringToState(state);
    }

    public CoreInboxMessage(String id, STATE_TYPES state)
    {
        this.id=id;
        this.state = state;
    }

    @Override
    public String getCreatedTime() {
        return created_at;
    }

    @Override
    public String getBody(){
        // The body is the "body" entry of the data map, or null when no data map was present.
        return data == null ? null : (String)data.get("body");
    }
    @Override
    public String getExpirationTime(){
        return expires_on;
    }
    @Override
    public String getID(){
        return id;
    }
    @Override
    public String getExternalID(){
        return external_id;
    }

    @Override
    public String getSubject() {
        return subject;
    }

    @Override
    public String getImageURL() {
        return image;
    }

    @Override
    public Map getMetaData() {
        return metadata;
    }

    @Override
    public Object getData() {
        return data;
    }

    @Override
    public STATE_TYPES getState() {
        return state;
    }

    public void setState(STATE_TYPES state)
    {
        this.state = state;
    }

    @Override
    public String getType() {
        return type;
    }

    @Override
    public Map getExtras() {
        return extras;
    }

    @Override
    public String stateToString() {
        // UNKNOWN has no case and falls to the default, giving "error".
        switch(state)
        {
            case NEW:
                return "new";
            case READ:
                return "read";
            case DELETED:
                return "deleted";
            default:
                return "error";
        }
    }

    /**
     * Matching is case-sensitive, so "Read" maps to UNKNOWN, as do null and any other string.
     */
    public static STATE_TYPES stringToState(String state)
    {
        if (state == null)
            return STATE_TYPES.UNKNOWN;

        switch(state)
        {
            case "new":
                return STATE_TYPES.NEW;
            case "read":
                return STATE_TYPES.READ;
            case "deleted":
                return STATE_TYPES.DELETED;
            default:
                return STATE_TYPES.UNKNOWN;
        }
    }

    /**
     * A null map gives null instead of throwing, so callers can pass an absent JSON object
     * straight through.
     */
    public static InboxMessage make(Map map){
        return (map==null?null:new CoreInboxMessage(map));
    }
}
