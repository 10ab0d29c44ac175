/*
 * Wraps a feed campaign message. The map factory lets the CoreMessage constructor strip the known
 * keys, then keeps the rest as read-only extras. Icon, image and data come from the parsed
 * template. The three notify methods send click, seen and present actions to ObveFen, with the
 * template's event metadata as the JSON payload.
 */
package com.obvefen.core.message.data;

import android.os.Bundle;
import android.os.Parcel;

import com.obvefen.api.ObveFen;
import com.obvefen.api.message.feed.data.FeedMessage;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

public class CoreFeedMessage extends CoreMessage implements FeedMessage {

    // MARK: - Fields

    private Map extras;

    // MARK: - Constructor(s)

    public CoreFeedMessage(Parcel source) {
        super(source);
    }

    public CoreFeedMessage(Bundle source) {
        super(source);
    }

    private CoreFeedMessage(Map data) {
        super(data);

        // This runs after super(data) has removed the top-level fields, so extras holds the keys
        // that are left. That includes template and progress, which the parent only read with get.
        // The value is an unmodifiable view of the same map.
        extras = Collections.unmodifiableMap(data);
    }

    // MARK: - Interaction(s)

    @Override
    public String getIcon() {
        return template != null && template.message != null ? template.message.icon_url : null;
    }

    @Override
    public String getImage() {
        return template != null && template.message != null ? template.message.image_url : null;
    }

    public Map<String, Object> getData() {
        return template != null && template.data != null ? template.data : null;
    }

    @Override
    public JSONObject getPayloads() {
        // When a template is set, getAction and getEventMetaData fall back to empty objects, so
        // the result is JSON in which any missing id appears as the string "null". Without a
        // template, the result stays null.
        JSONObject payloads = null;
        if (template != null) {
            CoreMessage.ITemplate.IAction action = template.getAction();
            if (action != null) {
                payloads = action.getEventMetaData().toJson();
            }
        }
        return payloads;
    }

    @Override
    public void notifyTapped() {
        ObveFen.getInstance().logAction("click", 1, getPayloads());
    }

    @Override
    public void notifySeen() {
        ObveFen.getInstance().logAction("seen", 1, getPayloads());
    }

    @Override
    public void notifyPresented() {
        ObveFen.getInstance().logAction("present", 1, getPayloads());
    }

    // MARK: - Static Constructor(s)

    public static FeedMessage make(Map data) {
        return data == null ? null : new CoreFeedMessage(data);
    }
}
