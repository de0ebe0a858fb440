/*
 * Gives a WebView a chrome client whose progress and console-message callbacks pass unchanged to
 * the base WebChromeClient.
 */
package com.ixralix.peacockgallery.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ConsoleLogChromeClient extends WebChromeClient
{

    @Override
    public final void onProgressChanged(WebView webview, int newProgress)
    {
        super.onProgressChanged(webview, newProgress);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consoleMessage)
    {
        // Returning the base result leaves the message with WebView's default handling rather than
        // marking it consumed.
        return super.onConsoleMessage(consoleMessage);
    }
}
