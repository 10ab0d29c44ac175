/*
 * Callbacks through which InboxManager delivers fetched messages, state updates, a newly created
 * message and failures, all on its handler.
 */
package com.obvefen.api.inbox;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.core.base.BaseManager;

import java.util.List;

public interface InboxListener extends BaseManager.Listener {

    void onInboxMessagesFetched(List<InboxMessage> messages);

    void onInboxMessagesStateUpdated(List<InboxMessage> messages);

    void onInboxMessageCreated(InboxMessage message);

    void onFailure(ObveFenError obveFenError);
}
