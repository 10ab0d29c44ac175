/*
 * Composes the url and request body for one queued request. A caller creates it with a target,
 * sets the url template, method and data through the chaining setters, then calls buildUrl and
 * buildBody. buildUrl fills the :host, :appid and :login_host placeholders from the current
 * Session and, for GET, appends the data's parameters. buildBody turns the data into JSON for POST
 * and PUT.
 */
package com.obvefen.net.s2s;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.obvefen.core.Session;
import com.obvefen.net.http.HttpClient;

import java.util.Locale;

/**
 * Transforms the compiled data structures at hand and composes the url, query
 * string and request body
 */
public final class RequestBuilder {
    private RequestProcessor.RequestTarget target;

    private Gson _gson = new Gson();
    private String url;
    private HttpClient.Method method;
    private Object body;

    public RequestBuilder(RequestProcessor.RequestTarget target) {
        this.target = target;
    }

    /**
     * Returns null when the template, host or appid is missing. setMethod must be called first,
     * because a switch on a null method throws NullPointerException.
     */
    public String buildUrl() throws IllegalArgumentException {
        String url = null;
        Session session = Session.getSession();
        String host = session.getHost();
        String appid = Session.getSession().getConfig().getAppId();
        String loginHost = session.getLoginHost();

        if (this.url != null && host != null && appid != null) {
            // Example: the template ":host/apps/:appid" with host "h" and appid "7" gives
            // "h/apps/7".
            url = this.url.replace(":host", host).replace(":appid", appid);
            // A template that needs :login_host fails with IllegalArgumentException when the
            // session has none. A template without it ignores the missing value.
            if (loginHost == null) {
                if (this.url.contains(":login_host"))
                    throw new IllegalArgumentException();
            } else {
                url = url.replace(":login_host", loginHost);
            }

            switch (method) {
                case GET:
                    if (body != null) {
                        // A GET body must implement ParamsProvider. If toParams returns "a=1 2", the
                        // result is url + "?a=1%202"; a null or empty string leaves the url unchanged.
                        String params = ((ParamsProvider)body).toParams();
                        Log.d("ObveFen.URL", String.format(">>>>> :%s", params));
                        if (params != null && !params.isEmpty()) {
                            url = String.format("%s?%s", url, encodeValues(params));
                        }
                    }
                    break;
            }
        } else {
            Log.e("ObveFen.URLBuilder", String.format(Locale.US, "Cannot build url! _url: %s, host: %s, appid: %s", this.url, host, appid));
        }

        return url;
    }

    /**
     * URL-encodes the value of each "name=value" pair of a query string, as toParams leaves them
     * plain.
     */
    private static String encodeValues(String params) {
        // The -1 limit keeps trailing empty pairs, so "a=1&" comes back as "a=1&". Pairs without
        // '=' pass through unchanged.
        String[] pairs = params.split("&", -1);
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq >= 0) {
                // Only the text after the first '=' is encoded, so "a=b=c" becomes "a=b%3Dc".
                pairs[i] = pairs[i].substring(0, eq + 1) + Uri.encode(pairs[i].substring(eq + 1));
            }
        }
        return TextUtils.join("&", pairs);
    }

    public RequestBuilder setUrl(String url) {
        this.url = url;
        return this;
    }

    public RequestBuilder setMethod(HttpClient.Method method) {
        this.method = method;
        return this;
    }

    public HttpClient.Method getMethod() { return this.method; }

    public String buildBody() {
        // A null body, a failed conversion and any other method such as DELETE all give "{}". Only
        // GET gives null, meaning no body.
        if (body != null && (method == HttpClient.Method.POST || method == HttpClient.Method.PUT)) {
            try {
                return _gson.toJson(body);
            } catch (Throwable ex) {
                Log.e("ObveFen.Builder", ex.getMessage());
            }
        } else if (method == HttpClient.Method.GET) {
            return null;
        }
        return "{}";
    }

    public RequestBuilder setData(Object data) {
        this.body = data;
        return this;
    }

    public Object getData() { return this.body; }

    public RequestProcessor.RequestTarget getTarget() { return target; }
}
