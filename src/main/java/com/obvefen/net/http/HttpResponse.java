package com.obvefen.net.http;

/**
 * The body and status of one answer from the platform.
 */
public class HttpResponse {
    private final int status;
    private final String content;

    public HttpResponse(int status, String content) {
        this.status = status;
        this.content = content;
    }

    public int getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }
}
