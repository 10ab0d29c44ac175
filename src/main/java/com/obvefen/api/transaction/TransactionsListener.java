package com.obvefen.api.transaction;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.base.BaseManager;

import java.util.List;

/**
 * A {@link TransactionsManager} generated class.  After calling any one of the {@link TransactionsManager} methods
 * control will be passed back through this listener interface.
 */
public interface TransactionsListener extends BaseManager.DeveloperListener {

    /**
     * Called when the transaction fetch is requested, but failed for any reasons.
     * 
     * @param error the error information for the failure
     */
    public void onFailure(ObveFenError error);

    /**
     * Called when the transaction fetch is requested.
     * 
     * @param transactions The current list of transactions for the current user.
     * @param hasMore {@code true} If there are more transactions that can be fetched.
     * {@code false} If there are no more transactions that can be fetched.
     */
    public void onTransactionsFetched(List<Transaction> transactions, boolean hasMore);
}
