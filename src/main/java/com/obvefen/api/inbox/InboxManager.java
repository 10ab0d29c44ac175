/*
 * Forwards inbox requests to a controller and relays its results to a developer listener through
 * the inherited handler. Unlike the singleton managers it is built with a public constructor that
 * needs a non-null Session, and it keeps the last fetched list in a field of its own. Request
 * methods return whether the call reached the controller; real outcomes come back through the
 * FromInboxController callbacks implemented here.
 */
package com.obvefen.api.inbox;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.inbox.data.InboxMessage;
import com.obvefen.api.inbox.data.NewInboxMessage;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.inbox.InboxController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InboxManager extends BaseManager implements InboxController.FromInboxController {
    private static final String TAG = "ObveFen.Inbox";

    private final InboxController _inboxController;
    private List<InboxMessage> _inboxMessages;

    /**
     * A null session throws IllegalStateException, so any instance that exists holds a non-null
     * controller; the session itself is only tested, not stored.
     */
    public InboxManager(final Session session) {
        super();
        if(session != null) {
            this._inboxController = new InboxController(this);
        } else {
            this._inboxController = null;
            throw new IllegalStateException("Can't call constructor.  Get from ObveFen");
        }
    }

    public boolean fetchInboxMessages() {
        boolean isSuccess;

        if (this._inboxController == null) {
            isSuccess = false;
            Log.e(TAG, "Failed! Please make sure to get inbox manager from ObveFen class.");
        } else {
            isSuccess = true;
            this._inboxController.fetchInboxMessages();
        }
        return isSuccess;
    }

    /**
     * Reads the controller's list, not the one cached in _inboxMessages, and returns it without
     * wrapping.
     */
    public List<InboxMessage> getInboxMessages() {
        return this._inboxController.getInboxMessages();
    }

    /**
     * The controller takes state first and the IDs second; the ID list is passed on unchecked, so
     * null or empty lists reach it.
     */
    public boolean updateInboxMessagesState(List<String> messageIDs, InboxMessage.STATE_TYPES state) {
        boolean isSuccess;

        if (this._inboxController == null) {
            isSuccess = false;
            Log.e(TAG, "Failed! Please make sure to get inbox manager from ObveFen class.");
        } else {
            isSuccess = true;
            this._inboxController.updateInboxMessagesState(state, messageIDs);
        }
        return isSuccess;
    }

    /**
     * Convenience overload using the message's ID; a null message throws NullPointerException
     * before any request is made.
     */
    public boolean updateInboxMessageState(InboxMessage message, InboxMessage.STATE_TYPES state) {
        return this.updateInboxMessageState(message.getID(), state);
    }

    public boolean updateInboxMessageState(String messageID, InboxMessage.STATE_TYPES state) {
        boolean isSuccess;

        if (this._inboxController == null) {
            isSuccess = false;
            Log.e(TAG, "Failed! Please make sure to get inbox manager from ObveFen class.");
        } else {
            isSuccess = true;
            this._inboxController.updateInboxMessageState(state, messageID);
        }
        return isSuccess;
    }


    /**
     * The new message is passed to the controller without any check of its own.
     */
    public boolean createInboxMessage(NewInboxMessage inboxMessage) {
        boolean isSuccess;

        if (this._inboxController == null) {
            isSuccess = false;
            Log.e(TAG, "Failed! Please make sure to get inbox manager from ObveFen class.");
        } else {
            isSuccess = true;
            this._inboxController.createInboxMessage(inboxMessage);
        }
        return isSuccess;
    }

    @Override
    public void onInboxMessagesFetched(final List<InboxMessage> inboxMessages) {
        // A null result is replaced by an empty list, so the listener never receives null from a
        // fetch; the list is also kept here for the posted task.
        this._inboxMessages = (inboxMessages != null) ? inboxMessages : new ArrayList<InboxMessage>();
        // Runs the inherited updateUserID before the listener is scheduled.
        this.updateUserID();

        // send all messages over
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // The task reads the field when it runs, so if another fetch replaces it first,
                // both posted tasks deliver the newer list; the view is read-only but shows later
                // changes to that list.
                if ((InboxManager.this._developerListener != null) && (InboxManager.this._developerListener.get() != null)) {
                    ((InboxListener) InboxManager.this._developerListener.get()).onInboxMessagesFetched(Collections.unmodifiableList(InboxManager.this._inboxMessages));
                }
            }
        });
    }

    @Override
    public void onInboxMessagesStateUpdated(final List<InboxMessage> inboxMessages) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                // Here the list is wrapped as received, with no empty-list substitution as in the
                // fetch path.
                if ((InboxManager.this._developerListener != null) && (InboxManager.this._developerListener.get() != null)) {
                    ((InboxListener) InboxManager.this._developerListener.get()).onInboxMessagesStateUpdated(Collections.unmodifiableList(inboxMessages));
                }
            }
        });
    }
    @Override
    public void onInboxMessageCreated(final InboxMessage inboxMessage) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((InboxManager.this._developerListener != null) && (InboxManager.this._developerListener.get() != null)) {
                    ((InboxListener) InboxManager.this._developerListener.get()).onInboxMessageCreated(inboxMessage);
                }
            }
        });
    }
    /**
     * Failures take the same posted path and are dropped silently when no listener is reachable.
     */
    @Override
    public void onFailure(final ObveFenError obveFenError) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                if ((InboxManager.this._developerListener != null) && (InboxManager.this._developerListener.get() != null)) {
                    ((InboxListener) InboxManager.this._developerListener.get()).onFailure(obveFenError);
                }
            }
        });
    }
}
