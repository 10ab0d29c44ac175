package com.obvefen.api.transaction;

import android.util.Log;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.Session;
import com.obvefen.core.base.BaseManager;
import com.obvefen.core.transaction.TransactionsController;

import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * An object that queries information about the current user's transactions. This object can be
 * obtained by calling {@link ObveFen#getTransactionsManager()}.
 * <p>
 * <h3>Queries</h3>
 * Any query made using this object are performed asynchronously and the results are passed into
 * the specific Listener methods.  For example, to retrieve the list of current user transactions
 * call {@link #fetchTransactions()}.  When the list of transactions has been retrieved, it will
 * be passed into the {@link TransactionsListener#onTransactionsFetched(List, boolean)} method.
 *
 */
public class TransactionsManager extends BaseManager implements TransactionsController.FromTransactionController {
	private static final String TAG = "ObveFen.Transaction";
	private final TransactionsController _transactionController;
	
    /**
     * Construction without a session throws IllegalStateException. The manager itself is handed to
     * the controller as the receiver of its fetch callbacks.
     */
    public TransactionsManager(Session session) {
        super();

        if (session != null) {
            _transactionController = new TransactionsController(this);
        } else {
            _transactionController = null;

            throw new IllegalStateException("Can't call constructor.  Get from ObveFen");
        }
    }

	/**
	 * Retrieves the user's current transactions.
	 * <p>
	 * Call the overloaded {@link #fetchTransactions(Date, Date, int)} method to specify
	 * a specific fetch date range.
	 * 
	 * @return {@code true} if the request for transactions was submitted; otherwise, {@code false}
	 */
	public boolean fetchTransactions() {
		// Null dates and a limit of -1 are passed through unchanged; what they select is decided
		// by TransactionsController.
		return fetchTransactions(null, null, -1);
	}
	
    /**
     * Retrieves the user's current transactions.
     *
     * @param minDate Minimum date range to use to fetch transactions for. Set this as null to use the default range.
     * @param maxDate Maximum date range to use to fetch transactions for. Set this as null to use the default range.
     * @param limit Number of transactions to fetch for.
     * @return {@code true} if the request for transactions was submitted; otherwise, {@code false}
     */
    public boolean fetchTransactions(Date minDate, Date maxDate, int limit) {
        if (_transactionController == null) {
            Log.e(TAG, "Failed! Please make sure to get transactions manager from ObveFen class.");
            return false;
        }

        // This class always passes null as the last argument. Returns true once submitted, and
        // results come back through onTransactionsFetched or onFailure.
        _transactionController.fetchTransactions(minDate, maxDate, limit, null);
        return true;
    }
	
	/**
	 * Retrieves the next set of the user's transactions after a call to
	 * {@link  #fetchTransactions()} or {@link #fetchTransactions(Date, Date, int)}.
	 * 
	 * @return {@code true} if the request for transactions was submitted; otherwise, {@code false}
	 */
	public boolean fetchMoreTransactions() {
		if(_transactionController == null) {
			Log.e(TAG, "Failed! Please make sure to get transactions manager from ObveFen class.");
			return false;
		}
		
		// Continues from state the controller kept after an earlier fetch, so one of the
		// fetchTransactions calls is expected to have run first.
		_transactionController.fetchMoreTransactions();
		return true;
	}
	
    /**
     * Retrieves the user's last fetched transactions.
     *
     * @return Current list of fetched transactions, or {@code null} if the manager was not set up
     */
	public List<Transaction> getTransactions() {
		// A missing controller yields null here, not an empty list.
		if (_transactionController == null) {
            Log.e(TAG, "Failed! Please make sure to get transactions manager from ObveFen class.");
            return null;
        }

        // The controller must return a non-null list, because Collections.unmodifiableList throws
        // NullPointerException for null. The caller gets a read-only view.
        return Collections.unmodifiableList(_transactionController.getTransactions());
	}

    /**
     * Notification that a transaction fetch request has emerged from the controller
     * that represents this object.
     *
     * @param transactionList List of fetched transactions from server if there was a transaction fetch request
     *
     */
    @Override
    public void onTransactionsFetched(final List<Transaction> transactionList, final boolean hasMorePages) {
        // Posted through handler so the developer listener runs on that handler's thread.
        // hasMorePages is forwarded as is, for deciding whether to call fetchMoreTransactions().
        handler.post(new Runnable() {

            @Override
            public void run() {
                // Dropped when no listener is set or get() yields null. A registered listener that
                // is not a TransactionsListener makes the cast throw ClassCastException.
                if(_developerListener != null && _developerListener.get() != null){
                    ((TransactionsListener) _developerListener.get()).onTransactionsFetched(Collections.unmodifiableList(transactionList), hasMorePages);
                }
            }
        });
    }

    /**
     * Notification that a transaction fetch failure has emerged from the controller
     * that represents this object.
     *
     * @param obveFenError Error information describing the failure.
     */
    @Override
    public void onFailure(final ObveFenError obveFenError) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                if(_developerListener != null && _developerListener.get() != null) {
                    ((TransactionsListener) _developerListener.get()).onFailure(obveFenError);
                }
            }
        });
    }
}
