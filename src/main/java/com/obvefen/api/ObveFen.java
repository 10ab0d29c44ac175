package com.obvefen.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obvefen.api.identity.UserManager;
import com.obvefen.api.inbox.InboxManager;
import com.obvefen.api.loyaltycard.LoyaltyCardsManager;
import com.obvefen.api.message.MessagesManager;
import com.obvefen.api.place.PlacesManager;
import com.obvefen.api.portal.PortalActivity;
import com.obvefen.api.receipt.ReceiptsManager;
import com.obvefen.api.reward.RewardsManager;
import com.obvefen.api.transaction.TransactionsManager;
import com.obvefen.core.CoreConfig;
import com.obvefen.core.Session;

import org.json.JSONObject;

/**
 * Entry point of the SDK. The app starts it once with its context and settings; the managers
 * whose constructors need a Session are created here once and handed out. Usable from any thread,
 * also before start.
 */
public final class ObveFen {

    public enum ActivityType {
        PORTAL
    }

    public enum State {
        STOPPED,
        STARTING,
        STARTED_ONLINE
    }

    private static final ObveFen instance = new ObveFen();

    private final Session session = Session.getSession();
    private MessagesManager messagesManager;
    private InboxManager inboxManager;
    private LoyaltyCardsManager loyaltyCardsManager;
    private PlacesManager placesManager;
    private ReceiptsManager receiptsManager;
    private RewardsManager rewardsManager;
    private TransactionsManager transactionsManager;

    private ObveFen() {
    }

    public static ObveFen getInstance() {
        return instance;
    }

    /**
     * Starts the session.
     *
     * @param context the app's context
     * @param appId   the app's id on the platform
     * @param host    the platform's address, scheme included, e.g. "https://platform.example"
     */
    public void start(Context context, String appId, String host) {
        session.start(context, new CoreConfig(appId, host, null));
        // The user's controller takes the point changes of check-ins and orders, so it must exist
        // before the app asks for the UserManager itself.
        UserManager.getInstance();
    }

    public void setApplicationContext(Context context) {
        session.setApplicationContext(context);
    }

    public void logAction(String name) {
        logAction(name, 1, null);
    }

    /**
     * Sends the action to the platform without making the caller wait.
     *
     * @param payload extra data of the action, or null
     */
    public void logAction(String name, int count, JSONObject payload) {
        session.logAction(name, count, payload);
    }

    public void presentActivity(ActivityType type, String url) {
        presentActivity(type, url, -1);
    }

    /**
     * Opens the page from the activity in front, or in a new task when there is none.
     *
     * @param flags Intent flags to add, or -1 for none
     */
    public void presentActivity(ActivityType type, String url, int flags) {
        Activity current = session.getCurrentActivity();
        Context context = current != null ? current : session.getApplicationContext();
        Intent intent = new Intent(context, PortalActivity.class);
        intent.putExtra(PortalActivity.EXTRA_URL, url);
        if (flags > 0) {
            intent.addFlags(flags);
        }
        if (current == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public synchronized MessagesManager getMessageManager() {
        if (messagesManager == null) {
            messagesManager = new MessagesManager(session);
        }
        return messagesManager;
    }

    public synchronized InboxManager getInboxManager() {
        if (inboxManager == null) {
            inboxManager = new InboxManager(session);
        }
        return inboxManager;
    }

    public synchronized LoyaltyCardsManager getLoyaltyCardsManager() {
        if (loyaltyCardsManager == null) {
            loyaltyCardsManager = new LoyaltyCardsManager(session);
        }
        return loyaltyCardsManager;
    }

    public synchronized PlacesManager getPlacesManager() {
        if (placesManager == null) {
            placesManager = new PlacesManager(session);
        }
        return placesManager;
    }

    public synchronized ReceiptsManager getReceiptsManager() {
        if (receiptsManager == null) {
            receiptsManager = new ReceiptsManager(session);
        }
        return receiptsManager;
    }

    public synchronized RewardsManager getRewardsManager() {
        if (rewardsManager == null) {
            rewardsManager = new RewardsManager(session);
        }
        return rewardsManager;
    }

    public synchronized TransactionsManager getTransactionsManager() {
        if (transactionsManager == null) {
            transactionsManager = new TransactionsManager(session);
        }
        return transactionsManager;
    }
}
