/*
 * Hosts a WebView that shows bundled HTML pages and drives a small launch state machine:
 * first-time setup, a not-ready page while TagService indexes images, then the main gallery.
 * onCreate picks the start page from storage permission, EULA acceptance and indexing progress,
 * configures the WebView and registers JsBridge. The page calls back into this activity through
 * next, getProgress and the touch queries. A touch listener records taps and cancels them on
 * movement, and the lifecycle hooks toggle shared state in App.
 */
package com.ixralix.peacockgallery;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixralix.peacockgallery.util.Permissions;
import com.ixralix.peacockgallery.web.ConsoleLogChromeClient;
import com.ixralix.peacockgallery.web.LocalUrlWebViewClient;

/** Main activity class. */
public class MainLauncherActivity extends AppCompatActivity implements JsBridge.BridgeCallbacks {
    private int   state = LaunchState.INIT;
    private Handler handler = null;
    private WebView webView = null;
    private boolean touching = false;
    private boolean   firstTimeDialogPending = false;
    private long touchStartTime = 0L;

    public MainLauncherActivity() {
        super();
    }

    /**
     * Posts the load to the handler's thread; handler is assigned in onCreate, so this needs
     * onCreate to have run.
     */
    private synchronized void loadUrl(final String url) {
        handler.post( new Runnable() {
            public void run() {
                WebView webView = findViewById(R.id.webviewid);
                if (null != webView) {
                    webView.loadUrl(url);
                }
            }
        });
    }

    final synchronized void setTouching(boolean flag) {
        touching = flag;
    }

    final synchronized void markTouchStart() {
        touchStartTime = System.currentTimeMillis();
    }

    /**
     * True only if the press started more than 100 ms ago, and the start time is reset so each
     * press yields at most one true; e.g. start at 1000 and check at 1150 gives true, and a second
     * check gives false because the time is now 0.
     */
    final synchronized boolean consumeLongPress() {
        if (0L != touchStartTime) {
            boolean result = System.currentTimeMillis() - touchStartTime > 100L;
            touchStartTime = 0L;
            return result;
        }
        return false;
    }

    final synchronized boolean isTouching() {
        return touching;
    }

    /**
     * The state switches to NOT_READY so the next call of next checks progress instead of asking for
     * permissions again.
     */
    private void startTagging() {
        AppPrefs.getInstance().acceptEula();
        TagService.start(this);
        this.state = LaunchState.NOT_READY;
        loadUrl("file:///android_asset/not_ready.html");
    }

    @Override
    public final void setSelectionMode(boolean selected) {
        setTouching(selected);
    }

    @Override
    public final void exit() {
        finish();
    }

    /**
     * Advances one step when the page asks: in FIRST_TIME it starts tagging or requests storage
     * permissions with request code 2, which onRequestPermissionsResult handles; in NOT_READY it
     * loads the gallery once progress reaches 300.
     */
    @Override
    public final synchronized void next() {
        switch (this.state) {
            case LaunchState.FIRST_TIME:
                if (Permissions.hasStorageAccess(this)) {
                    startTagging();
                    // launch the service
                } else {
                    // ask for permissions
                    requestPermissions(new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 2);
                }
                break;
            case LaunchState.NOT_READY:
                // if sufficient data is available, show main gallery.
                if (getProgress() >= 300L) {
                    try {
                        loadUrl("file:///android_asset/index.html");
                    } catch (Exception e) {
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public final long getProgress() {
        // get total files; counts as ready when the service is not running
        long iTotal;
        try {
            // A stopped service returns 301 so the 300 threshold in next and onCreate is passed; a
            // running service with 250 images returns 250 and the not-ready page stays. Any
            // exception counts as zero progress.
            if (!TagService.isRunning()) {
                iTotal = 301;
            } else {
                iTotal = TagManager.getInstance().countImages();
            }
        } catch (Exception e) {
            iTotal = 0L;
        }
        return iTotal;
    }

    @Override
    public final void clearHistory() {
        if (this.webView != null && this.handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    WebView webV = findViewById(R.id.webviewid);
                    if (null != webV) {
                        webV.clearHistory();
                    }
                }
            });
        }
    }

    @Override
    public final boolean getClickState() {
        return this.isTouching();
    }

    @Override
    public final synchronized boolean shouldShowFirstTimeDialog() {
        // One-shot: returns true at most once after onCreate set the flag, then clears it.
        boolean flag = this.firstTimeDialogPending;
        this.firstTimeDialogPending = false;
        return flag;
    }

    @Override
    public final boolean getSelectedState() {
        return consumeLongPress();
    }

    @Override
    public void onBackPressed() {
        // Marks a pending refresh in App before going back in WebView history; without history the
        // activity closes as usual.
        if (webView != null && webView.canGoBack()) {
            App.setPending();
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected synchronized void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler();
        setContentView(R.layout.activity_main_launcher);
        webView = findViewById(R.id.webviewid);
        if (null != webView) {
            final String url;
            // With permission and EULA accepted, progress of 300 or more goes straight to the
            // gallery, while less shows the not-ready page and starts scanning; otherwise the
            // first-time page is shown. Both non-ready paths set the first-time dialog flag.
            if (Permissions.hasStorageAccess(this) && AppPrefs.getInstance().isEulaAccepted()) {
                if (this.getProgress() >= 300L) {
                    this.state = LaunchState.READY;
                    url = "file:///android_asset/index.html";
                    if (AppPrefs.getInstance().secondsSinceStop() > 3600) {
                        TagService.start(this); // scan for new documents if the application hasn't been open in the last hour
                    }
                } else {
                    this.state = LaunchState.NOT_READY;
                    url = "file:///android_asset/not_ready.html";
                    this.firstTimeDialogPending = true;
                    TagService.start(this);   // scan for new documents
                }
            } else {
                this.firstTimeDialogPending = true;
                this.state = LaunchState.FIRST_TIME;
                url = "file:///android_asset/firsttime.html";
            }
            View.OnTouchListener touch = new View.OnTouchListener() {
                private float downX = 0f;

                private float downY = 0f;

                // Returning true consumes the event: multi-touch always, and ACTION_UP only while
                // the touch is still a tap and App is active; everything else reaches the WebView.
                public final boolean onTouch(View v, MotionEvent event) {
                    float diffX;
                    float diffY;

                    // multi-touch gestures are consumed here
                    if (event.getPointerCount() > 1) {
                        return true;
                    }

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downX = event.getX();
                            downY = event.getY();
                            setTouching(true);
                            markTouchStart();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            diffX = Math.abs(downX - event.getX());
                            diffY = Math.abs(downY - event.getY());
                            // Movement beyond 17 pixels on either axis turns the press into a drag
                            // and clears the press time, so getSelectedState then returns false;
                            // e.g. a 20-pixel swipe cancels and a 10-pixel wobble does not.
                            if (diffX > 17.0F || diffY > 17.0F) {
                                setTouching(false);
                                consumeLongPress();
                            }
                    }
                    return MotionEvent.ACTION_UP == event.getAction() && isTouching() && App.isActive();
                }
            };

            WebSettings settings = webView.getSettings();
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);
            webView.requestFocus(View.FOCUS_DOWN);
            webView.requestFocusFromTouch();
            // JavaScript and file access from file URLs let the bundled asset pages run scripts
            // and load local files; the bridge below is exposed to them as accessor.
            settings.setJavaScriptEnabled(true);
            settings.setJavaScriptCanOpenWindowsAutomatically(true);
            settings.setDomStorageEnabled(true);
            settings.setLoadsImagesAutomatically(true);
            settings.setAppCacheEnabled(true);
            settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            settings.setAllowFileAccess(true);
            settings.setSupportZoom(false);
            settings.setSupportMultipleWindows(false);
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowContentAccess(true);

            webView.setWebViewClient(new LocalUrlWebViewClient());
            webView.setWebChromeClient(new ConsoleLogChromeClient());

            webView.setOnTouchListener(touch);
            webView.addJavascriptInterface(new JsBridge(this), "accessor");
            webView.loadUrl(url);
        }
    }

    @Override
    public void onPause() {
        // Suppressing first means a concurrent setActive(true) cannot turn the flag back on after
        // it is cleared; the string cache is emptied while paused.
        App.suppressUpdates();
        App.setActive(false);
        App.getStore().clear();
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 2 matches the request made in next; tagging starts only if access is now
        // granted.
        if (2 == requestCode) {
            if (Permissions.hasStorageAccess(this)) {
                startTagging();
            }
        }
    }

    @Override
    public void onResume() {
        // Lifts suppression so setActive(true) takes effect again; the active flag stays false
        // until something sets it.
        App.resumeUpdates();
        super.onResume();
    }

    /**
     * Integer constants for the launch stages; values returns a copy so callers cannot change the
     * shared array.
     */
    static final class LaunchState {
        protected LaunchState() {
            super();
        }

        public static final int INIT = 1;

        public static final int FIRST_TIME = 2;

        public static final int NOT_READY = 3;

        public static final int READY = 4;

        private static final int[] VALUES_ARRAY = new int[]{INIT, FIRST_TIME, NOT_READY, READY};

        public static int[] values() {
            return VALUES_ARRAY.clone();
        }
    }
}
