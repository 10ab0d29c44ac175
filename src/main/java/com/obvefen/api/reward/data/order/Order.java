package com.obvefen.api.reward.data.order;

/**
 * An order of an offer. A placed order carries the user's points after it.
 */
public interface Order {
    User getUser();

    /** The user's balances as the platform reported them with the order. */
    interface User {
        int getAvailablePoints();

        int getTestPoints();
    }
}
