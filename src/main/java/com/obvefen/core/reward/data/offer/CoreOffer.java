/*
 * Wraps one offer map as an Offer that keeps only its id. make returns null for a null map;
 * otherwise "id" is removed from the map and converted by CoreUtils.asString.
 */
package com.obvefen.core.reward.data.offer;

import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.core.CoreUtils;

import java.util.Map;

/**
 * An offer of the {"offers": [..]} answer.
 */
public class CoreOffer implements Offer {

    private final String id;

    public CoreOffer(Map values) {
        id = CoreUtils.asString(values.remove("id"));
    }

    @Override
    public String getID() {
        return id;
    }

    public static CoreOffer make(Map values) {
        return values == null ? null : new CoreOffer(values);
    }
}
