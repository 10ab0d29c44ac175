/*
 * Builds an unchanging loyalty-card transaction record from a decoded map, removing each known key
 * as it is read. The entries left over stay as a read-only extras view. The static make guards the
 * constructor so that a null map gives null rather than an exception.
 */
package com.obvefen.core.loyaltycard.data;

import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

public class CoreLoyaltyCardTransaction implements LoyaltyCardTransaction {

    private final String id;

    private final String name;

    private final String description;

    private final double price;

    private final int quantity;

    private final String transaction_datetime;

    private final int points;

    private final String created_at;

    private final String updated_at;

    private final Map extras;

    public CoreLoyaltyCardTransaction(Map values) {
        id = CoreUtils.asString(values.remove("id"));
        // Unlike id, the string fields are cast directly, so a non-string value under "name",
        // "description", "transaction_datetime", "created_at" or "updated_at" throws
        // ClassCastException.
        name = (String) values.remove("name");
        description = (String) values.remove("description");
        price = CoreUtils.asDouble(values.remove("price"), 0);
        // quantity and points pass 0 as the default to asInt, as price does to asDouble.
        quantity = CoreUtils.asInt(values.remove("quantity"), 0);
        // The date is kept as the raw string from the map; getDate returns it unparsed.
        transaction_datetime = (String) values.remove("transaction_datetime");
        points = CoreUtils.asInt(values.remove("points"), 0);
        created_at = (String) values.remove("created_at");
        updated_at = (String) values.remove("updated_at");
        // The view wraps the caller's own map, which by now lacks the nine removed keys, so later
        // changes the caller makes to that map show through extras.
        extras = Collections.unmodifiableMap(values);
    }

    /**
     * Returns the interface type; null in gives null out.
     */
    public static LoyaltyCardTransaction make(Map values) {
        CoreLoyaltyCardTransaction ret = null;
        if (values != null) {
            ret = new CoreLoyaltyCardTransaction(values);
        }
        return ret;
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getDate() {
        return transaction_datetime;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public int getPoints() {
        return points;
    }

    @Override
    public int getQuantity() {
        return quantity;
    }

    @Override
    public double getPrice() {
        return price;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCreatedTime() {
        return created_at;
    }

    @Override
    public String getUpdatedTime() {
        return updated_at;
    }
}
