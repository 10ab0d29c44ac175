/*
 * Fetches the app's offers over HTTP and hands them to a listener. fetchOffers resolves a locale,
 * wraps it in an OfferFetch query provider and issues a GET tagged FETCH_OFFER, and baseURL
 * supplies the endpoint path. When the request finishes, onComplete parses the JSON body and
 * checks its status with ResponseStatus. On success it converts the "offers" array through
 * OfferResult into Offer objects for onOfferFetched; on a server error it builds an ObveFenError
 * through Errors for onFailure. Transport failures arrive in onRequestFailed and are forwarded
 * unchanged, and every callback reaches the listener only while _managerListener yields a non-null
 * object.
 */
package com.obvefen.core.reward;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.reward.data.offer.Offer;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.Session;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.reward.data.offer.CoreOffer;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.ParamsProvider;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OffersController extends ApiController
{
    // Public types *******************************************************************************

    public enum OFFER_KINDS implements RequestProcessor.RequestTarget
    {
        /**
         * The only request target; onComplete delivers parsed offers only when the finished
         * request carries this value.
         */
        FETCH_OFFER,
    }

    public interface FromOfferController extends ControllerListener
    {
        /**
         * Receives a fresh copy of the parsed offers, which may be empty; failures arrive through
         * onFailure instead.
         */
        void onOfferFetched(List<Offer> offers);
    }

    /* Offer result structure */
    static class OfferResult
    {
        /**
         * Converts each raw JSON object to a CoreOffer in list order, appending to the offers list
         * created at its declaration.
         */
        public OfferResult(List<Map> rawOffers)
        {
            for ( Map eachOffer : rawOffers )
            {
                offers.add(CoreOffer.make(eachOffer));
            }
        }

        public List<Offer> getOffers()
        {
            // A new ArrayList is built on each call, so callers can change their list without
            // touching the parsed offers.
            return offers != null ? new ArrayList<Offer>(offers) : new ArrayList<Offer>();
        }

        public static OfferResult make(Map result)
        {
            // remove takes the "offers" entry out of the caller's map while reading it, so the map
            // no longer holds it afterwards; a null map gives null, which onComplete reports as a
            // missing result.
            return (result == null) ? null : new OfferResult((List) result.remove("offers"));
        }

        List<CoreOffer> offers = new LinkedList<>();
    }

    static class Errors
    {
        /**
         * getCode and getMessage read only errors; error is used only as the raw fallback in
         * getRaw.
         */
        public Errors(Map<String, Object> error, Map<String, Object> errors)
        {
            this.error = error;
            this.errors = errors;
        }

        public String getCode()
        {
            // A missing or null "code" falls back to the fixed text.
            if (errors != null && errors.get("code") != null )
            {
                return (String) errors.get("code");
            }
            return "Unknown code";
        }

        public String getMessage()
        {
            // containsKey rather than a null check means a "message" key mapped to null returns
            // null instead of the fallback text.
            if (errors != null && errors.containsKey("message"))
            {
                return (String) errors.get("message");
            }
            return "UNKNOWN issue";
        }

        /**
         * Prefers the errors map and falls back to error, so the result is null only when both
         * are.
         */
        public Map<String,Object> getRaw() { return errors!=null ? errors : error; }

        private final Map<String, Object> error;
        private final Map<String, Object> errors;
    }

    /* Offer fetch query parameters structure */
    class OfferFetch implements ParamsProvider
    {
        public OfferFetch(String szlocale)
        {
            // A null locale becomes an empty string, so toParams then yields just "locale=" rather
            // than "locale=null".
            locale = szlocale != null ? szlocale : "";
        }

        @Override
        public String toParams()
        {
            return String.format("locale=%s", locale);
        }

        private final String locale;
    }
    // Public *************************************************************************************

    public void fetchOffers(Locale l)
    {
        // Null means pick a locale: the session's custom locale if one is set, otherwise the JVM
        // default.
        if ( l == null )
        {
            if( Session.getSession().getCustomLocale() != null )
            {
                l = Session.getSession().getCustomLocale();
            }
            else
            {
                l = Locale.getDefault();
            }
        }

        String locale = l != null ? CoreUtils.formatLocale(l) : null;

        OfferFetch fetch = new OfferFetch(locale);
        // The OfferFetch instance supplies the query string, and the FETCH_OFFER tag lets
        // onComplete route the response.
        getHttp(OFFER_KINDS.FETCH_OFFER,fetch);
    }

    // Overrides **********************************************************************************

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable throwable, int responseCode, Map<String, List<String>> headers, Map extra)
    {
        FromOfferController controller = null;
        if( _managerListener != null && _managerListener.get()!=null )
        {
            // The stored listener is cast to FromOfferController outside the try below, so a
            // listener of another type throws here instead of receiving onFailure.
            controller = (FromOfferController) _managerListener.get();
        }

        if( controller != null )
        {
            try
            {
                // A null parse result is reported as malformed JSON, with the raw body echoed in
                // the message.
                Map result = _gson.fromJson(response.getContent(), Map.class);
                if( result == null )
                {
                    controller.onFailure( new ObveFenError( String.format(Locale.getDefault(), "Malformed Json returned: [%s]", response.getContent()) ) );
                }
                else
                {
                    ResponseStatus status = new ResponseStatus(result);
                    // checkStatus chooses between the success path and the server-error path built
                    // from status.error and status.errors.
                    if( status.checkStatus() )
                    {
                        if( target == OFFER_KINDS.FETCH_OFFER )
                        {
                            OfferResult offerResult = OfferResult.make(result);
                            if( offerResult != null )
                            {
                                controller.onOfferFetched(offerResult.getOffers());
                            }
                            else
                            {
                                controller.onFailure(new ObveFenError(String.format(Locale.US, "Didn't get a Result: [%s]", response.getContent())));
                            }
                        }
                    }
                    else
                    {
                        Errors errorContent = new Errors(status.error, status.errors);
                        controller.onFailure( new ObveFenError(ObveFenError.Type.ServerError, errorContent.getCode(), errorContent.getMessage(), errorContent.getRaw()));
                    }
                }
            }
            catch(Exception ignore)
            {
                // Any exception from parsing, casting or conversion ends here, and so does one
                // thrown by the listener's own onOfferFetched, so a listener can receive onFailure
                // after a success callback.
                controller.onFailure(new ObveFenError("Offer Response Failed"));
            }
        }
    }

    @Override
    public void onRequestFailed(ObveFenError error, Object cookie)
    {
        FromOfferController controller = null;
        if( _managerListener != null && _managerListener.get()!=null )
        {
            controller = (FromOfferController) _managerListener.get();
        }

        if( controller != null )
        {
            // The transport error is passed on as is; the cookie argument is not used.
            controller.onFailure(error);
        }
    }

    @Override
    public void baseURL(RequestBuilder builder)
    {
        // One path serves every request here, since the only target is the FETCH_OFFER GET; the
        // :host and :appid tokens are left as written.
        builder.setUrl(":host/api/v1/apps/:appid/offers");
    }

    // Inheritance ********************************************************************************

    public OffersController(ControllerListener listener) { super(listener); }

    // Private ************************************************************************************

    private static final String TAG = "ObveFen.OfferCtrlr";
}
