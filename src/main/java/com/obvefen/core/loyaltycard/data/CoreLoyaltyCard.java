/*
 * Builds a loyalty card from a decoded key-value map. The constructor takes "id" and "card_number"
 * out of the map and passes the nested "retailer" map to CoreRetailer.make. Whatever remains is
 * kept as a read-only view, and the linked status comes from the retailer alone.
 */
package com.obvefen.core.loyaltycard.data;

import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

public class CoreLoyaltyCard implements LoyaltyCard {

    private String id;

    private String card_number;

    private Retailer retailer;

    private final Map extras;

    public CoreLoyaltyCard(Map values) {
        id = CoreUtils.asString(values.remove("id"));
        card_number = CoreUtils.asString(values.remove("card_number"));
        // "retailer" is read with get, not remove, so the nested map also stays in extras, and
        // CoreRetailer then removes its own keys from that nested map.
        retailer = CoreRetailer.make((Map) values.get("retailer"));
        extras = Collections.unmodifiableMap(values);
    }

    @Override
    public String getID() {
        return id;
    }

    @Override
    public String getCardNumber() {
        return card_number;
    }

    @Override
    public Retailer getRetailer() {
        return retailer;
    }

    @Override
    public boolean isLinked() {
        return retailer != null && retailer.isLinked();
    }

    public static CoreLoyaltyCard make(Map values) {
        CoreLoyaltyCard ret = null;
        // A null map yields a null card, because the constructor would throw on null.
        if (values != null) {
            ret = new CoreLoyaltyCard(values);
        }
        return ret;
    }
}
