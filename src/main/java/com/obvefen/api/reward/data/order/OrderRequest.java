package com.obvefen.api.reward.data.order;

/**
 * What RewardsManager.placeOrder sends. getOrderID() is the id of the offer ordered.
 */
public interface OrderRequest {
    String getOrderID();

    interface Builder {
        OrderRequest build();
    }
}
