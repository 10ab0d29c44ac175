/*
 * Builds the request payload for a new inbox message: constructors fill an inner holder of public
 * fields, and package-private setters overwrite those fields later. A body gets no field of its
 * own but is folded into the data map.
 */
package com.obvefen.api.inbox.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an inbox message as when creating a new one.
 * See {@link com.obvefen.api.inbox.data.InboxMessage} for the full version.
 */
public class NewInboxMessage {
    private CreateInboxMessage message;

    public NewInboxMessage(String subject, String body, Map<String,Object> data, Map<String,Object> metadata) {
        message = new CreateInboxMessage();

        message.subject = subject;
        message.data = data;
        message.metadata = metadata;

        // A non-empty body is stored in the data map under "body"
        if ( body != null && ! body.isEmpty() ) {
            // Without a data map, one is created to hold the body; a caller's map is written into
            // directly, so any "body" entry it already has is replaced.
            if ( message.data == null ){
                message.data = new HashMap<String,Object>();
            }

            message.data.put("body",body);
        }
    }
    public NewInboxMessage(String subject) {
        this(subject,null,null,null);
    }
    public NewInboxMessage(String subject, String body) {
        this(subject,body,null,null);
    }

    void setExternalID(String externalID) {
        message.externalID = externalID;
    }

    void setSubject(String subject) {
        message.subject = subject;
    }

    void setImageURL(String imageURL) {
        message.imageURL = imageURL;
    }

    void setMetaData(Map<String,Object> metaData) {
        message.metadata = metaData;
    }

    /**
     * Replaces the whole map, so a body folded in by a constructor is dropped unless the new map
     * carries it.
     */
    void setData(Map<String,Object> data) {
        message.data = data;
    }

    static class CreateInboxMessage {
        public String externalID;
        public String subject;
        public String imageURL;
        public Map<String,Object> data;
        public Map<String,Object> metadata;

        private CreateInboxMessage() {}

    }

}
