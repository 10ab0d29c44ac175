/*
 * Fetches a user's points transactions page by page and keeps the pages in one cached list.
 * fetchTransactions stores the cursor it sends, builds a TransactionFetch as the query parameters
 * and passes the FETCH_TRANSACTIONS kind to getHttp. The answer arrives in onComplete, where
 * TransactionResult turns the JSON into transactions and a next cursor, the cache is reset or
 * extended, and the listener learns whether more pages exist. Failures at any stage reach the
 * listener's onFailure. Both halves share the cursor field, so starting a fetch while another is
 * outstanding changes what onComplete sees.
 */
package com.obvefen.core.transaction;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.transaction.data.Transaction;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.Session;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.transaction.data.CoreTransaction;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.ParamsProvider;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TransactionsController extends ApiController {
    private static final String TAG = "ObveFen.TransCtrlr";

    public TransactionsController(ControllerListener listener) {
        super(listener);
    }

    /**
     * Continues from the stored cursor with no date range and a perPage of -1, which
     * TransactionFetch leaves out of the query; after a user change getCursor yields null, so this
     * refetches the first page and the cache is reset.
     */
    public void fetchMoreTransactions() {
        fetchTransactions(null, null, -1, getCursor());
    }

    public void fetchTransactions(Date start, Date end, int perPage, String cursor) {
        // The session's custom locale wins when set, else the JVM default, so a locale value
        // always reaches TransactionFetch; dates are sent as their Date.toString() text.
        Locale locale = (Session.getSession().getCustomLocale() != null ?
                Session.getSession().getCustomLocale() :
                Locale.getDefault());
        String startString = (start != null ? start.toString() : null);
        String endString = (end != null ? end.toString() : null);

        // Stored before the request so that onComplete can tell a first page (null cursor) from a
        // follow-on page.
        this.cursor = cursor;
        TransactionFetch transactionFetch = new TransactionFetch(startString, endString, perPage, cursor, locale);
        getHttp(TRANSACTION_KINDS.FETCH_TRANSACTIONS, transactionFetch);
    }

    @Override
    public void baseURL(RequestBuilder request) {
        request.setUrl(":host/api/v1/apps/:appid/points/transactions");
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable error, int code, Map<String, List<String>> headers, Map params) {
        FromTransactionController controller;
        // With no live listener the response is dropped entirely: neither the cache nor the cursor
        // is updated.
        if (_managerListener != null && _managerListener.get() != null) {
            controller = (FromTransactionController) _managerListener.get();
        } else {
            controller = null;
        }

        if (controller != null) {
            try {
                // A null result from Gson, as for empty content, is reported as malformed JSON
                // rather than going on to the status check.
                Map json = _gson.fromJson(response.getContent(), Map.class);
                if (json == null) {
                    controller.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent())));
                } else {
                    ResponseStatus status = new ResponseStatus(json);
                    if (status.checkStatus()) {
                        if (target == TransactionsController.TRANSACTION_KINDS.FETCH_TRANSACTIONS) {
                            TransactionResult result = TransactionResult.make(json);
                            if (result != null) {
                                updateUserID();

                                List<Transaction> fetched = result.getTransactions();
                                // The stored cursor is the one this request was sent with. When
                                // it is null (a first page) the cached list starts over; otherwise
                                // this page is appended.
                                if (cursor == null) {
                                    _latestTransactions.clear();
                                }
                                _latestTransactions.addAll(fetched);

                                // From here the stored cursor points at the next page; a null one
                                // means this was the last page, passed on as hasMore = false.
                                cursor = result.getCursor();
                                controller.onTransactionsFetched(fetched, (cursor != null));
                            } else {
                                Errors errors = new Errors(status.error, status.errors);
                                controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                                        errors.getCode(),
                                        errors.getMessage(),
                                        errors.getRaw()));
                            }
                        }
                    } else {
                        Errors errors = new Errors(status.error, status.errors);
                        controller.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
                                errors.getCode(),
                                errors.getMessage(),
                                status.getRaw()));
                    }
                }
            } catch (Exception ex) {
                // Any exception while decoding, such as a missing transactions array or a field of
                // the wrong type, ends as this generic failure and the cause is discarded.
                controller.onFailure(new ObveFenError("Transaction Response Failed"));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error, Object data) {
        FromTransactionController controller;
        if (_managerListener != null && _managerListener.get() != null) {
            controller = (FromTransactionController) _managerListener.get();
        } else {
            controller = null;
        }
        if (controller != null) {
            controller.onFailure(error);
        }
    }

    /////
    // Data Storage/Retrieval

    public String getCursor() {
        // Another user's cursor is not used: a user change starts again from the first page.
        return userIsChanged() ? null : cursor;
    }

    /**
     * Returns the cached list itself, not a copy, so pages appended later by onComplete show up in
     * it; a user change empties it first.
     */
    public List<Transaction> getTransactions()  {
        if (userIsChanged()) {
            _latestTransactions.clear();
        }
        return _latestTransactions;
    }

    /////
    // Private members
    private List<Transaction> _latestTransactions = new ArrayList<>();
    private String cursor;

    /**
     * Any listener given to this controller must implement this interface, because onComplete and
     * onRequestFailed cast the stored listener to it.
     */
    public interface FromTransactionController extends ControllerListener {
        void onTransactionsFetched(List<Transaction> transactions, boolean hasMore);
    }

    // GET :host/api/v1/apps/:appid/points/transactions - get user points transactions
    public enum TRANSACTION_KINDS implements RequestProcessor.RequestTarget {
        FETCH_TRANSACTIONS
    }

    /**
     * Consumes the decoded response map: the cursor and transactions entries are removed from it,
     * so the caller's map is changed; each element goes through CoreTransaction.make, so a null
     * element becomes a null entry.
     */
    static class TransactionResult {

        public TransactionResult(Map data) {
            cursor = (String)data.remove("cursor");
            List<Map> jTransactions = (List<Map>)data.remove("transactions");
            for (Map transactionData : jTransactions) {
                transactions.add(CoreTransaction.make(transactionData));
            }
        }

        public static TransactionResult make(Map data) {
            return (data == null ? null : new TransactionResult(data));
        }

        /**
         * Hands out a fresh copy so callers cannot change the parsed list.
         */
        public List<Transaction> getTransactions() {
            return (transactions != null ? new ArrayList<>(transactions) : new ArrayList<Transaction>());
        }

        public String getCursor() {
            return cursor;
        }

        private final List<Transaction> transactions = new LinkedList<>();
        private final String cursor;
    }

    class TransactionFetch implements ParamsProvider {
        public TransactionFetch(String startDate, String endDate, int limit, String cursor, Locale locale) {
            this.startDate = startDate;
            this.endDate = endDate;
            this.limit = limit;
            this.cursor = cursor;
            this.locale = locale;
        }

        /**
         * Each present value becomes a key=value pair joined by '&', appended as given, and limit
         * is sent only when positive; for example start date S, limit 10 and no cursor give
         * start_date=S&limit=10 followed by the locale pair.
         */
        @Override
        public String toParams() {
            String ret = "";

            if (startDate != null) {
                ret = "start_date=" + startDate;
            }
            if (endDate != null) {
                ret += "&end_date=" + endDate;
            }
            if (limit > 0) {
                ret += "&limit=" + limit;
            }
            if (cursor != null) {
                ret += "&cursor=" + cursor;
            }
            if (locale != null) {
                ret += "&locale=" + CoreUtils.formatLocale(locale);
            }
            return ret;
        }

        private String startDate;
        private String endDate;
        private int limit;
        private String cursor;
        private Locale locale;
    }

    /**
     * Wraps the server's error and errors maps; code and message are read only from errors, with
     * fixed fallback text, while getRaw prefers errors and falls back to error.
     */
    static class Errors {
        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        public String getCode() {
            return (errors != null && errors.get("code") != null ? (String)errors.get("code") : "Unknown code");
        }

        public String getMessage() {
            return (errors != null && errors.get("message") != null ? (String)errors.get("message") : "UNKNOWN issue");
        }

        public Map<String, Object> getRaw() {
            return (errors != null ? errors : error);
        }

        private final Map<String, Object> error;
        private final Map<String, Object> errors;
    }
}
