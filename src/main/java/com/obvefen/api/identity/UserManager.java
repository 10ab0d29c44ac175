package com.obvefen.api.identity;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.identity.data.SMPUser;
import com.obvefen.api.identity.data.SMPUserUpdate;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.UserController;

import java.util.Set;

/**
 * The UserManager provides configuration management of ObveFen Platform User.
 */
public class UserManager extends BaseManager implements UserController.FromUserProfileController {

    private static final String TAG = "ObveFen.Identity";
    private static UserManager instance;

    private final UserController _userProfileController;

    /**
     * Get the instance of UserManager
     *
     * @return UserManager
     */
    public static UserManager getInstance() {
        if (UserManager.instance == null) {
            UserManager.instance = new UserManager();
        }
        return UserManager.instance;
    }

    /**
     * The controller receives this manager as its FromUserProfileController, so updates and
     * failures come back through the overrides below.
     */
    private UserManager() {
        _userProfileController = new UserController(this);
    }

    /**
     * Request an up to date user.
     *
     * @return If the operation can start, returns true
     */
    public boolean fetchUser() {
        // Always returns true. The outcome of the fetch is not reflected in the return value.
        _userProfileController.fetchUser();
        return true;
    }

    /**
     * Update the current SMPUser in the ObveFen Platform.
     *
     * @param userRequest SMPUserUpdate, Updated object to be applied to the current user.
     * @return If the value provided was valid, returns true
     */
    public boolean updateUser(SMPUserUpdate userRequest) {
        // A null request is rejected here with false and never reaches the controller, so no
        // onFailure callback is raised for it.
        if (userRequest == null) {
            Log.e(TAG, "Failed! Please make sure to provide valid userRequest.");
            return false;
        }
        _userProfileController.updateUser(userRequest);
        return true;
    }

    /**
     * Get the SMPUser object of current user
     *
     * @return The SMPUser object of current user, or null if not set
     */
    public SMPUser getCurrentUser() {
        // May be null until a user has been set.
        return _userProfileController.getCurrentUser();
    }

    @Override
    public void onUserUpdated(final SMPUser user, final Set<String> deltas) {
        // Posted through handler and delivered only while a listener is present. The listener must
        // be a UserListener, or the cast throws on the handler thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    ((UserListener) _developerListener.get()).onUserUpdated(user, deltas);
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        // Same delivery rules as onUserUpdated.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (null != _developerListener && null != _developerListener.get()) {
                    ((UserListener) _developerListener.get()).onFailure(error);
                }
            }
        });
    }

}
