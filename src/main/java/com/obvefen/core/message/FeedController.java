/*
 * Sends one GET for the signed-in user's feed and turns the answer into FeedMessage objects for
 * the listener. onComplete reports malformed JSON or a server error through onFailure; otherwise
 * it parses each entry of "feed" and passes the whole list in one call. When no listener is set,
 * the answer is ignored.
 */
package com.obvefen.core.message;

import com.obvefen.api.ObveFenError;
import com.obvefen.api.message.feed.data.FeedMessage;
import com.obvefen.core.CoreUtils;
import com.obvefen.core.base.ApiController;
import com.obvefen.core.base.ResponseStatus;
import com.obvefen.core.message.data.CoreFeedMessage;
import com.obvefen.net.http.HttpResponse;
import com.obvefen.net.s2s.RequestBuilder;
import com.obvefen.net.s2s.RequestProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Fetches the signed-in user's activity feed: GET :host/api/v1/apps/:appid/me/feed answers
 * {"feed": [message, ...]}, each message the map CoreFeedMessage parses.
 * <b>This class is for internal use only.</b>
 */
public class FeedController extends ApiController {

    public interface FromFeedController extends ApiController.ControllerListener {
        /**
         * The list may be empty but is never null.
         */
        void onFeedFetched(List<FeedMessage> messages);
    }

    public enum FEED_KINDS implements RequestProcessor.RequestTarget {
        FETCH_FEED
    }

    public FeedController(FromFeedController listener) {
        super(listener);
    }

    /**
     * Returns whatever getHttp returns, unchanged.
     */
    public boolean fetchFeed() {
        return getHttp(FEED_KINDS.FETCH_FEED, null);
    }

    @Override
    public void baseURL(RequestBuilder builder) {
        builder.setUrl(":host/api/v1/apps/:appid/me/feed");
    }

    @Override
    public void onComplete(RequestProcessor.RequestTarget target, HttpResponse response, Throwable err,
                           int status, Map<String, List<String>> headers, Map params) {
        FromFeedController listener = (FromFeedController) _managerListener.get();
        if (listener == null) {
            return;
        }
        try {
            Map map = _gson.fromJson(response.getContent(), Map.class);
            if (map == null) {
                listener.onFailure(new ObveFenError(String.format(Locale.US, "Malformed Json returned: [%s]", response.getContent())));
                return;
            }
            ResponseStatus responseStatus = new ResponseStatus(map);
            if (!responseStatus.checkStatus()) {
                // A server error takes its fields from "errors" when present and from "error"
                // otherwise; the code goes through asString, so a numeric code arrives as text.
                Map errors = responseStatus.errors != null ? responseStatus.errors : responseStatus.error;
                listener.onFailure(new ObveFenError(ObveFenError.Type.ServerError, CoreUtils.asString(errors.get("code")),
                        (String) errors.get("message"), responseStatus.getRaw()));
                return;
            }
            // A missing "feed" key gives an empty list, not a failure.
            List<FeedMessage> messages = new ArrayList<>();
            List feed = (List) map.get("feed");
            if (feed != null) {
                for (Object entry : feed) {
                    // Each entry must be a map; any other value throws, and the catch reports it.
                    messages.add(CoreFeedMessage.make((Map) entry));
                }
            }
            listener.onFeedFetched(messages);
        } catch (Exception e) {
            // Any exception while parsing becomes a Hard Unknown error that carries the cause.
            listener.onFailure(new ObveFenError(ObveFenError.Severity.Hard, ObveFenError.Type.Unknown, null, "Feed Response Failed", e, null));
        }
    }
}
