/*
 * Builds a retailer record from a decoded map, removing "id", "name", "card", "icon", "image" and
 * "linked" as it reads them and keeping the rest as a read-only extras view. CoreLoyaltyCard
 * builds one from its nested "retailer" map and takes its linked status from it.
 */
package com.obvefen.core.loyaltycard.data;

import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.CoreUtils;

import java.util.Collections;
import java.util.Map;

public class CoreRetailer implements Retailer {

    private String id;

    private String name;

    private String card;

    private String icon;

    private String image;

    private boolean linked;

    private final Map extras;

    public CoreRetailer(Map values) {
        id = CoreUtils.asString(values.remove("id"));
        // These fields are cast directly, so a non-string value under "name", "card", "icon" or
        // "image" throws ClassCastException.
        name = (String) values.remove("name");
        card = (String) values.remove("card");
        icon = (String) values.remove("icon");
        image = (String) values.remove("image");
        // Only a true "linked" value counts; a missing key reads as not linked.
        linked = Boolean.TRUE.equals(values.remove("linked"));
        extras = Collections.unmodifiableMap(values);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getCard() {
        return card;
    }

    @Override
    public String getIconURL() {
        return icon;
    }

    @Override
    public String getImageURL() {
        return image;
    }

    @Override
    public boolean isLinked() {
        return linked;
    }

    /**
     * Gives null for a null map, which CoreLoyaltyCard.isLinked then reads as not linked.
     */
    public static CoreRetailer make(Map values) {
        CoreRetailer ret = null;
        if (values != null) {
            ret = new CoreRetailer(values);
        }
        return ret;
    }

}
