/*
 * Lazy singleton that passes tag fetches and updates to a controller and relays the controller's
 * results to the developer listener on the inherited handler, following the same pattern as the
 * SMS verification manager.
 */
package com.obvefen.api.identity.tag;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.identity.UserTagsController;

import java.util.List;
import java.util.Map;

public class UserTagsManager extends BaseManager implements UserTagsController.FromUserTagsController {
    private static final String TAG = "ObveFen.Identity";

    private static UserTagsManager instance = null;

    private final UserTagsController _userTagsController;

    /**
     * Creates the instance on the first call and returns that same one afterwards.
     */
    public static UserTagsManager getInstance() {
        if (instance == null) {
            instance = new UserTagsManager();
        }
        return instance;
    }

    private UserTagsManager() {
        this._userTagsController = new UserTagsController(this);
    }

    public boolean fetchUserTags() {
        this._userTagsController.fetchUserTags();
        return true;
    }

    public boolean updateUserTags(List<String> tags) {
        // Shorthand that delegates with a time to live of 0 seconds.
        return this.updateUserTags(tags, 0);
    }

    /**
     * A null or empty list is refused with false and a log line; the entries and the time to live
     * are not checked, so empty strings or a negative value are passed on.
     */
    public boolean updateUserTags(List<String> tags, long timeToLiveInSeconds) {
        boolean isSuccess;

        // make sure we have valid tags before we make the request
        if (tags == null || tags.isEmpty()) {
            isSuccess = false;
            Log.e(TAG, "Failed! Please make sure to have valid tags!");
        } else {
            isSuccess = true;
            this._userTagsController.updateUserTags(tags, timeToLiveInSeconds);
        }
        return isSuccess;
    }

    @Override
    public void onUserTagsFetched(final Map userTags) {
        // Delivery happens later on the handler's thread, and only if a listener is still
        // reachable then.
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((UserTagsManager.this._developerListener != null) && (UserTagsManager.this._developerListener.get() != null)) {
                    ((UserTagsListener) UserTagsManager.this._developerListener.get()).onUserTagsFetched(userTags);
                }
            }
        });
    }

    @Override
    public void onUserTagsUpdated(final Map userTags) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((UserTagsManager.this._developerListener != null) && (UserTagsManager.this._developerListener.get() != null)) {
                    ((UserTagsListener) UserTagsManager.this._developerListener.get()).onUserTagsUpdated(userTags);
                }
            }
        });
    }

    /**
     * Failures follow the same posted route; with no reachable listener they vanish without
     * logging.
     */
    @Override
    public void onFailure(final ObveFenError obveFenError) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((UserTagsManager.this._developerListener != null) && (UserTagsManager.this._developerListener.get() != null)) {
                    ((UserTagsListener) UserTagsManager.this._developerListener.get()).onFailure(obveFenError);
                }
            }
        });
    }


}
