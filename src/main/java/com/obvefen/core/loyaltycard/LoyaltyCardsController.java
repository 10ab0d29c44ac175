/*
 * Sends loyalty-card requests through the ApiController HTTP helpers and turns the JSON replies
 * into callbacks on a FromCardLinkingController listener. The requests cover retailer lookup by
 * zip code, listing cards, linking and unlinking a card, and paging transactions. Each public
 * request method pairs a CARD_LINKING_KINDS target with a ParamsProvider. baseURL later picks the
 * endpoint from that target, and onComplete uses the same target to choose the result wrapper that
 * parses the reply and the callback that fires. Errors turns a server error body into a code and a
 * message.
 */
package com.obvefen.core.loyaltycard;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.loyaltycard.data.LoyaltyCard;
import com.obvefen.api.loyaltycard.data.LoyaltyCardTransaction;
import com.obvefen.api.loyaltycard.data.Retailer;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.loyaltycard.data.CoreLoyaltyCard;
import com.obvefen.core.loyaltycard.data.CoreLoyaltyCardTransaction;
import com.obvefen.core.loyaltycard.data.CoreRetailer;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.ParamsProvider;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LoyaltyCardsController extends ApiController {
    private static final String TAG = "ObveFen.CardCtrlr";

    public LoyaltyCardsController(ControllerListener managerListener) {
        super(managerListener);
    }

    /**
     * Requests a fetch of retailers for a given zip code from the server
     */
    public void fetchRetailers(String zipCode) {
        // A null or empty zip makes RetailersFetch return an empty parameter string.
        getHttp(CARD_LINKING_KINDS.FETCH_RETAILER, new RetailersFetch(zipCode));
    }

    /**
     * Request a fetch of the user's linked loyalty cards from the server
     */
    public void fetchLinkedCards() {
        // No ParamsProvider is passed, so the card listing carries no query parameters.
        getHttp(CARD_LINKING_KINDS.FETCH_CARDS, null);
    }

    /**
     * Sends a request to the server to link the loyalty card associated with
     * the given card number and retailer id to the user's account
     */
    public void linkLoyaltyCard(String loyaltyCardNumber, String retailerId) {
        // LinkCardFetch returns null from toParams and keeps the card number and retailer ID in
        // its nested loyalty_card field.
        postHttp(CARD_LINKING_KINDS.LINK_CARD, new LinkCardFetch(loyaltyCardNumber, retailerId));
    }

    /**
     * Sends a request to the server to unlink the card with given loyalty card id
     */
    public void unlinkLoyaltyCard(String loyaltyCardId) {
        // The card ID is not sent as a parameter; baseURL reads it back from the UnlinkCard and
        // places it in the path.
        deleteHttp(CARD_LINKING_KINDS.UNLINK_CARD, new UnlinkCard(loyaltyCardId));
    }

    /**
     * A limit or page of zero or less drops that parameter; for example, limit 20 and page 0 send
     * only limit=20.
     */
    public void fetchCardTransactions(int limit, int page) {
        getHttp(CARD_LINKING_KINDS.FETCH_TRANSACTIONS, new CardTransactionsFetch(limit, page));
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target,
                           final HttpResponse response, Throwable error, int responseCode,
                           Map<String, List<String>> headers, Map extras) {
        // The listener is fetched through get(), which can return null; with no listener the
        // response is dropped and no callback fires.
        FromCardLinkingController cb = null;

        if (_managerListener != null && _managerListener.get() != null) {
            cb = (FromCardLinkingController) _managerListener.get();
        }
        if (cb == null) {
            return;
        }

        try {
            // A body that decodes to null is reported as malformed JSON. Any exception thrown
            // while parsing falls to the catch below.
            Map dict = _gson.fromJson(response.getContent(), Map.class);
            if (dict == null) {
                cb.onFailure(new ObveFenError(String.format(Locale
                        .getDefault(), "Malformed Json returned: [%s]", response.getContent())));
                return;
            }

            // ResponseStatus decides success. On failure, its error and errors maps go to Errors
            // to produce the code and the message.
            ResponseStatus status = new ResponseStatus(dict);

            if (status.checkStatus()) {
                // The target is the enum value that the request method handed to getHttp, postHttp
                // or deleteHttp.
                if (target == CARD_LINKING_KINDS.FETCH_RETAILER) {
                    FetchRetailersResult resp = FetchRetailersResult.make(dict);
                    if (resp != null) {
                        cb.onRetailersFetched(new ArrayList<Retailer>(resp.retailers));
                    } else {
                        cb.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", response.getContent())));
                    }
                } else if (target == CARD_LINKING_KINDS.LINK_CARD) {
                    LinkCardResult resp = LinkCardResult.make(dict);
                    if (resp != null) {
                        // Only the new card's ID reaches the listener; the rest of the parsed card
                        // is not passed on.
                        cb.onLoyaltyCardLinked(resp.loyalty_card.id);
                    } else {
                        cb.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", response.getContent())));
                    }
                } else if (target == CARD_LINKING_KINDS.UNLINK_CARD) {
                    // A successful unlink needs nothing from the body.
                    cb.onLoyaltyCardUnlinked();
                } else if (target == CARD_LINKING_KINDS.FETCH_CARDS) {
                    FetchCardResult resp = FetchCardResult.make(dict);
                    if (resp != null) {
                        cb.onLoyaltyCardsFetched(new ArrayList<LoyaltyCard>(resp.loyalty_cards));
                    } else {
                        cb.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", response.getContent())));
                    }
                } else if (target == CARD_LINKING_KINDS.FETCH_TRANSACTIONS) {
                    FetchTransactionsResult resp = FetchTransactionsResult.make(dict);
                    // This list is handed over as a read-only wrapper, whereas the other branches
                    // hand over fresh ArrayList copies.
                    cb.onLoyaltyCardTransactionsFetched(Collections.unmodifiableList(resp.getTransactions()));
                }

            } else {
                Errors errors = new Errors(status.error, status.errors);
                cb.onFailure(new ObveFenError(
                        ObveFenError.Type.ServerError, errors.getCode(),
                        errors.getMessage(), status.getRaw()));
            }
        } catch (Throwable e) {
            // The catch also covers exceptions thrown inside the listener callbacks above, so a
            // callback that throws is reported back to the same listener as a hard Unknown error.
            cb.onFailure(new ObveFenError(ObveFenError.Severity.Hard,
                        ObveFenError.Type.Unknown, null,
                        "Loyalty card Response Failed", e, null));
        }
    }

    /**
     * Builds the same kind of ServerError as the failure branch of onComplete, but takes the raw
     * payload from Errors.getRaw, which prefers errors over error.
     */
    private void onfail(FromCardLinkingController cb, Map<String, Object> e, Map<String, Object> errors) {
        Errors ex = new Errors(e, errors);
        cb.onFailure(
                new ObveFenError(
                        ObveFenError.Type.ServerError, ex.getCode(),
                        ex.getMessage(), ex.getRaw()));
    }


    @Override
    public void onRequestFailed(ObveFenError error, Object errorData) {
        FromCardLinkingController cb = null;
        
        if (_managerListener != null && _managerListener.get() != null) {
            cb = (FromCardLinkingController) _managerListener.get();
        }
        
        if (cb != null) {
            cb.onFailure(error);
        }
    }

    @Override
    public void baseURL(RequestBuilder builder) {
        if (builder.getTarget().equals(CARD_LINKING_KINDS.FETCH_RETAILER)) {
            // The :host and :appid tokens stay literal in these URL strings. LINK_CARD and
            // FETCH_CARDS share one path and differ only in HTTP method, post versus get.
            builder.setUrl(":host/api/v1/apps/:appid/loyalty_retailers");
        } else if (builder.getTarget().equals(CARD_LINKING_KINDS.LINK_CARD)) {
            builder.setUrl(":host/api/v1/apps/:appid/loyalty_links");
        } else if (builder.getTarget().equals(CARD_LINKING_KINDS.FETCH_CARDS)) {
            builder.setUrl(":host/api/v1/apps/:appid/loyalty_links");
        } else if (builder.getTarget().equals(CARD_LINKING_KINDS.UNLINK_CARD)) {
            // The cast holds because unlinkLoyaltyCard pairs this target with an UnlinkCard; for
            // example, card ID 42 gives ":host/api/v1/apps/:appid/loyalty_links/42".
            builder.setUrl(String.format(":host/api/v1/apps/:appid/loyalty_links/%s", ((UnlinkCard) builder.getData()).getCardID()));
        } else if (builder.getTarget().equals(CARD_LINKING_KINDS.FETCH_TRANSACTIONS)) {
            builder.setUrl(":host/api/v1/apps/:appid/loyalty_transactions");
        }
    }

    /**
     * Both baseURL and onComplete compare against these values, so a new kind needs a branch in
     * each of them.
     */
    public static enum CARD_LINKING_KINDS implements RequestProcessor.RequestTarget {
        FETCH_RETAILER,
        LINK_CARD,
        FETCH_CARDS,
        UNLINK_CARD,
        FETCH_TRANSACTIONS
    }

    /**
     * Removes the loyalty_transactions array from the reply map and converts each entry with
     * CoreLoyaltyCardTransaction.make.
     */
    static class FetchTransactionsResult {
        List<LoyaltyCardTransaction> transactions;

        public FetchTransactionsResult(Map dict) {
            transactions = new LinkedList<>();
            List<Map> rawTransactions = (List<Map>) dict.remove("loyalty_transactions");
            for (Map t : rawTransactions) {
                transactions.add(CoreLoyaltyCardTransaction.make(t));
            }
        }

        public static FetchTransactionsResult make(Map dict) {
            return (dict == null ? null : new FetchTransactionsResult(dict));
        }

        public List getTransactions() {
            return transactions;
        }
    }

    /**
     * The card is read with get rather than remove, so it also appears in extras. The nested map
     * there has lost id and card_number, because ILoyaltyCard removes those two keys.
     */
    static class LinkCardResult {
        final private Map extras;
        ILoyaltyCard loyalty_card;

        public LinkCardResult(Map dict) {
            this.loyalty_card = ILoyaltyCard.make((Map) dict.get("loyalty_card"));
            extras = Collections.unmodifiableMap(dict);
        }

        public static LinkCardResult make(Map dict) {
            return (dict == null ? null : new LinkCardResult(dict));
        }

        static class ILoyaltyCard {
            final private String card_number;
            String id;
            final private Retailer retailer;

            public ILoyaltyCard(Map dict) {
                this.id = CoreUtils.asString(dict.remove("id"));
                this.card_number = CoreUtils.asString(dict.remove("card_number"));
                // The retailer is read with get, so it stays in the nested card map.
                this.retailer = CoreRetailer.make((Map) dict.get("retailer"));
            }

            public static ILoyaltyCard make(Map dict) {
                return (dict == null ? null : new ILoyaltyCard(dict));
            }
        }
    }

    /**
     * Only the errors map supplies the code and the message; the error map is used only as the raw
     * payload when errors is null.
     */
    static class Errors {
        private final Map<String, Object> error;
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> error, Map<String, Object> errors) {
            this.error = error;
            this.errors = errors;
        }

        /**
         * Returns "Unknown code" when errors is null or has no code entry.
         */
        public String getCode() {
            if (errors != null) {
                if (errors.get("code") != null) {
                    return (String) errors.get("code");
                }
            }
            return "Unknown code";
        }

        /**
         * A message entry wins. Otherwise each field under loyalty_card is appended in the map's
         * iteration order. For example, {number: invalid, retailer: missing} gives " number
         * invalid, retailer missing": the first entry gets an empty prefix and each later entry
         * gets a comma. With neither entry present, the result is "UNKNOWN issue".
         */
        public String getMessage() {
            String res = "UNKNOWN issue";
            if (errors != null) {
                if (errors.get("message") != null) {
                    res = (String) errors.get("message");
                } else if (errors.get("loyalty_card") != null) {
                    res = "";
                    Map e = (Map) errors.get("loyalty_card");
                    for (Map.Entry<String, Object> k : ((Set<Map.Entry<String, Object>>) e.entrySet())) {
                        res += String.format("%s %s %s", (res.length() > 0 ? "," : ""), k.getKey(), k.getValue());
                    }
                }
            }
            return res;
        }

        /**
         * Prefers errors and falls back to error when errors is null.
         */
        public Map<String, Object> getRaw() {
            return errors != null ? errors : error;
        }
    }

    /**
     * Removes the loyalty_cards array from the reply map and converts each entry with
     * CoreLoyaltyCard.make.
     */
    static class FetchCardResult {
        List<CoreLoyaltyCard> loyalty_cards;

        public FetchCardResult(Map dict) {
            loyalty_cards = new LinkedList<>();
            List<Map> rawCards = (List<Map>) dict.remove("loyalty_cards");
            for (Map o : rawCards) {
                loyalty_cards.add(CoreLoyaltyCard.make(o));
            }
        }

        public static FetchCardResult make(Map dict) {
            return (dict == null ? null : new FetchCardResult(dict));
        }
    }

    /**
     * Removes the retailers array and the data object from the reply map. onComplete reads the
     * retailers field directly, while getRetailers returns an ArrayList copy.
     */
    static class FetchRetailersResult {
        private List<CoreRetailer> retailers;
        private Map<String, Object> data;

        public FetchRetailersResult(Map dict) {
            retailers = new LinkedList<>();
            List<Map> rawRetailers = (List<Map>) dict.remove("retailers");
            for (Map o : rawRetailers) {
                retailers.add(CoreRetailer.make(o));
            }

            data = (Map<String, Object>) dict.remove("data");
        }

        public List<Retailer> getRetailers() {
            return new ArrayList<Retailer>(retailers);
        }

        static FetchRetailersResult make(Map dict) {
            return (dict == null ? null : new FetchRetailersResult(dict));
        }
    }

    /**
     * Builds the query string for transaction paging from a limit and a page, sending only the
     * values above zero.
     */
    class CardTransactionsFetch implements ParamsProvider {
        private final int _limit;
        private final int _page;

        public CardTransactionsFetch(int limit, int page) {
            _limit = limit;
            _page = page;
        }

        @Override
        public String toParams() {
            // Limit 10 and page 2 give "limit=10&page=2". When both are zero or less, the result
            // is null rather than an empty string.
            if (_limit > 0 && _page > 0) {
                return String.format("limit=%d&page=%d", _limit, _page);
            } else if (_limit > 0) {
                return String.format("limit=%d", _limit, _page);
            } else if (_page > 0) {
                return String.format("page=%d", _page);
            }
            return null;
        }
    }

    /**
     * Carries the card ID to baseURL, which places it in the URL path; toParams returns null.
     */
    class UnlinkCard implements ParamsProvider {
        private final String cardID;

        public UnlinkCard(String cardID) {
            this.cardID = cardID;
        }

        @Override
        public String toParams() {
            return null;
        }

        public String getCardID() {
            return cardID;
        }
    }

    class RetailersFetch implements ParamsProvider {
        private final String zip;

        public RetailersFetch(String zip) {
            this.zip = zip;
        }

        @Override
        public String toParams() {
            // Zip "12345" gives "zip=12345". A null or empty zip gives "", not null.
            return (zip != null && !zip.isEmpty()) ? String.format("zip=%s", zip) : "";
        }
    }

    /**
     * Wraps the card number and retailer ID in a nested loyalty_card object and supplies no query
     * parameters.
     */
    class LinkCardFetch implements ParamsProvider {
        final LoyaltyCardsFetch loyalty_card;

        public LinkCardFetch(String loyalty_card_number, String retailerId) {
            loyalty_card = new LoyaltyCardsFetch(loyalty_card_number, retailerId);
        }

        @Override
        public String toParams() {
            return null;
        }

        class LoyaltyCardsFetch {
            private final String card_number;
            private final String retailer_id;

            public LoyaltyCardsFetch(String card_number, String retailer_id) {
                this.card_number = card_number;
                this.retailer_id = retailer_id;
            }
        }
    }


    /**
     * onFailure, which onComplete and onRequestFailed call, is inherited from
     * ApiController.ControllerListener. The methods declared here each fire once for a successful
     * reply of the matching target.
     */
    public interface FromCardLinkingController extends ApiController.ControllerListener {
        void onRetailersFetched(List<Retailer> retailers);
        void onLoyaltyCardsFetched(List<LoyaltyCard> cards);
        void onLoyaltyCardLinked(String loyaltyCardId);
        void onLoyaltyCardUnlinked();
        void onLoyaltyCardTransactionsFetched(List<LoyaltyCardTransaction> trxList);
    }
}
