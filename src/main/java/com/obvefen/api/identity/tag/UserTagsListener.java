/*
 * Callbacks through which UserTagsManager reports fetched tags, updated tags and failures, each
 * carrying a raw Map.
 */
package com.obvefen.api.identity.tag;

import com.obvefen.api.ObveFenError;
import com.obvefen.core.base.BaseManager;

import java.util.Map;

public interface UserTagsListener extends BaseManager.Listener {

    void onUserTagsFetched(Map userTags);

    void onUserTagsUpdated(Map userTags);

    void onFailure(ObveFenError obveFenError);

}
