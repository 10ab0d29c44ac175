package com.obvefen.api.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.BaseManager;

/**
 * Callback interface for handling Identity events.
 */
public interface IdentityListener extends BaseManager.Listener {
    /**
     * Called when identity process fails
     *
     * @param error Error that resulted in failure
     */
    void onFailure(ObveFenError error);

    /**
     * Notify that the authentication status has changed.
     *
     * @param authState the authentication status
     */
    void onAuthStateUpdated(IdentityManager.AuthState authState);
}
