/*
 * Parses both orders answer shapes, a list for a fetch and one order for a placement, taking both
 * keys out of the map. Each order keeps only its user's point balances.
 */
package com.obvefen.core.reward.data.order;

import com.obvefen.api.reward.data.order.Order;
import com.obvefen.core.CoreUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The orders answers: {"orders": [..]} for a fetch, {"order": {.., "user": {..}}} for a placed
 * order.
 */
public class CoreOrderResponse {

    private final List<Order> orders = new ArrayList<>();
    private final Order order;

    public CoreOrderResponse(Map map) {
        // A missing "orders" key leaves the list empty.
        List<Map> list = (List<Map>) map.remove("orders");
        if (list != null) {
            for (Map each : list) {
                orders.add(new CoreOrder(each));
            }
        }
        // A missing "order" key leaves the single order null.
        Map one = (Map) map.remove("order");
        order = one == null ? null : new CoreOrder(one);
    }

    /**
     * A null map gives null instead of an empty result.
     */
    public static CoreOrderResponse make(Map map) {
        return map == null ? null : new CoreOrderResponse(map);
    }

    public List<Order> getOrders() {
        return orders;
    }

    public Order getOrder() {
        return order;
    }

    static class CoreOrder implements Order {
        private final CoreUser user;

        CoreOrder(Map values) {
            // An order without a "user" entry has a null user.
            Map userValues = (Map) values.remove("user");
            user = userValues == null ? null : new CoreUser(userValues);
        }

        @Override
        public User getUser() {
            return user;
        }
    }

    static class CoreUser implements Order.User {
        private final int available_points;
        private final int test_points;

        CoreUser(Map values) {
            // Missing or unreadable points fall back to 0 through asInt.
            available_points = CoreUtils.asInt(values.remove("available_points"), 0);
            test_points = CoreUtils.asInt(values.remove("test_points"), 0);
        }

        @Override
        public int getAvailablePoints() {
            return available_points;
        }

        @Override
        public int getTestPoints() {
            return test_points;
        }
    }
}
