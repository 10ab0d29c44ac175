/*
 * Sends sign-up and sign-in requests to the platform and turns each answer into a stored token, a
 * current user and a run of progress stages for the listener. createUser posts the user to the
 * users URL, while authenticateUser and authenticateWithToken wrap their credentials in a
 * "session" object for the sessions URL; baseURL picks the URL by target. Each public call reports
 * Starting before queueing, or Failed with a validation error when input is missing. onComplete
 * then reports a failure, or stores the oauth defaults and token and sets the session user ID and
 * current user, reporting each stage in order. The listener is looked up on every callback, and
 * each callback is skipped when none is set.
 */
package com.obvefen.core.identity;

import android.util.Log;

import com.google.gson.JsonObject;
import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.IdentityManager;
import com.obvefen.api.identity.data.SMPUserCreate;
import com.obvefen.core.Session;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.identity.data.CoreSMPUser;
import com.obvefen.core.identity.util.OauthWrapper;
import com.obvefen.json.JsonWrapper;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Signs users up, in and out. A successful answer carries the user, the platform's oauth defaults
 * and the access token; the token is kept in the Vault and goes with every later request.
 */
public class IdentityController extends ApiController {
    private static final String TAG = "ObveFen.IdentityCtrlr";

    /**
     * Request targets that onComplete and baseURL tell apart; CREATE_USER goes to the users URL
     * and both authentication kinds go to the sessions URL.
     */
    public enum IDENTITY_KINDS implements RequestProcessor.RequestTarget {
        CREATE_USER, AUTHENTICATE_USER, AUTHENTICATE_TOKEN
    }

    /** Interface for the manager that follows the identity process. */
    public interface FromIdentityController extends ControllerListener {
        /**
         * Stages arrive in call order; the error is non-null only when the stage is Failed.
         */
        void onUserProgress(IdentityManager.IdentityAuthenticateStage stage, ObveFenError error);

        /**
         * Receives LoggedOut on log-out, Authenticated after a good answer and Failed after a
         * failed one; a request refused before sending reports only the Failed stage, not a state.
         */
        void onAuthStateUpdated(IdentityManager.AuthState state);
    }

    public IdentityController(FromIdentityController listener) {
        super(listener);
    }

    /**
     * Returns null when the request was queued, or the error that kept it from being sent.
     */
    public ObveFenError createUser(SMPUserCreate smpUserCreate, String provider) {
        // Nothing is sent: the validation error is reported as the Failed stage and returned.
        if (smpUserCreate == null) {
            return refuse("A user to create is required");
        }
        // The body is the Gson tree of the user object, so its field names become the JSON keys,
        // and the provider sits beside them.
        JsonObject body = _gson.toJsonTree(smpUserCreate).getAsJsonObject();
        String p = processProvider(provider);
        // A blank provider is left out instead of being sent empty: "  " becomes null and adds no
        // key, " ext " is sent as "ext".
        if (p != null) {
            body.addProperty("provider", p);
        }
        progress(IdentityManager.IdentityAuthenticateStage.Starting, null);
        postHttp(IDENTITY_KINDS.CREATE_USER, body);
        // Null means only that the request was queued; its outcome arrives later through
        // onComplete or onRequestFailed.
        return null;
    }

    public ObveFenError authenticateUser(String uid, String secret, String provider) {
        // Empty strings count as missing, just as null does.
        if (uid == null || uid.isEmpty() || secret == null || secret.isEmpty()) {
            return refuse("A uid and a secret are required");
        }
        JsonObject session = new JsonObject();
        session.addProperty("uid", uid);
        session.addProperty("secret", secret);
        return authenticate(IDENTITY_KINDS.AUTHENTICATE_USER, session, processProvider(provider));
    }

    public ObveFenError authenticateWithToken(String token, String provider) {
        if (token == null || token.isEmpty()) {
            return refuse("A token is required");
        }
        JsonObject session = new JsonObject();
        session.addProperty("token", token);
        return authenticate(IDENTITY_KINDS.AUTHENTICATE_TOKEN, session, provider);
    }

    /**
     * The provider goes inside the inner object, giving {"session": {"uid", "secret", "provider"}}
     * or {"session": {"token", "provider"}}.
     */
    private ObveFenError authenticate(IDENTITY_KINDS kind, JsonObject session, String provider) {
        if (provider != null) {
            session.addProperty("provider", provider);
        }
        JsonObject body = new JsonObject();
        body.add("session", session);
        progress(IdentityManager.IdentityAuthenticateStage.Starting, null);
        postHttp(kind, body);
        return null;
    }

    /**
     * The external UID provider as the platform names it: trimmed, and null when none is given.
     */
    public String processProvider(String provider) {
        // A provider made only of whitespace counts as no provider.
        if (provider == null || provider.trim().isEmpty()) {
            return null;
        }
        return provider.trim();
    }

    /**
     * Forgets the token and the user on this device.
     */
    public ObveFenError logOutUser() {
        // The token is removed only once the oauth wrapper exists; logging out sends no request to
        // the server.
        if (OauthWrapper.instance() != null) {
            OauthWrapper.OauthToken.make(null).remove();
        }
        Session.getSession().setUserID(null);
        UserController users = UserController.getInstance();
        if (users != null) {
            users.resetCurrentUser();
        }
        // Always reports the SessionLoggedOut stage before the LoggedOut state and returns null.
        progress(IdentityManager.IdentityAuthenticateStage.SessionLoggedOut, null);
        FromIdentityController listener = listener();
        if (listener != null) {
            listener.onAuthStateUpdated(IdentityManager.AuthState.LoggedOut);
        }
        return null;
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable e,
                           int status, Map<String, List<String>> headers, Map params) {
        // Any exception thrown below, such as a wrong cast or missing content, ends in the catch
        // as a Hard Unknown failure.
        try {
            String content = response.getContent();
            Map map = _gson.fromJson(content, Map.class);
            // Gson gives null for empty content, which is reported as malformed JSON quoting the
            // raw text.
            if (map == null) {
                fail(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", content)));
                return;
            }
            ResponseStatus responseStatus = new ResponseStatus(map);
            if (!responseStatus.checkStatus()) {
                // UserErrors turns the error and errors entries into the code, message and raw
                // text of a ServerError.
                UserController.UserErrors errors = new UserController.UserErrors(responseStatus.error, responseStatus.errors);
                fail(new ObveFenError(ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw()));
                return;
            }
            // Created is reported only for a sign-up, before the token is stored.
            if (target == IDENTITY_KINDS.CREATE_USER) {
                progress(IdentityManager.IdentityAuthenticateStage.Created, null);
            }
            // The oauth defaults are read from the raw answer text, so the entries removed from
            // the map afterwards do not affect them.
            OauthWrapper.instance().vaultOauthFromResponse(JsonWrapper.parse(content));
            // The "token" entry replaces any stored token before the user is set up.
            OauthWrapper.OauthToken.make((Map) map.remove("token")).replaceToken();
            progress(IdentityManager.IdentityAuthenticateStage.Authenticated, null);

            CoreSMPUser user = CoreSMPUser.make((Map) map.remove("user"));
            Session.getSession().setUserID(user.getID());
            UserController users = UserController.getInstance();
            if (users != null) {
                users.setCurrentUser(user);
            }
            // SessionLoggedIn and Complete are reported back to back, and only then the
            // Authenticated state.
            progress(IdentityManager.IdentityAuthenticateStage.SessionLoggedIn, null);
            progress(IdentityManager.IdentityAuthenticateStage.Complete, null);
            FromIdentityController listener = listener();
            if (listener != null) {
                listener.onAuthStateUpdated(IdentityManager.AuthState.Authenticated);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Identity response failed", ex);
            fail(new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown, null, "Identity Response Failed", ex, null));
        }
    }

    /**
     * A request that fails in transport takes the same path as a server error: Failed stage,
     * Failed state, then onFailure.
     */
    @Override
    public void onRequestFailed(ObveFenError error, Object data) {
        fail(error);
    }

    @Override
    public void baseURL(RequestBuilder builder) {
        if (builder.getTarget() == IDENTITY_KINDS.CREATE_USER) {
            builder.setUrl(":host/api/v1/apps/:appid/users");
        } else {
            builder.setUrl(":host/api/v1/apps/:appid/sessions");
        }
    }

    /**
     * Unlike fail, this neither changes the auth state nor calls onFailure; the caller gets the
     * error as the return value.
     */
    private ObveFenError refuse(String message) {
        ObveFenError error = new ObveFenError(ObveFenError.Type.ValidationError, message);
        progress(IdentityManager.IdentityAuthenticateStage.Failed, error);
        return error;
    }

    /**
     * Order is fixed: the Failed stage, then the Failed state, then onFailure.
     */
    private void fail(ObveFenError error) {
        progress(IdentityManager.IdentityAuthenticateStage.Failed, error);
        FromIdentityController listener = listener();
        if (listener != null) {
            listener.onAuthStateUpdated(IdentityManager.AuthState.Failed);
            listener.onFailure(error);
        }
    }

    private void progress(IdentityManager.IdentityAuthenticateStage stage, ObveFenError error) {
        FromIdentityController listener = listener();
        if (listener != null) {
            listener.onUserProgress(stage, error);
        }
    }

    /**
     * The cast holds because the constructor only accepts a FromIdentityController.
     */
    private FromIdentityController listener() {
        return (FromIdentityController) _managerListener.get();
    }
}
