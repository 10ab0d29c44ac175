package com.obvefen.api.identity;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.core.base.BaseManager;

import java.util.Set;

/**
 * Callback interface for handling user events.
 */
public interface UserListener extends BaseManager.Listener {
    /**
     * Called when the User profile updates
     *
     * @param user       the user
     * @param attributes the updated attributes
     */
    void onUserUpdated(final SMPUser user, final Set<String> attributes);

    /**
     * Called when user operation fails
     *
     * @param error Error that resulted in failure
     */
    void onFailure(final ObveFenError error);
}
