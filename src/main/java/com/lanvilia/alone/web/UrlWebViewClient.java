/*
 * Keeps link navigation inside the same WebView: each URL the page tries to open is loaded into
 * the calling view.
 */
package com.lanvilia.alone.web;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import kotlin.jvm.internal.Intrinsics;

public final class UrlWebViewClient extends WebViewClient {
    /**
     * Package-private, so only classes in this package can create it.
     */
    UrlWebViewClient() {
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(url, "url");
        view.loadUrl(url);
        // True marks the load as handled here, because loadUrl has already started it.
        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Intrinsics.checkParameterIsNotNull(view, "view");
        Intrinsics.checkParameterIsNotNull(url, "url");
        super.onPageFinished(view, url);
    }
}
