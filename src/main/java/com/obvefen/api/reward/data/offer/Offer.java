package com.obvefen.api.reward.data.offer;

/**
 * A reward the user can order with points. Its id is the one to give
 * RewardsManager.orderRequestBuilder.
 */
public interface Offer {
    String getID();
}
