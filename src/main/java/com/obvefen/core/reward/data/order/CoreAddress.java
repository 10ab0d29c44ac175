/*
 * Supplies the builder behind Address; the address it builds carries no fields, since CoreAddress
 * declares none.
 */
package com.obvefen.core.reward.data.order;

import com.obvefen.api.reward.data.order.Address;

/**
 * The address RewardsManager.addressBuilder() builds.
 */
public class CoreAddress implements Address {

    public static class Builder implements Address.Builder {

        @Override
        public Address build() {
            // Every call returns a new, empty address.
            return new CoreAddress();
        }
    }
}
