/*
 * Parses a campaign message from a nested map into read-only accessors. The protected map
 * constructor removes the top-level scalar keys and passes the "template" and "progress" sub-maps
 * to ITemplate and IProgress. Those build IMessage, IAction, IEventMetaData and IBehavior by
 * removing their own keys. Sub-maps are read with get, but their fields are removed, so the
 * caller's maps end up holding only unrecognized keys plus the sub-map entries. Getters guard
 * against a missing template, and raw state and action-type strings map to enums, with UNKNOWN for
 * anything unmatched.
 */
package com.obvefen.core.message.data;

import android.os.Bundle;
import android.os.Parcel;
import android.util.Log;

import com.obvefen.api.message.data.Behavior;
import com.obvefen.api.message.data.Message;
import com.obvefen.api.message.data.Progress;
import com.obvefen.core.CoreUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class CoreMessage implements Message {

    // MARK: - Definition(s)

    static class IBehavior implements Behavior {

        // MARK: - Fields

        private String behavior_id;
        private String event_name;
        private String name;
        private int progress;
        private int goal;

        // MARK: - Static Constructor(s)

        public static IBehavior make(Map data) {
            return data == null ? null : new IBehavior(data);
        }

        // MARK: - Constructor(s)

        private IBehavior(Map data) {
            // Each key is removed as it is read, so the passed map loses these fields. event_name
            // and name are cast directly, so a non-string value fails here with a
            // ClassCastException.
            behavior_id = CoreUtils.asString(data.remove("behavior_id"));
            event_name = (String) data.remove("event_name");
            name = (String) data.remove("name");
            // 0 is passed as the fallback for progress and goal. A zero value sends
            // getProgressPercentage down its return-0 path.
            progress = CoreUtils.asInt(data.remove("progress"), 0);
            goal = CoreUtils.asInt(data.remove("goal"), 0);
        }

        // MARK: - Interaction(s)

        @Override
        public String getBehaviorID() {
            return behavior_id;
        }

        @Override
        public String getEventName() {
            return event_name;
        }

        @Override
        public String getBehaviorName() {
            return name;
        }

        @Override
        public double getProgressPercentage() {
            // Only positive counts give a ratio. Progress past the goal caps at 1; otherwise the
            // ratio is rounded to two decimals through a string round trip. For example, progress
            // 2 and goal 3 give 0.666..., formatted as "0.67" and parsed back to 0.67, while
            // progress 5 and goal 4 return 1.
            if (progress > 0 && goal > 0) {
                // formatted with '.' as separator so that parseDouble can read it back in any locale
                return progress > goal ? 1 : Double.parseDouble(new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US)).format((double) progress / (double) goal));
            }

            return 0;
        }

        @Override
        public int getProgressCount() {
            return progress;
        }

        @Override
        public int getGoalCount() {
            return goal;
        }
    }

    static class IProgress implements Progress {

        // MARK: - Fields

        private String state;
        private boolean opted_in;
        /**
         * The list starts empty and is never reassigned, so getBehaviors never returns null, even
         * when the map has no behaviors key. Callers receive this same list object.
         */
        private List<Behavior> behaviors = new LinkedList<>();

        // MARK: - Static Constructor(s)

        public static IProgress make(Map data) {
            return data == null ? null : new IProgress(data);
        }

        // MARK: - Constructor(s)

        private IProgress(Map data) {
            // true is passed as the fallback value for opted_in.
            opted_in = CoreUtils.asBoolean(data.remove("opted_in"), true);
            state = (String) data.remove("state");

            // The behaviors list is removed from the map, and each entry is cast to Map. A null
            // entry adds a null Behavior to the list, because IBehavior.make returns null for it.
            generateBehaviors((List) data.remove("behaviors"));
        }

        // MARK: - Interaction(s)

        private void generateBehaviors(List behaviors) {
            if (behaviors != null) {
                Map data;
                for (Object o : behaviors) {
                    data = (Map) o;
                    this.behaviors.add(IBehavior.make(data));
                }
            }
        }

        @Override
        public boolean isOptedIn() {
            return opted_in;
        }

        @Override
        public STATE getState() {
            // Matching is exact and case-sensitive, and a null or unlisted string gives UNKNOWN.
            // For example, "completed" gives COMPLETED but "Completed" gives UNKNOWN.
            STATE state;
            if (this.state != null) {
                switch (this.state) {
                    case "qualified":
                        state = STATE.QUALIFIED;
                        break;

                    case "not_qualified":
                        state = STATE.NOT_QUALIFIED;
                        break;

                    case "in_progress":
                        state = STATE.IN_PROGRESS;
                        break;

                    case "completed":
                        state = STATE.COMPLETED;
                        break;

                    case "opted_in":
                        state = STATE.OPTED_IN;
                        break;

                    case "opted_out":
                        state = STATE.OPTED_OUT;
                        break;

                    default:
                        state = STATE.UNKNOWN;
                        break;
                }
            } else {
                state = STATE.UNKNOWN;
            }

            return state;
        }

        @Override
        public List<Behavior> getBehaviors() {
            return behaviors;
        }
    }

    static class ITemplate {

        // MARK: - Definition(s)

        static class IAction {

            // MARK: - Definition(s)

            static class IEventMetaData {

                // MARK: - Fields

                String ad_stat_id;
                String ad_unit_id;

                // MARK: - Static Constructor(s)

                public static IEventMetaData make(Map data) {
                    return data == null ? null : new IEventMetaData(data);
                }

                // MARK: - Constructor(s)

                public IEventMetaData(Map data) {
                    // Both ids pass through CoreUtils.asString and are removed from the
                    // event_meta_data map.
                    ad_unit_id = CoreUtils.asString(data.remove("ad_unit_id"));
                    ad_stat_id = CoreUtils.asString(data.remove("ad_stat_id"));
                }

                /**
                 * Serves as the empty fallback when an action has no event_meta_data, so toJson
                 * still has an object to serialize.
                 */
                public IEventMetaData() {
                    ad_stat_id = ad_unit_id = null;
                }

                // MARK: - Interaction(s)

                public JSONObject toJson() {
                    // String.valueOf turns a null id into the text "null", so the JSON always
                    // carries both keys. If put throws, the error is logged and null is returned
                    // instead of a partial object.
                    JSONObject payloads = null;
                    try {
                        payloads = new JSONObject();
                        payloads.put("ad_unit_id", String.valueOf(ad_unit_id));
                        payloads.put("ad_stat_id", String.valueOf(ad_stat_id));
                    } catch (Exception e) {
                        Log.e("ObveFen.Session", "issue", e);
                        payloads = null;
                    }

                    return payloads;
                }
            }

            // MARK: - Fields

            String type;
            String url;
            List<String> tracking_urls;
            IEventMetaData event_meta_data;

            // MARK: - Static Constructor(s)

            public static IAction make(Map data) {
                return data == null ? null : new IAction(data);
            }

            // MARK: - Constructor(s)

            private IAction(Map data) {
                type = (String) data.remove("type");
                url = (String) data.remove("url");
                tracking_urls = (List) data.remove("tracking_urls");
                // event_meta_data is read with get rather than remove, so the sub-map stays in the
                // action map after its two ids are taken out.
                event_meta_data = IEventMetaData.make((Map) data.get("event_meta_data"));
            }

            /**
             * The fallback action used by ITemplate.getAction has a null type and url, an empty
             * tracking list and empty metadata. Callers can therefore read its fields without null
             * checks.
             */
            public IAction() {
                url = type = null;
                tracking_urls = new LinkedList<>();

                event_meta_data = new IEventMetaData();
            }

            // MARK: - Interaction(s)

            public IEventMetaData getEventMetaData() {
                // When no metadata was parsed, a new empty object is built on each call; nothing
                // is cached.
                return event_meta_data != null ? event_meta_data : new IEventMetaData();
            }
        }

        static class IMessage {

            // MARK: - Fields

            final String header;
            final String subheader;
            final String description;
            final String icon_url;
            final String image_url;
            final String video_url;
            final int points;

            // MARK: - Static Constructor(s)

            public static IMessage make(Map data) {
                return data == null ? null : new IMessage(data);
            }

            // MARK: - Constructor(s)

            private IMessage(Map data) {
                header = (String) data.remove("header");
                subheader = (String) data.remove("subheader");
                description = (String) data.remove("description");
                icon_url = (String) data.remove("icon_url");
                image_url = (String) data.remove("image_url");
                video_url = (String) data.remove("video_url");
                // points falls back to 0, and the string fields stay null when their keys are
                // absent.
                points = CoreUtils.asInt(data.remove("points"), 0);
            }

            /**
             * The empty fallback from ITemplate.getMessage lets the CoreMessage getters return
             * null and 0 instead of throwing.
             */
            public IMessage() {
                header = subheader = description = icon_url = image_url = video_url = null;
                points = 0;
            }
        }

        // MARK: - Fields

        final String type;
        final IMessage message;
        private final IAction action;
        /**
         * Holds the raw nested "data" map from the payload; CoreFeedMessage.getData returns it.
         */
        Map<String, Object> data;

        // MARK: - Static Constructor(s)

        public static ITemplate make(Map data) {
            return data == null ? null : new ITemplate(data);
        }

        // MARK: - Constructor(s)

        private ITemplate(Map data) {
            // type and data are removed, while message and action are read with get. After
            // construction, the template map therefore still holds those two sub-maps, minus the
            // keys their constructors removed.
            type = (String) data.remove("type");
            message = IMessage.make((Map) data.get("message"));
            action = IAction.make((Map) data.get("action"));
            this.data = (Map) data.remove("data");
        }

        // MARK: - Interaction(s)

        public IAction getAction() {
            // Never returns null: a template without an action gets a fresh empty IAction on each
            // call.
            return action != null ? action : new IAction();
        }

        public IMessage getMessage() {
            return message != null ? message : new IMessage();
        }

    }

    // MARK: - Definition(s)

    protected static final String MESSAGE_ID = "id";

    // MARK: - Fields

    private final String creative_id;
    private final String group_id;
    private final String campaign_id;
    private final String start_date;
    private final String end_date;
    private final String opt_in_starts_at;
    private final String opt_in_ends_at;
    /**
     * Package-visible so CoreFeedMessage can read it directly. It is null when the payload had no
     * template map or the message came from the private no-arg path.
     */
    ITemplate template;
    private Progress progress;

    // MARK: - Constructor(s)

    protected CoreMessage(Map data) {
        // Ids pass through CoreUtils.asString, while the dates are cast, so date values must
        // already be strings.
        campaign_id = CoreUtils.asString(data.remove("campaign_id"));
        group_id = CoreUtils.asString(data.remove("group_id"));
        creative_id = CoreUtils.asString(data.remove("creative_id"));
        start_date = (String) data.remove("start_date");
        end_date = (String) data.remove("end_date");
        opt_in_starts_at = (String) data.remove("opt_in_starts_at");
        opt_in_ends_at = (String) data.remove("opt_in_ends_at");

        // Template and progress are parsed after the scalar keys are stripped. Both are read with
        // get, so their entries remain in the caller's map.
        template = ITemplate.make((Map) data.get("template"));
        progress = IProgress.make((Map) data.get("progress"));
    }

    /**
     * Sets every field to null. The Parcel, JSONObject and Bundle constructors delegate here, so
     * those messages report null ids and dates, an UNKNOWN action type and no progress.
     */
    private CoreMessage() {
        opt_in_starts_at = opt_in_ends_at = start_date = end_date = creative_id = group_id = campaign_id = null;
        template = null;
        progress = null;
    }

    public CoreMessage(Parcel source) {
        this();
    }

    public CoreMessage(JSONObject source) {
        this();
    }

    public CoreMessage(Bundle source) {
        this();
    }

    // MARK: - Interaction(s)

    @Override
    @Deprecated
    public String getID() {
        return creative_id;
    }

    @Override
    public String getMessageID() {
        return creative_id;
    }

    @Override
    public String getCampaignID() {
        return campaign_id;
    }

    @Override
    public String getType() {
        return template != null ? template.type : null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getAction() {
        return null;
    }

    @Override
    public String getAction1() {
        return null;
    }

    @Override
    public String getHeader() {
        // getMessage supplies an empty IMessage when the template lacked one, so only a missing
        // template needs the null check.
        return template != null ? template.getMessage().header : null;
    }

    @Override
    public String getSubHeader() {
        return template != null ? template.getMessage().subheader : null;
    }

    @Override
    public String getDescription() {
        return template != null ? template.getMessage().description : null;
    }

    @Override
    public String getIconURL() {
        return template != null ? template.getMessage().icon_url : null;
    }

    @Override
    public String getImageURL() {
        return template != null ? template.getMessage().image_url : null;
    }

    @Override
    public String getVideoURL() {
        return template != null ? template.getMessage().video_url : null;
    }

    @Override
    public int getPoints() {
        return template != null ? template.getMessage().points : 0;
    }

    @Override
    public MessageActionType getActionType() {
        // With no template, null reaches the converter, which returns UNKNOWN.
        return convertStringToActionType(template != null ? template.getAction().type : null);
    }

    @Override
    public String getActionURL() {
        return template != null ? template.getAction().url : null;
    }

    @Override
    public String getStartTime() {
        return start_date;
    }

    @Override
    public String getEndTime() {
        return end_date;
    }

    /**
     * Case-sensitive: only open_ad, deep_link and external_link are recognized. For example,
     * "open_ad" gives FULL_SCREEN, but "OPEN_AD" gives UNKNOWN.
     */
    protected MessageActionType convertStringToActionType(String actionType) {
        MessageActionType messageActionType;
        if (actionType != null) {
            switch (actionType) {
                case "open_ad":
                    messageActionType = MessageActionType.FULL_SCREEN;
                    break;

                case "deep_link":
                    messageActionType = MessageActionType.DEEP_LINK;
                    break;

                case "external_link":
                    messageActionType = MessageActionType.EXTERNAL_LINK;
                    break;

                default:
                    messageActionType = MessageActionType.UNKNOWN;
                    break;
            }
        } else {
            messageActionType = MessageActionType.UNKNOWN;
        }

        return messageActionType;
    }

    @Override
    public List<String> getTrackingURLs() {
        // Returns null without a template, or when the action map had no tracking_urls. Returns an
        // empty list when the template had no action, from the IAction fallback.
        return template != null ? template.getAction().tracking_urls : null;
    }

    @Override
    public Progress getProgress() {
        // Null when the payload had no progress map.
        return progress;
    }
}
