package com.obvefen.api.loyaltycard.data;

/**
 * A retailer whose loyalty cards can be linked; isLinked tells whether the user has linked one.
 */
public interface Retailer {
    String getId();
    String getName();
    String getCard();
    String getIconURL();
    String getImageURL();
    boolean isLinked();
}
