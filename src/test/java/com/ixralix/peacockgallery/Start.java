package com.ixralix.peacockgallery;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric plays Android, creating App from the manifest and then the
 * launcher activity, and this prints the page that the activity's WebView shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        MainLauncherActivity activity = Robolectric.buildActivity(MainLauncherActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webviewid);
        System.out.println("Application: " + activity.getApplication().getClass().getName());
        System.out.println("WebView shows: " + shadowOf(webView).getLastLoadedUrl());
    }
}
