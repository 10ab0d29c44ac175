/*
 * Sends referral requests for the app and turns the JSON replies into typed results for a
 * listener. fetchReferrals, fetchReferralWithID and sendReferrals each start an HTTP call tagged
 * with a REFERRAL_KINDS target. baseURL builds the address for that target. onComplete parses the
 * reply, checks it and routes it to a fetch or create handler, which calls back
 * onReferralsFetched, onReferralsSent or onFailure. A successful fetch also refills a cached list
 * that getReferrals hands out, and getReferrals first clears that cache when userIsChanged reports
 * true. The nested result and error classes pull known keys out of the parsed map as they read it.
 */
package com.obvefen.core.referral;

import android.text.TextUtils;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.referral.data.Referral;
import com.obvefen.api.referral.data.ReferralError;
import com.obvefen.api.referral.data.ReferralRequest;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.referral.data.CoreReferral;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ReferralController is used to fetch and send referrals to the server
 */
public class ReferralsController extends ApiController {

    private static final String TAG = "ObveFen.ReferralsCtrlr";
    /**
     * Cache returned by getReferrals. Each successful fetch clears and refills this same list
     * object, so a caller still holding the returned list sees the new contents.
     */
    private List<Referral> _latestReferrals = new ArrayList<>();
    /**
     * Id from the latest fetchReferralWithID call, read by baseURL when the single-referral URL is
     * built; a later call overwrites it.
     */
    private String referralID;

    /**
     * One referral from a create reply, paired with the server error attached to it; getError
     * stays null when the entry carried no "errors" key.
     */
    public static class CoreReferralError implements ReferralError {
        private ObveFenError error;
        private Referral referral;

        @Override
        public ObveFenError getError() {
            return this.error;
        }

        @Override
        public Referral getReferral() {
            return this.referral;
        }

        /**
         * Returns an empty list for a null map or one with no "referrals" key. Each entry becomes
         * one error that carries its own referral.
         */
        public static List<ReferralError> make(Map referralData) {
            List<ReferralError> errorList = new LinkedList<>();

            if (referralData != null && referralData.containsKey("referrals")) {
                List<Map> referralList = (List<Map>) referralData.get("referrals");
                for (Map referral : referralList) {
                    errorList.add(new CoreReferralError(referral));
                }
            }
            return errorList;
        }

        public CoreReferralError(Map data) {
            // "errors" is removed before CoreReferral.make runs, because that constructor keeps
            // every leftover key as extras and the error map would otherwise end up there.
            if (data.containsKey("errors")) {
                Errors errors = new Errors((Map) data.remove("errors"));
                this.error = new ObveFenError(
                    ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw());
            }
            this.referral = CoreReferral.make(data);
        }
    }

    /**
     * Callbacks for this controller. onComplete and onRequestFailed cast the registered listener
     * to this type, so the listener given to the constructor must implement it to receive results.
     */
    public static interface FromReferralsController extends ApiController.ControllerListener {
        void onReferralsFetched(List<Referral> referrals);

        void onReferralsSent(List<Referral> referrals, List<ReferralError> referralErrors, ObveFenError error);

    }

    /**
     * Request targets. onComplete routes both fetch kinds to handleFetchReferral and
     * CREATE_REFERRALS to handleCreateReferrals, and baseURL adds the id path only for
     * FETCH_SINGLE_REFERRAL.
     */
    public enum REFERRAL_KINDS implements RequestProcessor.RequestTarget {
        FETCH_REFERRALS, CREATE_REFERRALS, FETCH_SINGLE_REFERRAL
    }

    public ReferralsController(ApiController.ControllerListener controllerListener) {
        super(controllerListener);
    }

    public void fetchReferralWithID(String id) {
        // Must be stored before getHttp, since baseURL reads this field while the request is
        // built.
        referralID = id;
        getHttp(REFERRAL_KINDS.FETCH_SINGLE_REFERRAL, null);
    }

    /**
     * Fetch a list of the app users referrals
     */
    public void fetchReferrals() {
        this.getHttp(REFERRAL_KINDS.FETCH_REFERRALS, null);

    }

    /**
     * Send referrals to the backend for processing
     *
     * @param referrals the request holding the referrals to send
     */
    public void sendReferrals(ReferralRequest referrals) {
        // The request goes to postHttp as given; checkRequest is not invoked on this path.
        this.postHttp(REFERRAL_KINDS.CREATE_REFERRALS, referrals);
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable e, int responseCode, Map<String, List<String>> headers, Map options) {
        // When there is no listener, the response is dropped without being parsed.
        FromReferralsController listener = null;
        if (this._managerListener != null)
            if (this._managerListener.get() != null) {
                listener = (FromReferralsController) this._managerListener.get();
            }

        if (listener != null) {
            // our response is always an object
            try {
                final String content = response.getContent();
                // Gson returns null for empty content, which is handled just below. A JSON array
                // or malformed text throws instead and lands in the catch.
                Map map = this._gson.fromJson(content, Map.class);
                if (map == null) {
                    listener.onFailure(new ObveFenError(String.format(Locale.getDefault(), "Malformed Json returned: [%s]", content)));
                    return;
                }
                // ResponseStatus gets a shallow copy because the handlers below remove keys from
                // map as they parse it.
                ResponseStatus status = new ResponseStatus(new HashMap(map));
                if (target == REFERRAL_KINDS.FETCH_REFERRALS || target == REFERRAL_KINDS.FETCH_SINGLE_REFERRAL) {
                    handleFetchReferral(listener, map, status, content);
                } else if (target == REFERRAL_KINDS.CREATE_REFERRALS) {
                    handleCreateReferrals(listener, map, status, content);
                } else {
                    // Reached only for a target outside the three REFERRAL_KINDS.
                    listener.onFailure(new ObveFenError(String.format("Didn't get a Result: %s", content)));
                }
            } catch (Throwable error) {
                // Any cast or null error while parsing ends here as a hard failure of unknown
                // type, for example a null response or a "referrals" value that is not a list.
                listener.onFailure(new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown,
                    null, "Referrals Response Failed", error, null));
            }
        }
    }

    private void handleFetchReferral(FromReferralsController listener, Map map, ResponseStatus status, String content) {
        if (!status.checkStatus()) {
            onfail(listener, status.error, status.errors);
        } else {
            // FETCH_SINGLE_REFERRAL also uses this path, so its reply is read from a "referrals"
            // array as well and replaces the whole cache.
            ReferralsController.FetchReferralsResult result = FetchReferralsResult.make(map);
            if (result != null) {
                // reset the cache if needed
                this.updateUserID();

                _latestReferrals.clear();
                _latestReferrals.addAll(result.getReferrals());
                // The result's getReferrals builds a fresh list on each call, so the list passed
                // here is separate from the cache.
                listener.onReferralsFetched(result.getReferrals());
            } else {
                listener.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", content)));
            }
        }
    }

    private void handleCreateReferrals(FromReferralsController listener, Map map, ResponseStatus status, String content) {
        // Unlike the fetch path, no status check is made here; server errors reach the listener
        // through result.error and the per-referral errors. Example: a reply with one item under
        // "referrals" and no "errors" key gives one referral, a null errors list and a null error.
        CreateReferralsResult result = CreateReferralsResult.make(map);
        if (result != null) {
            // Empty lists are passed as null, so listeners must test for null rather than for size
            // zero.
            listener.onReferralsSent(
                (result.referrals != null && result.referrals.size() > 0) ? result.referrals : null,
                (result.errors != null && result.errors.size() > 0) ? result.errors : null,
                result.error);
        } else {
            listener.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", content)));
        }
    }

    /**
     * Only the errors map is read; with a null map the listener gets "Unknown code" and "UNKNOWN
     * issue".
     */
    private void onfail(FromReferralsController listener, Map<String, Object> error, Map<String, Object> errors) {
        final Errors errs = new Errors(errors);
        listener.onFailure(new ObveFenError(ObveFenError.Type.ServerError,
            errs.getCode(), errs.getMessage(), errs.getRaw()));
    }

    @Override
    public void onRequestFailed(ObveFenError e, Object data) {
        FromReferralsController listener = null;
        if (this._managerListener != null) {
            if (this._managerListener.get() != null) {
                listener = (FromReferralsController) this._managerListener.get();
            }
        }

        if (listener != null) {
            // Transport-level failures are forwarded unchanged.
            listener.onFailure(e);
        }
    }

    /**
     * Sets the collection URL for every target, then overwrites it with the id path for a single
     * fetch. For id "42" this gives ":host/api/v1/apps/:appid/referrals/42", and a null id is
     * formatted as the text "null".
     */
    @Override
    public void baseURL(RequestBuilder builder) {
        //all referral
        builder.setUrl(":host/api/v1/apps/:appid/referrals");

        //single referral
        if (builder.getTarget() == REFERRAL_KINDS.FETCH_SINGLE_REFERRAL)
            builder.setUrl(String.format(":host/api/v1/apps/:appid/referrals/%s", referralID));
    }

    /**
     * Will return the latest list of referrals the controller has cached. This is helpful in a UI scenario
     * to ensure that a list exists if the UI is reset.
     *
     * @return The latest referrals. May be empty if fetch has not been done or there are no referrals.
     */
    public List<Referral> getReferrals() {
        // A cleared cache is returned as an empty list, not null.
        if (userIsChanged()) {
            this._latestReferrals.clear();
        }
        return this._latestReferrals;
    }

    /**
     * Wraps a server error map; every getter tolerates a null map and falls back to fixed text.
     */
    static class Errors {
        private final Map<String, Object> errors;

        public Errors(Map<String, Object> errors) {
            this.errors = errors;
        }

        public String getCode() {
            return this.errors != null && this.errors.get("code") != null ? (String) this.errors.get("code") : "Unknown code";
        }

        /**
         * An explicit "message" wins. Otherwise every entry except "code" and "referrals" is
         * written as "key => value", with list values joined by ", ", and the entries are joined
         * the same way. Example: {code: "invalid", email: ["taken", "bad"]} gives "email => taken,
         * bad", while a map holding only code gives "UNKNOWN issue".
         */
        public String getMessage() {

            if (this.errors != null) {
                // first look for explicit message
                if (this.errors.get("message") != null) {
                    return (String) this.errors.get("message");
                } else {
                    // this is nested in the blob

                    List<String> issues = new LinkedList<>();

                    for (Map.Entry<String, Object> entry : this.errors.entrySet()) {
                        if (entry.getKey().equalsIgnoreCase("code"))
                            continue; // skip the code

                        if (entry.getKey().equalsIgnoreCase("referrals"))
                            continue; // skip the referrals

                        if (entry.getValue() instanceof List) {
                            List<String> list = (List<String>) entry.getValue();
                            issues.add(String.format("%s => %s", entry.getKey(), TextUtils.join(", ", list)));
                        } else if (entry.getValue() instanceof String) {
                            issues.add(String.format("%s => %s", entry.getKey(), entry.getValue()));
                        } else {
                            issues.add(entry.getKey() + " => " + entry.getValue());
                        }
                    }

                    if (issues.size() > 0) {
                        return TextUtils.join(", ", issues);
                    }
                }
            }
            return "UNKNOWN issue";
        }

        public Map<String, Object> getRaw() {
            return this.errors;
        }
    }

    /**
     * Parsed fetch reply: every map in "referrals" becomes a CoreReferral, and the paging cursor
     * is kept for getCursor.
     */
    static class FetchReferralsResult {
        private List<CoreReferral> referrals = new LinkedList<>();
        private String cursor;

        public FetchReferralsResult(Map map) {

            // A reply with no "referrals" key leaves tmplist null, so the loop throws and
            // onComplete reports a failure.
            List<Map> tmplist = (List<Map>) map.remove("referrals");
            for (Map refobj : tmplist) {
                referrals.add(CoreReferral.make(refobj));
            }
            this.cursor = (String) map.remove("cursor");

        }

        public List<Referral> getReferrals() {
            return referrals != null ? new ArrayList<Referral>(referrals) : new ArrayList<Referral>();
        }

        public String getCursor() {
            return cursor;
        }

        public static FetchReferralsResult make(Map map) {
            return map == null ? null : new FetchReferralsResult(map);
        }
    }

    /**
     * Parsed create reply: the accepted referrals from "referrals", plus one overall error and a
     * per-referral error list built from "errors".
     */
    static class CreateReferralsResult {
        private ObveFenError error;
        private List<ReferralError> errors = new LinkedList<>();
        private List<Referral> referrals = new LinkedList<>();

        public CreateReferralsResult(Map map) {

            if (map.containsKey("referrals")) {
                List<Map> tmplist  = (List<Map>) map.remove("referrals");
                for (Map refobj : tmplist) {
                    this.referrals.add(CoreReferral.make(refobj));
                }
            }


            if (map.containsKey("errors")) {
                // Uses get, not remove, so the same map is still present for the remove and
                // CoreReferralError.make below. The per-referral entries sit under the errors
                // map's own "referrals" key, which getMessage skips.
                Errors errors = new Errors((Map) map.get("errors"));
                if (errors.errors != null) {
                    this.error = new ObveFenError(
                            ObveFenError.Type.ServerError, errors.getCode(), errors.getMessage(), errors.getRaw());
                }
                this.errors = CoreReferralError.make((Map) map.remove("errors"));
            }

        }

        public List<Referral> getReferrals() {
            return referrals != null ? new ArrayList<Referral>(referrals) : new ArrayList<Referral>();
        }

        static CreateReferralsResult make(Map map) {
            return map == null ? null : new CreateReferralsResult(map);
        }
    }
}
