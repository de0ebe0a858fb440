/*
 * Keeps the app's few persistent flags and a stop time in the private "peacock" SharedPreferences,
 * reached through App's context on every call. The EULA flag and stop time stand alone, while
 * markFinished and markHeatMap work as a pair: isRefreshDue turns false only when markHeatMap runs
 * after markFinished.
 */
package com.ixralix.peacockgallery;

import android.content.Context;
import android.content.SharedPreferences;

/** The app's stored settings, in its SharedPreferences. */
public final class AppPrefs {
    /**
     * Created lazily by getInstance, whose lock keeps two threads from making separate instances.
     */
    private static AppPrefs instance = null;

    public static synchronized AppPrefs getInstance() {
        if (null == instance) {
            instance = new AppPrefs();
        }
        return instance;
    }

    private SharedPreferences prefs() {
        return App.getContext().getSharedPreferences("peacock", Context.MODE_PRIVATE);
    }

    public void acceptEula() {
        prefs().edit().putBoolean("eula", true).apply();
    }

    public boolean isEulaAccepted() {
        return prefs().getBoolean("eula", false);
    }

    public void markStop() {
        prefs().edit().putLong("stop", System.currentTimeMillis()).apply();
    }

    /** Long.MAX_VALUE when no stop was marked yet. */
    public long secondsSinceStop() {
        long stop = prefs().getLong("stop", 0L);
        // Zero means markStop never ran; otherwise, for example, a stop written 90 500 ms ago
        // gives 90 seconds.
        return 0L == stop ? Long.MAX_VALUE : (System.currentTimeMillis() - stop) / 1000L;
    }

    /** A finished run leaves a refresh due until its albums are built. */
    public void markFinished() {
        prefs().edit().putBoolean("finished", true).putBoolean("heatmap", false).apply();
    }

    public void markHeatMap() {
        // Copies "finished" into "heatmap", so albums built before a finished run leave the
        // refresh due.
        prefs().edit().putBoolean("heatmap", prefs().getBoolean("finished", false)).apply();
    }

    public boolean isRefreshDue() {
        return !prefs().getBoolean("heatmap", false);
    }
}
