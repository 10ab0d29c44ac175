package com.obvefen.api.identity;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUserCreate;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.IdentityController;

/**
 * The IdentityManager provides configuration and lifecycle management of the identity process
 * and interacting with authenticated ObveFen Platform User(SMPUser).
 */
public class IdentityManager extends BaseManager implements IdentityController.FromIdentityController {

    private static final String TAG = "ObveFen.Identity";
    private static IdentityManager instance;

    private final IdentityController _identityController;

    /* Current Identity Authentication Status */
    public enum IdentityAuthenticateStage {
        Starting,
        Created,
        Authenticated,
        SessionLoggedIn,
        Failed,
        Complete,
        SessionLoggedOut,
        Unknown
    }

    /**
     * Authentication state reported to the developer through IdentityListener.onAuthStateUpdated.
     */
    public enum AuthState {
        Unknown,
        Authenticated,
        LoggedOut,
        Failed
    }

    /**
     * Get the instance of IdentityManager
     *
     * @return IdentityManager
     */
    public static IdentityManager getInstance() {
        // Created lazily on first call. No reset exists here, so the same instance and controller
        // are kept for the life of the process.
        if (IdentityManager.instance == null) {
            IdentityManager.instance = new IdentityManager();
        }
        return IdentityManager.instance;
    }

    private IdentityManager() {
        // The controller receives this manager as its FromIdentityController, so progress,
        // auth-state and failure callbacks come back through the overrides below.
        _identityController = new IdentityController(this);
    }

    /**
     * Create an anonymous user in ObveFen Platform.
     *
     * @param smpUserCreate SMPUser new user information
     * @return ObveFenError
     */
    public ObveFenError createUser(SMPUserCreate smpUserCreate) {
        // Passes a null provider.
        return createUser(smpUserCreate, null);
    }

    /**
     * Create an anonymous user in ObveFen Platform with specified external UID provider.
     *
     * @param smpUserCreate SMPUser new user information
     * @param provider      Optional external UID provider
     * @return ObveFenError
     */
    public ObveFenError createUser(SMPUserCreate smpUserCreate, String provider) {
        return _identityController.createUser(smpUserCreate, provider);
    }

    /**
     * Authenticate to ObveFen Platform using an external UID and secret.
     *
     * @param uid      UID of device or developer user
     * @param secret   Hash of unique identifier for authentication
     * @return ObveFenError
     */
    public ObveFenError authenticateUser(String uid, String secret) {
        // Passes a null provider.
        return authenticateUser(uid, secret, null);
    }

    /**
     * Authenticate to ObveFen Platform using an external UID and secret with a specific external UID provider.
     *
     * @param uid      UID of device or developer user
     * @param secret   Hash of unique identifier for authentication
     * @param provider Optional external UID provider
     * @return ObveFenError
     */
    public ObveFenError authenticateUser(String uid, String secret, String provider) {
        return _identityController.authenticateUser(uid, secret, provider);
    }

    /**
     * Authenticate an anonymous user to the ObveFen Platform using an authentication token of an anonymous user.
     *
     * @param token Authentication token for an anonymous user
     * @return ObveFenError
     */
    public ObveFenError authenticateWithToken(String token) {
        // Passes a null provider.
        return authenticateWithToken(token, null);
    }

    /**
     * Authenticate an anonymous user to the ObveFen Platform using an authentication token of an anonymous user.
     * with a specific external UID provider.
     *
     * @param token    Authentication token for an anonymous user
     * @param provider Optional external UID provider
     * @return ObveFenError
     */
    public ObveFenError authenticateWithToken(String token, String provider) {
        // Be sure to process the ExternalUIDProvider if/when necessary
        return _identityController.authenticateWithToken(token, _identityController.processProvider(provider));
    }

    /**
     * Log out the current user.
     *
     * @return ObveFenError
     */
    public ObveFenError logOutUser() {
        return _identityController.logOutUser();
    }

    /**
     * Listen the progress events for identity process.
     *
     * @param stage IdentityAuthenticateStage, current auth stage
     * @param error the error information when identity process failed.
     */
    @Override
    public void onUserProgress(IdentityAuthenticateStage stage, ObveFenError error) {
        // Progress stages are only logged and are never forwarded to the developer listener.
        Log.d(TAG, String.format("Stage: %s, Error: %s", stage,
                error == null ? "No error" : error.getMessage()));
    }

    @Override
    public void onAuthStateUpdated(final AuthState state) {
        // Posted through handler, so the listener runs on the handler's thread rather than the
        // controller's calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Delivery is skipped when no listener holder is set or when it no longer holds a
                // listener. The cast requires the registered listener to be an IdentityListener,
                // or it throws on the handler thread.
                if (null != _developerListener && null != _developerListener.get()) {
                    ((IdentityListener) _developerListener.get()).onAuthStateUpdated(state);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        // Same delivery rules as onAuthStateUpdated: posted through handler, skipped without a
        // listener, and the listener must be an IdentityListener.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    ((IdentityListener) _developerListener.get()).onFailure(error);
                }
            }
        });
    }

}
