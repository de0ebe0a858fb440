/*
 * Rewrites each WebView navigation into a file URL built only from the requested URL's path, so
 * scheme, host, query and fragment are dropped; both overrides consume the original navigation.
 */
package com.ixralix.peacockgallery.web;

import android.annotation.TargetApi;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class LocalUrlWebViewClient extends WebViewClient
{

    public LocalUrlWebViewClient()
    {
    }

    // Reloads the given path as a local file URL and consumes the navigation.
    private static boolean loadFileUrl(WebView webview, String path)
    {
        webview.loadUrl("file://" + path);
        return true;
    }

    /**
     * WebView calls this overload from API 24 on, passing the request object instead of a string.
     */
    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest request)
    {
        return loadFileUrl(webview, request.getUrl().getPath());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String url)
    {
        return loadFileUrl(webview, Uri.parse(url).getPath());
    }
}
