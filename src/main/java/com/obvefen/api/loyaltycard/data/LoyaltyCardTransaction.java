package com.obvefen.api.loyaltycard.data;

/**
 * A purchase recorded on one of the user's linked loyalty cards.
 */
public interface LoyaltyCardTransaction {
    String getID();
    String getDate();
    String getDescription();
    int getPoints();
    int getQuantity();
    double getPrice();
    String getName();
    String getCreatedTime();
    String getUpdatedTime();
}
