/*
 * Performs one blocking HTTP exchange over HttpURLConnection and reports the outcome to an
 * HttpResponseHandler. sendRequest calls onStart and then onResponse. A reply of any status, 4xx
 * and 5xx included, comes with a response, its status and its headers. A missing url or an
 * IOException comes with the throwable, status 0 and null headers. accessToken adds a bearer token
 * only for the Session's host, and read turns the reply body into UTF-8 text.
 */
package com.obvefen.net.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.obvefen.core.Session;
import com.obvefen.core.identity.util.OauthWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Sends one request over HttpURLConnection. sendRequest blocks until the answer has been handed
 * to the handler, as RequestProcessor reads the outcome right after it returns. The signed-in
 * user's token goes with every request to the platform's host, so the platform knows who asks.
 */
public class HttpClient {
    private static final String TAG = "ObveFen.Http";
    /**
     * Used for both the connect and the read phase, 30 000 ms each, so a stalled request ends as
     * an IOException passed to onResponse.
     */
    private static final int TIMEOUT = 30 * 1000;

    public enum Method {
        GET, POST, PUT, DELETE
    }

    public HttpClient() {
    }

    /**
     * Returns false when the Session has no application context yet, when the connectivity service
     * is absent, or when no active network is connected.
     */
    public boolean isNetworkAvailable() {
        Context context = Session.getSession().getApplicationContext();
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void sendRequest(String url, Method method, String body, HttpResponseHandler handler,
                            Map<String, List<String>> headers) {
        // onStart runs before any check, so the handler sees it even for a request refused for
        // having no url.
        handler.onStart();
        if (url == null) {
            handler.onResponse(null, new IllegalArgumentException("No url for the request"), 0, null);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod(method.name());
            if (headers != null) {
                // addRequestProperty keeps every value, so a key with two values is sent twice
                // instead of being overwritten.
                for (Map.Entry<String, List<String>> header : headers.entrySet()) {
                    for (String value : header.getValue()) {
                        connection.addRequestProperty(header.getKey(), value);
                    }
                }
            }
            // Set after the caller's headers, so for the platform's host this Authorization
            // replaces any the caller passed in.
            String token = accessToken(connection.getURL());
            if (token != null) {
                connection.setRequestProperty("Authorization", "Bearer " + token);
            }
            // A body is written only for POST and PUT; with GET or DELETE it is dropped.
            if (body != null && (method == Method.POST || method == Method.PUT)) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            int status = connection.getResponseCode();
            // Status 400 and up is read from the error stream, which can be null; the content is
            // then the empty string.
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String content = in == null ? "" : read(in);
            Log.d(TAG, String.format("%s %s -> %d", method, url, status));
            handler.onResponse(new HttpResponse(status, content), null, status, connection.getHeaderFields());
        } catch (IOException e) {
            Log.e(TAG, String.format("%s %s failed: %s", method, url, e));
            handler.onResponse(null, e, 0, null);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The token kept by the identity process for a request to the platform's host; null for other
     * hosts, and before the SDK has a context or a user.
     */
    private static String accessToken(URL url) throws MalformedURLException {
        String host = Session.getSession().getHost();
        if (Session.getSession().getApplicationContext() == null || host == null
                || !url.getAuthority().equals(new URL(host).getAuthority())) {
            return null;
        }
        OauthWrapper.OauthToken token = OauthWrapper.OauthToken.getToken();
        return token == null ? null : token.access_token;
    }

    /**
     * Reads 8 KB chunks to the end of the stream and decodes all the bytes at once, so a
     * multi-byte character split across two chunks stays whole.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
