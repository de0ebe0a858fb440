/*
 * Holds process-wide static state behind the Application instance: a string cache, a one-shot
 * refresh flag, and an active flag that can be blocked from turning on. The constructor publishes
 * the instance so the static getters can reach resources and context. setActive, isActive,
 * suppressUpdates and resumeUpdates share one ReentrantLock, while setPending and consumePending
 * synchronize on the class.
 */
package com.ixralix.peacockgallery;

import android.app.Application;
import android.content.Context;

import com.ixralix.peacockgallery.cache.LruCache;

import java.util.concurrent.locks.ReentrantLock;

/** Main app class. */
public class App extends Application {
    private static App _app;
    private static boolean _pendingRefresh = false;
    private static ReentrantLock _lock = new ReentrantLock();
    private static boolean _active = false;
    private static LruCache<String> _store = new LruCache<>();
    private static boolean _suppressUpdates = false;

    public App() {
        super();
        // The static getters depend on this assignment, so getContext returns null and getAppString
        // fails until the Application instance has been constructed.
        _app = this;
    }

    public static LruCache<String> getStore() {
        return _store;
    }

    public static String getAppString(int resId) {
        return _app.getResources().getString(resId);
    }

    public static void setActive(boolean flag) {
        _lock.lock();
        try {
            // While updates are suppressed only false is written, so setActive(true) is ignored
            // until resumeUpdates; e.g. suppressUpdates then setActive(true) leaves the flag
            // false.
            if (!_suppressUpdates || !flag) {
                _active = flag;
            }
        } finally {
            _lock.unlock();
        }
    }

    public static Context getContext() {
        return _app;
    }

    public synchronized static void setPending() {
        _pendingRefresh = true;
    }

    /**
     * Reads and clears the flag in one synchronized step, so each setPending is reported to at
     * most one caller.
     */
    public synchronized static boolean consumePending() {
        boolean flag = _pendingRefresh;
        _pendingRefresh = false;
        return flag;
    }

    public static boolean isActive() {
        boolean flag;
        _lock.lock();
        try {
            flag = _active;
        } finally {
            _lock.unlock();
        }
        return flag;
    }

    public static void suppressUpdates() {
        _lock.lock();
        try {
            _suppressUpdates = true;
        } finally {
            _lock.unlock();
        }
    }

    public static void resumeUpdates() {
        _lock.lock();
        try {
            _suppressUpdates = false;
        } finally {
            _lock.unlock();
        }
    }

}
