package com.obvefen.net.http;

import java.util.List;
import java.util.Map;

/**
 * Receives the outcome of {@link HttpClient#sendRequest}: a response, or the throwable that kept
 * the request from completing.
 */
public interface HttpResponseHandler {
    void onStart();

    void onResponse(HttpResponse response, Throwable throwable, int status, Map<String, List<String>> responseHeaders);
}
