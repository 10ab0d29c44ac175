/*
 * Holds the text, action and image fields of a push notification. It is built either from a map
 * with camelCase keys or from a Bundle read with the constants below. Tracking URLs go to
 * Session.trackUrls as soon as they are parsed. In the map path that is the open list; in the
 * Bundle path it is the received list and, unless CoreConfig disables in-app, the in-app list,
 * while the tapped list is only stored. Both paths share one case-insensitive action-type
 * converter, and getJsonString serializes the whole object with Gson.
 */
package com.obvefen.core.message.data;

import android.os.Bundle;

import com.google.gson.Gson;
import com.obvefen.api.message.data.Message;
import com.obvefen.api.message.notification.data.NotificationMessage;
import com.obvefen.core.CoreConfig;
import com.obvefen.core.Session;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class CoreNotificationMessage implements NotificationMessage {
    private static final String TAG = "ObveFen.CoreNM";

    /**
     * These are the Bundle keys. The map constructor uses its own keys, such as subTitle,
     * actionURL and iconURL.
     */
    protected static final String MESSAGE_TITLE = "title";
    protected static final String MESSAGE_SUBTITLE = "subtitle";
    protected static final String MESSAGE_BODY = "body";
    protected static final String MESSAGE_ACTION = "action";
    protected static final String MESSAGE_ACTION_TYPE = "action_type";
    protected static final String MESSAGE_ACTION_URL = "url";
    protected static final String MESSAGE_ICON_URL = "icon_url";
    protected static final String MESSAGE_IMAGE_URL = "image_url";
    protected static final String MESSAGE_TYPE = "type";
    protected static final String MESSAGE_DATA = "data";
    protected static final String PUSH_IN_APP_TRACKING_URLS = "push_in_app_tracking_urls";
    protected static final String PUSH_TAPPED_TRACKING_URLS = "push_open_tracking_urls";
    protected static final String PUSH_RECEIVED_TRACKING_URLS = "push_received_tracking_urls";
    protected static final String PUSH_ACTION1 = "secondaryAction";

    /**
     * The leftover map entries after the known keys are removed, as a read-only view. It is null
     * for Bundle-built messages.
     */
    private final Map extras;

    private String title;
    private String subTitle;
    private String body;
    private String action;
    private String secondaryAction;
    private Message.MessageActionType actionType;
    private String actionURL;
    private String iconURL;
    private String imageURL;
    private String[] openTrackingURLs;
    private String[] receivedTrackingURLs;
    private String[] inAppTrackingURLs;


    public static NotificationMessage make(Map values) {
        return values == null ? null : new CoreNotificationMessage(values);
    }

    public CoreNotificationMessage(Map values) {
        this.title = (String) values.remove("title");
        this.subTitle = (String) values.remove("subTitle");
        this.body = (String) values.remove("body");
        this.action = (String) values.remove("action");
        this.secondaryAction = (String) values.remove("secondaryAction");
        this.actionType = convertStringToActionType((String) values.remove("actionType"));
        this.actionURL = (String) values.remove("actionURL");
        this.iconURL = (String) values.remove("iconURL");
        this.imageURL = (String) values.remove("imageURL");

        // The open list must be an ArrayList of strings. It is copied into an array and passed to
        // Session.trackUrls right away.
        ArrayList<String> urls = (ArrayList<String>) values.remove("openTrackingURLs");
        if (urls != null) {
            this.openTrackingURLs = urls.toArray(new String[(urls.size())]);
            Session.getInstance().trackUrls(this.openTrackingURLs);
        }

        // Assigned last, so the view shows only the keys this constructor did not remove. Later
        // changes the caller makes to the map still show through it.
        this.extras = Collections.unmodifiableMap(values);
    }

    public CoreNotificationMessage(Bundle message) {
        // A null Bundle leaves every field null, actionType included, rather than UNKNOWN.
        if (message != null) {
            this.title = message.getString(MESSAGE_TITLE);
            this.subTitle = message.getString(MESSAGE_SUBTITLE);
            this.body = message.getString(MESSAGE_BODY);
            this.action = message.getString(MESSAGE_ACTION);
            this.secondaryAction = message.getString(PUSH_ACTION1);
            this.actionType = convertStringToActionType(message.getString(MESSAGE_ACTION_TYPE));
            this.actionURL = message.getString(MESSAGE_ACTION_URL);
            this.iconURL = message.getString(MESSAGE_ICON_URL);
            this.imageURL = message.getString(MESSAGE_IMAGE_URL);
            this.receivedTrackingURLs = createTrackingURLs(message.getString(PUSH_RECEIVED_TRACKING_URLS));
            if (this.receivedTrackingURLs != null) {
                Session.getInstance().trackUrls(this.receivedTrackingURLs);
            }
            if (!CoreConfig.isInAppDisabled()) {
                this.inAppTrackingURLs = createTrackingURLs(message.getString(PUSH_IN_APP_TRACKING_URLS));
                if (this.inAppTrackingURLs != null) {
                    Session.getInstance().trackUrls(this.inAppTrackingURLs);
                }
            }
            // Tap tracking URLs are only parsed here; they are not passed to trackUrls.
            this.openTrackingURLs = createTrackingURLs(message.getString(PUSH_TAPPED_TRACKING_URLS));
        }

        this.extras = null;
    }

    /**
     * For example, ["u1","u2"] becomes u1,u2 and splits into two entries. Text lacking either
     * bracket gives null. [] gives one empty string, because splitting an empty string returns a
     * single element.
     */
    private String[] createTrackingURLs(String trackingUrlsText) {
        String urls[] = null;
        if (trackingUrlsText != null && !trackingUrlsText.isEmpty()) {
            // keep what lies between the outer brackets, drop quotes and backslashes, split on commas
            int beg = trackingUrlsText.indexOf("[");
            int end = trackingUrlsText.lastIndexOf("]");
            if (beg != -1 && end != -1) {
                trackingUrlsText = trackingUrlsText.substring(beg + 1, end);
                urls = trackingUrlsText.replace("\"", "").replace("\\", "").split(",");
            }
        }
        return urls;
    }

    protected Message.MessageActionType convertStringToActionType(String type) {
        Message.MessageActionType nmActionType;
        if (type != null) {
            // Lowercasing makes matching case-insensitive, so "DEEP_LINK" gives DEEP_LINK. Both
            // open_ad and full_screen give FULL_SCREEN.
            switch (type.toLowerCase()) {
                case "deep_link":
                    nmActionType = Message.MessageActionType.DEEP_LINK;
                    break;
                case "external_link":
                    nmActionType = Message.MessageActionType.EXTERNAL_LINK;
                    break;
                case "open_ad":
                case "full_screen":
                    nmActionType = Message.MessageActionType.FULL_SCREEN;
                    break;
                default:
                    nmActionType = Message.MessageActionType.UNKNOWN;
                    break;
            }
        } else {
            nmActionType = Message.MessageActionType.UNKNOWN;
        }

        return nmActionType;
    }

    @Override
    public String getJsonString() {
        // Gson writes each non-static field under its Java name, including extras and the tracking
        // arrays. With default settings, Gson leaves out null fields.
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getSubTitle() {
        return this.subTitle;
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public String getAction() {
        return this.action;
    }

    @Override
    public String getSecondaryAction() {
        return this.secondaryAction;
    }

    @Override
    public String getActionURL() {
        return this.actionURL;
    }

    @Override
    public String getIconURL() {
        return this.iconURL;
    }

    @Override
    public String getImageURL() {
        return this.imageURL;
    }

    @Override
    public Message.MessageActionType getActionType() {
        // Never null for map-built messages, because the converter always returns a value. It is
        // null only when the message was built from a null Bundle.
        return this.actionType;
    }
}
