/*
 * Holds the offer id and quantity of an order request; it can be made only through Builder,
 * because its constructor is private.
 */
package com.obvefen.core.reward.data.order;

import com.obvefen.api.reward.data.order.OrderRequest;

/**
 * Sent by Gson as the body of POST offers/:id/orders: {"offer_id": .., "quantity": ..}.
 */
public class CoreOrderRequest implements OrderRequest {

    /**
     * Gson writes these field names as the JSON keys of the request body.
     */
    private final String offer_id;
    private final int quantity;

    private CoreOrderRequest(String offerId, int quantity) {
        this.offer_id = offerId;
        this.quantity = quantity;
    }

    @Override
    public String getOrderID() {
        return offer_id;
    }

    public static class Builder implements OrderRequest.Builder {
        private final String id;
        private final int quantity;

        /**
         * Both values are stored as given; neither the id nor the quantity is checked.
         */
        public Builder(String id, int quantity) {
            this.id = id;
            this.quantity = quantity;
        }

        @Override
        public OrderRequest build() {
            // Each call builds a new request from the same two values.
            return new CoreOrderRequest(id, quantity);
        }
    }
}
