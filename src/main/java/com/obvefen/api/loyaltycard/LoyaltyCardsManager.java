/*
 * Fronts loyalty-card requests: fetch, link and unlink calls are forwarded to a
 * LoyaltyCardsController, whose results come back through the FromCardLinkingController callbacks
 * implemented here. Request methods return true once the call is handed over. They return false
 * with an error log when the controller is missing or, for link and unlink, an argument is null or
 * empty. Fetched retailers, cards and transactions are cached in three lists that are cleared when
 * userIsChanged reports a different user. Each callback posts a Runnable to handler that notifies
 * the registered LoyaltyCardsListener, passing lists as unmodifiable views.
 */
package com.obvefen.api.loyaltycard;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.loyaltycard.LoyaltyCardsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LoyaltyCardsManager extends BaseManager implements LoyaltyCardsController.FromCardLinkingController {
    private static final String TAG = "ObveFen.CardLiking";

    private final LoyaltyCardsController _cardLinkingController;

    /**
     * All three caches start empty and stay non-null: each later assignment is a fresh list or a
     * callback result with null mapped to empty.
     */
    private List<Retailer> _latestRetailers = new ArrayList<Retailer>();
    private List<LoyaltyCard> _latestCards = new ArrayList<LoyaltyCard>();
    private List<LoyaltyCardTransaction> _latestTransactions = new ArrayList<LoyaltyCardTransaction>();

    /**
     * Only a non-null session yields a manager; the controller is given this instance as its
     * callback target, so its results come back through the on* methods below.
     */
    public LoyaltyCardsManager(Session session) {
        if (null == session) {
            _cardLinkingController = null;
            throw new IllegalStateException("Can't call constructor.  Get from ObveFen");
        }

        _cardLinkingController = new LoyaltyCardsController(this);
    }

    public boolean fetchRetailers() {
        return fetchRetailers("");
    }

    /**
     * True means the request was handed to the controller, not that retailers were found; they
     * arrive later in onRetailersFetched and are cached for getRetailers.
     */
    public boolean fetchRetailers(String filter) {
        boolean success;
        if (_cardLinkingController == null) {
            success = false;
            Log.e(TAG, "Failed! Please make sure to get loyalty cards manager from ObveFen class.");
        } else {
            _cardLinkingController.fetchRetailers(filter);
            success = true;
        }

        return success;
    }

    public List<Retailer> getRetailers() {
        // Cached retailers are dropped when the user has changed, so a new user never sees the
        // previous user's list. The returned view wraps the list held now; a later fetch or drop
        // replaces the field, and an older view keeps showing the old contents.
        if (userIsChanged()) {
            _latestRetailers = new ArrayList<Retailer>();
        }

        return Collections.unmodifiableList(_latestRetailers);
    }

    /**
     * limit and page are passed on unchecked; the page of transactions arrives in
     * onLoyaltyCardTransactionsFetched.
     */
    public boolean fetchCardTransactions(int limit, int page) {
        boolean success;

        if (_cardLinkingController == null) {
            success = false;
            Log.e(TAG, "Failed! Please make sure to get loyalty cards manager from ObveFen class.");
        } else {
            _cardLinkingController.fetchCardTransactions(limit, page);
            success = true;
        }

        return success;
    }

    public List<LoyaltyCardTransaction> getCardTransactions() {
        // Clears only the transaction cache on a user change; the other two lists are cleared by
        // their own getters or by the next fetch callback.
        if (userIsChanged()) {
            _latestTransactions = new ArrayList<LoyaltyCardTransaction>();
        }

        return Collections.unmodifiableList(_latestTransactions);
    }

    public boolean linkLoyaltyCard(String cardNumber, String retailerID) {
        boolean success = false;
        if (_cardLinkingController == null) {
            Log.e(TAG, "Failed! Please make sure to get loyalty cards manager from ObveFen class.");
        } else if (cardNumber == null || cardNumber.isEmpty()) {
            Log.e(TAG, "Failed! Please make sure to provide valid card number.");
        } else if (retailerID == null || retailerID.isEmpty()) {
            Log.e(TAG, "Failed! Please make sure to provide valid retailer ID.");
        } else {
            _cardLinkingController.linkLoyaltyCard(cardNumber, retailerID);

            success = true;
        }

        return success;
    }

    public boolean unlinkLoyaltyCard(String cardID) {
        boolean success = false;
        if (_cardLinkingController == null) {
            Log.e(TAG, "Failed! Please make sure to get loyalty cards manager from ObveFen class.");
        } else if (cardID == null || cardID.isEmpty()){
            Log.e(TAG, "Failed! Please make sure to provide valid card ID.");
        } else {
            // Unlinking leaves the cached card list as it is; a later fetchLinkedCards refreshes
            // it.
            _cardLinkingController.unlinkLoyaltyCard(cardID);

            success = true;
        }

        return success;
    }

    public boolean fetchLinkedCards() {
        boolean success;

        if (_cardLinkingController == null) {
            success = false;
            Log.e(TAG, "Failed! Please make sure to get loyalty cards manager from ObveFen class.");
        } else {
            _cardLinkingController.fetchLinkedCards();
            success = true;
        }

        return success;
    }

    public List<LoyaltyCard> getLoyaltyCards() {
        if (userIsChanged()) {
            _latestCards = new ArrayList<LoyaltyCard>();
        }

        return Collections.unmodifiableList(_latestCards);
    }

    /**
     * The three caches share one owner, so the first result for a new user also drops what the
     * previous user left in the other two.
     */
    private void dropOtherUsersCaches() {
        if (userIsChanged()) {
            _latestRetailers = new ArrayList<Retailer>();
            _latestCards = new ArrayList<LoyaltyCard>();
            _latestTransactions = new ArrayList<LoyaltyCardTransaction>();
        }
    }

    @Override
    public void onRetailersFetched(List<Retailer> retailers) {
        // Runs before updateUserID, so the user check compares against the user recorded before
        // this result.
        dropOtherUsersCaches();
        // A null result becomes an empty list, since Collections.unmodifiableList would throw on
        // null.
        _latestRetailers = (retailers == null ? new ArrayList<Retailer>() : retailers);
        updateUserID();

        // The runnable reads the field when it runs, not the list passed in, so if a newer fetch
        // lands first the listener receives that newer list.
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The cast requires the registered listener to be a LoyaltyCardsListener; with no
                // listener set, or get() returning null, the result is only cached.
                if (_developerListener != null && _developerListener.get() != null) {
                    ((LoyaltyCardsListener) _developerListener.get()).onRetailersFetched(Collections.unmodifiableList(_latestRetailers));
                }
            }
        });
    }

    @Override
    public void onLoyaltyCardLinked(final String cardID) {
        // Link results are neither cached nor tied to a user change; the card ID is only
        // forwarded.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((LoyaltyCardsListener) _developerListener.get()).onLoyaltyCardLinked(cardID);
                }
            }
        });
    }

    @Override
    public void onLoyaltyCardUnlinked() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((LoyaltyCardsListener) _developerListener.get()).onLoyaltyCardUnlinked();
                }
            }
        });
    }

    @Override
    public void onLoyaltyCardsFetched(List<LoyaltyCard> cards) {
        dropOtherUsersCaches();
        // Same sequence as onRetailersFetched: drop stale caches, store with null as empty, record
        // the user, then post.
        _latestCards = (cards == null ? new ArrayList<LoyaltyCard>() : cards);
        updateUserID();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((LoyaltyCardsListener) _developerListener.get()).onLoyaltyCardsFetched(Collections.unmodifiableList(_latestCards));
                }
            }
        });
    }

    @Override
    public void onLoyaltyCardTransactionsFetched(List<LoyaltyCardTransaction> transactions) {
        dropOtherUsersCaches();
        _latestTransactions = (transactions == null ? new ArrayList<LoyaltyCardTransaction>() : transactions);
        updateUserID();

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((LoyaltyCardsListener) _developerListener.get()).onLoyaltyCardTransactionsFetched(Collections.unmodifiableList(_latestTransactions));
                }
            }
        });
    }

    @Override
    public void onFailure(final ObveFenError error) {
        // Failures leave all three caches and the recorded user untouched.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (_developerListener != null && _developerListener.get() != null) {
                    ((LoyaltyCardsListener) _developerListener.get()).onFailure(error);
                }
            }
        });
    }
}
