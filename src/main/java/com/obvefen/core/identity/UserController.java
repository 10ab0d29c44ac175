/*
 * Keeps the signed-in user's record and refreshes it from the server: fetchUser sends a GET and
 * updateUser sends a PUT, each tagged with a USER_KINDS value that baseURL turns into a URL.
 * onComplete parses the JSON reply into a map and checks it with ResponseStatus. On success it
 * takes the "user" entry, merges it into currentUser and calls onUserUpdated with the changed
 * keys; otherwise it calls onFailure. The listener held by the base class must implement
 * FromUserProfileController, since every callback casts it to that type. Each new controller
 * replaces the static instance returned by getInstance.
 */
package com.obvefen.core.identity;

import android.support.annotation.Nullable;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserUpdate;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.identity.data.CoreSMPUser;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class UserController extends ApiController {
    private static final String TAG = "ObveFen.UserCtrlr";

    /**
     * Overwritten by every constructor call, so getInstance returns the most recently built
     * controller, or null before any exists.
     */
    private static UserController instance;
    /**
     * Null until the first successful reply or a setCurrentUser call; after that, replies are
     * merged into this object rather than replacing it.
     */
    private CoreSMPUser currentUser;

    /**
     * Request tags: onComplete uses them to pick a success branch and baseURL uses them to pick
     * the URL.
     */
    public enum USER_KINDS implements RequestProcessor.RequestTarget {
        FETCH_USER, UPDATE_USER;
    }

    /** Interface for listeners to get messages of User Clear and Updated **/
    public interface FromUserProfileController extends ControllerListener {
        void onUserUpdated(SMPUser user, Set<String> updatedKeys);
    }

    public UserController(ControllerListener listener) {
        super(listener);
        instance = this;
    }

    @Nullable
    public static UserController getInstance() {
        return instance;
    }

    /**
     * Always returns true; the outcome arrives later through onComplete or onRequestFailed.
     */
    public boolean fetchUser() {
        getHttp(USER_KINDS.FETCH_USER, null);
        return true;
    }

    /**
     * The update object is the PUT body; the reply carries the full user and is merged exactly
     * like a fetch reply.
     */
    public boolean updateUser(SMPUserUpdate user) {
        putHttp(USER_KINDS.UPDATE_USER, user);
        return true;
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget id,
                           final HttpResponse httpResponse,
                           Throwable e,
                           int responseCode,
                           Map<String, List<String>> responseHeaders,
                           Map internalData) {

        // If there is no listener, or its reference has been cleared, the reply is dropped without
        // parsing; the cast sits outside the try block.
        UserController.FromUserProfileController controller =
                (_managerListener != null && _managerListener.get() != null)
                        ? (UserController.FromUserProfileController) _managerListener.get() : null;
        if (controller != null) {
            try {
                // Any exception from here on, including null content or a failed cast, ends in the
                // generic "User Response Failed" error.
                Map response = _gson.fromJson(httpResponse.getContent(), Map.class);
                if (response != null) {
                    ResponseStatus status = new ResponseStatus(response);

                    if (status.checkStatus() && id == USER_KINDS.FETCH_USER) {
                        // Removes "user" from the parsed response map; make returns null only when
                        // the response map itself is null.
                        UserResult result = UserResult.make(response);
                        if (result != null) {
                            Set<String> updatedKeys = updateCurrentUserFromResponse(result);
                            controller.onUserUpdated(currentUser, updatedKeys);
                        } else {
                            controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", httpResponse.getContent())));
                        }
                    } else if (status.checkStatus() && id == USER_KINDS.UPDATE_USER) {
                        UserResult result = UserResult.make(response);
                        if (result != null) {
                            Set<String> updatedKeys = updateCurrentUserFromResponse(result);
                            controller.onUserUpdated(currentUser, updatedKeys);
                        } else {
                            controller.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", httpResponse.getContent())));
                        }
                    } else {
                        // Reached when the status check fails or the tag is neither USER_KINDS
                        // value.
                        UserErrors errors = new UserErrors(status.error, status.errors);
                        controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
                    }
                } else {
                    // Gson yields null for empty content, which lands here.
                    controller.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", httpResponse.getContent())));
                }
            } catch (Exception ex) {
                controller.onFailure(new ObveFenError("User Response Failed"));
            }
        }
    }

    /**
     * First reply: the parsed user is adopted whole and updateUserWithDeltas(null) reports only
     * the new-user key. Later replies are merged, so only differing keys come back; for example,
     * points 10 replaced by 15 reports just the points key.
     */
    private Set<String> updateCurrentUserFromResponse(UserResult result) {
        Set<String> updatedKeys;
        if (currentUser == null) {
            currentUser = result.getUser();
            updatedKeys = currentUser.updateUserWithDeltas(null);
        } else {
            updatedKeys = currentUser.updateUserWithDeltas(result.getUser().getUserMap());
        }
        return updatedKeys;
    }

    /**
     * Method to be called when a request to the server failed.  Here it executes the listener callback if not null.
     */
    @Override
    public void onRequestFailed(ObveFenError error, Object internalData) {
        FromUserProfileController controller =
                (_managerListener != null && _managerListener.get() != null)
                        ? (FromUserProfileController) _managerListener.get() : null;
        if (controller != null) controller.onFailure(error);
    }

    /**
     * Override to provide the core target ID and URL string
     * to connect to.
     */
    @Override
    public void baseURL(RequestBuilder rq) {
        if (rq.getTarget().equals(USER_KINDS.FETCH_USER)) {
            // Only the fetch URL carries the user_profile query flag; both kinds target the same
            // path.
            rq.setUrl(":host/api/v1/apps/:appid/me?user[user_profile]=true");
        } else if (rq.getTarget().equals(USER_KINDS.UPDATE_USER)) {
            rq.setUrl(":host/api/v1/apps/:appid/me");
        }
    }

    public SMPUser getCurrentUser() {
        return currentUser;
    }

    /**
     * The listener is notified with null keys even when the user is cleared, so listeners must
     * accept a null user and a null key set.
     */
    public void setCurrentUser(CoreSMPUser newUser) {
        currentUser = newUser;
        callUpdateUser(null);
    }

    public void resetCurrentUser() {
        setCurrentUser(null);
    }

    /**
     * Does nothing when there is no user; otherwise the listener receives only the keys whose
     * values changed.
     */
    public void updateCurrentUserWithDeltas(Map<String, Object> deltas) {
        if (currentUser != null) {
            Set<String> updatedKeys = currentUser.updateUserWithDeltas(deltas);
            callUpdateUser(updatedKeys);
        }
    }

    private void callUpdateUser(Set<String> updatedKeys) {
        FromUserProfileController controller =
                (_managerListener != null && _managerListener.get() != null)
                        ? (FromUserProfileController) _managerListener.get() : null;
        if (controller != null) {
            controller.onUserUpdated(currentUser, updatedKeys);
        }
    }

    /**
     * Wraps the user parsed from a response's "user" entry; the user is null when that entry is
     * missing.
     */
    static class UserResult {
        private CoreSMPUser user;

        public UserResult(Map result) {
            // remove mutates the caller's response map.
            user = CoreSMPUser.make((Map) result.remove("user"));
        }

        public CoreSMPUser getUser() {
            return user;
        }

        public static UserResult make(Map resultMap) {
            return (resultMap == null) ? null : new UserResult(resultMap);
        }
    }

    static class UserErrors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public UserErrors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            // Falls back to "Unknown code" when errors is null or has no code.
            return (errors != null && errors.get("code") != null) ? (String) errors.get("code") : "Unknown code";
        }

        /**
         * Order of lookup: errors.message, then errors.user.base, then "UNKNOWN issue". For
         * example {"user":{"base":"taken"}} yields "taken".
         */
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
            // Prefers the errors map and falls back to the single error map, which may also be
            // null.
            return (errors != null) ? errors : error;
        }
    }
}
