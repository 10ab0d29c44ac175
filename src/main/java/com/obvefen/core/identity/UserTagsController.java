/*
 * Reads and writes the user's tag map: fetchUserTags sends a GET and updateUserTags sends a POST,
 * both to the same tags URL chosen in baseURL. onComplete parses the JSON reply, checks it with
 * ResponseStatus and hands the "tags" map to onUserTagsFetched or onUserTagsUpdated, or reports a
 * failure. Server errors are turned into a ServerError through the nested UserErrors. The
 * controller keeps no state between calls, and the listener must implement FromUserTagsController
 * because each callback casts it to that type.
 */
package com.obvefen.core.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class UserTagsController extends ApiController {
    private static final String TAG = "ObveFen.UserTagsCtrlr";

    public enum USER_TAGS_KINDS implements RequestProcessor.RequestTarget {
        FETCH_TAGS, UPDATE_TAGS
    }

    /** Interface for listeners to get messages of user tags fetched and updated **/
    public interface FromUserTagsController extends ControllerListener {
        void onUserTagsFetched(Map tags);

        void onUserTagsUpdated(Map tags);
    }

    public UserTagsController(ControllerListener listener) {
        super(listener);
    }

    public boolean fetchUserTags() {
        getHttp(USER_TAGS_KINDS.FETCH_TAGS, null);
        return true;
    }

    /**
     * A positive ttl selects the body class that carries ttl; zero or a negative value sends a
     * body with tags only. For example, ttl 3600 sends both fields, while ttl 0 sends just the
     * list.
     */
    public boolean updateUserTags(List<String> tags, long ttl) {
        if (ttl > 0) {
            postHttp(USER_TAGS_KINDS.UPDATE_TAGS, new UpdateUserTagsRequestWithTTL(tags, ttl));
        } else {
            postHttp(USER_TAGS_KINDS.UPDATE_TAGS, new UpdateUserTagsRequest(tags));
        }
        return true;
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget id,
                           final HttpResponse httpResponse,
                           Throwable e,
                           int responseCode,
                           Map<String, List<String>> responseHeaders,
                           Map internalData) {

        // With no listener, or a cleared one, the reply is ignored; the cast happens before the
        // try block.
        UserTagsController.FromUserTagsController controller =
                (_managerListener != null && _managerListener.get() != null)
                        ? (UserTagsController.FromUserTagsController) _managerListener.get() : null;
        if (controller != null) {
            try {
                // Null content, malformed JSON or a non-map "tags" value all fall to the catch and
                // become "User Response Failed".
                Map response = _gson.fromJson(httpResponse.getContent(), Map.class);
                if (response != null) {
                    ResponseStatus status = new ResponseStatus(response);

                    if (status.checkStatus() && id == USER_TAGS_KINDS.FETCH_TAGS) {
                        Map userTags = (Map) response.remove("tags");
                        // A fetch that returns an empty tags map is reported as a failure, unlike
                        // an update.
                        if (userTags != null && userTags.size() != 0) {
                            controller.onUserTagsFetched(userTags);
                        } else {
                            controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", httpResponse.getContent())));
                        }
                    } else if (status.checkStatus() && id == USER_TAGS_KINDS.UPDATE_TAGS) {
                        Map userTags = (Map) response.remove("tags");
                        // Tags updated to an empty list come back as an empty map.
                        if (userTags != null) {
                            controller.onUserTagsUpdated(userTags);
                        } else {
                            controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", httpResponse.getContent())));
                        }
                    } else {
                        // Reached when the status check fails or the tag is neither
                        // USER_TAGS_KINDS value.
                        UserErrors errors = new UserErrors(status.error, status.errors);
                        controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
                    }
                } else {
                    controller.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", httpResponse.getContent())));
                }
            } catch (Exception ex) {
                controller.onFailure(new ObveFenError("User Response Failed"));
            }
        }
    }

    /**
     * Method to be called when a request to the server failed.  Here it executes the listener callback if not null.
     */
    @Override
    public void onRequestFailed(ObveFenError error, Object internalData) {
        FromUserTagsController controller =
                (_managerListener != null && _managerListener.get() != null)
                        ? (FromUserTagsController) _managerListener.get() : null;
        if (controller != null) controller.onFailure(error);
    }

    /**
     * Override to provide the core target ID and URL string
     * to connect to.
     */
    @Override
    public void baseURL(RequestBuilder rq) {
        // Both kinds share the path; only the HTTP method set by the caller (GET or POST) tells
        // them apart.
        if (rq.getTarget().equals(USER_TAGS_KINDS.FETCH_TAGS) || rq.getTarget().equals(USER_TAGS_KINDS.UPDATE_TAGS)) {
            rq.setUrl(":host/api/v1/apps/:appid/tags");
        }
    }

    /**
     * Same lookup order as in UserController: code defaults to "Unknown code", message tries
     * message, then user.base, then "UNKNOWN issue".
     */
    static class UserErrors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public UserErrors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            return (errors != null && errors.get("code") != null) ? (String) errors.get("code") : "Unknown code";
        }

        public String getMessage() {
            if (errors != null) {
                if (errors.get("message") != null)
                    return (String) errors.get("message");
                else if (errors.get("user") != null && ((Map) errors.get("user")).get("base") != null)
                    return (String) ((Map) errors.get("user")).get("base");
            }
            return "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return (errors != null) ? errors : error;
        }
    }

    // request bodies for the tag update
    class UpdateUserTagsRequest {
        /**
         * The list is kept as given, so later changes by the caller to the same list are seen
         * here.
         */
        private List<String> tags;

        private UpdateUserTagsRequest(List<String> tags) {
            this.tags = tags;
        }
    }

    /**
     * Used only when ttl is positive; otherwise the body without ttl is sent.
     */
    class UpdateUserTagsRequestWithTTL {
        private List<String> tags;
        private long ttl;

        private UpdateUserTagsRequestWithTTL(List<String> tags, long ttl) {
            this.tags = tags;
            this.ttl = ttl;
        }
    }
}
