package com.obvefen.api.loyaltycard.data;

/**
 * A loyalty card linked to the user's account, with the retailer that issued it.
 */
public interface LoyaltyCard {
    String getID();
    String getCardNumber();
    Retailer getRetailer();
    boolean isLinked();
}
