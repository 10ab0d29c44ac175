package com.obvefen.api.reward.data.order;

/**
 * A delivery address, made through RewardsManager.addressBuilder().
 */
public interface Address {

    interface Builder {
        Address build();
    }
}
