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
    private static boolean loadFileUrl(WebView webview, String s)
    {
        StringBuilder stringbuilder = new StringBuilder();
        stringbuilder.append("file://");
        stringbuilder.append(s);
        String s1 = stringbuilder.toString();
        webview.loadUrl(s1);
        return true;
    }

    @Override
    @TargetApi(24)
    public final boolean shouldOverrideUrlLoading(WebView webview, WebResourceRequest webresourcerequest)
    {
        return loadFileUrl(webview, webresourcerequest.getUrl().getPath());
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webview, String s)
    {
        return loadFileUrl(webview, Uri.parse(s).getPath());
    }
}
