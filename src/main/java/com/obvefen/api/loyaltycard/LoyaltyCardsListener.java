package com.obvefen.api.loyaltycard;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * The interface for callbacks from the LoyaltyCardsManager object.
 */
public interface LoyaltyCardsListener extends BaseManager.DeveloperListener {

    /**
     * When something fails.  Look at the error value to potentially handle the issue.
     *
     * @param obveFenError
     *              the error
     */
    public void onFailure(ObveFenError obveFenError);

    /**
     * When we have retailers to return
     *
     * @param retailers
     *              list of supported retailers.
     */
    public void onRetailersFetched(List<Retailer> retailers);

    /**
     * When the loyalty card has successfully been linked
     *
     * @param cardID
     *              card identifier
     */
    public void onLoyaltyCardLinked(String cardID);

    /**
     * When the loyalty card has successfully been unlinked
     */
    public void onLoyaltyCardUnlinked();

    /**
     * Returns the list of loyalty cards
     *
     * @param cards
     *              the loyalty cards
     */
    public void onLoyaltyCardsFetched(List<LoyaltyCard> cards);

    /**
     * Returns the list of loyalty card transactions
     *
     * @param transactions
     *              the loyalty card transactions
     */
    public void onLoyaltyCardTransactionsFetched(List<LoyaltyCardTransaction> transactions);

}
