package com.ixralix.peacockgallery.web;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public final class ConsoleLogChromeClient extends WebChromeClient
{

    @Override
    public final void onProgressChanged(WebView webview, int i)
    {
        super.onProgressChanged(webview, i);
    }

    @Override
    public final boolean onConsoleMessage(ConsoleMessage consolemessage)
    {
        // The formatted message is built but never logged.
        (new StringBuilder()).append(consolemessage.message()).append(" -- From line ").append(consolemessage.lineNumber()).append(" of ").append(consolemessage.sourceId());
        return super.onConsoleMessage(consolemessage);
    }
}
