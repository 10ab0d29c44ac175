/*
 * Loads the URL passed under EXTRA_URL into a full-screen WebView with JavaScript on; the plain
 * WebViewClient keeps the links the page follows inside this view rather than handing them to
 * another app.
 */
package com.obvefen.api.portal;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows a page of the platform, opened by ObveFen.presentActivity(PORTAL, url).
 */
public class PortalActivity extends Activity {
    public static final String EXTRA_URL = "url";

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
