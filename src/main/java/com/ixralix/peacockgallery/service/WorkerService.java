/*
 * Base for services that run one job per start on a background thread while showing a foreground
 * notification with progress. The static start method lets only one run across all subclasses
 * proceed, and the worker thread clears that flag when it ends. Subclasses supply the steps:
 * validate the arguments, call isComplete until it reports done, check shouldStop about once a
 * second, and always release at the end.
 */
package com.ixralix.peacockgallery.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.ixralix.peacockgallery.App;
import com.ixralix.peacockgallery.R;
import com.ixralix.peacockgallery.util.Notifications;

/**
 * A service that runs one job on its own thread: validate, then isComplete until it returns true
 * or shouldStop, asked once a second, says stop, then release, showing the progress as a
 * foreground notification.
 */
public abstract class WorkerService extends Service {
    /**
     * Shared by every subclass. start sets it before the service even exists, and the worker
     * clears it after release.
     */
    private static boolean running = false;
    /**
     * Guarded by the instance lock, so the worker thread and callers see the same value.
     */
    private boolean finished = false;

    protected abstract boolean validate(String[] args);

    protected abstract boolean isComplete();

    protected abstract boolean shouldStop();

    protected abstract void release();

    protected abstract int getNotificationId();

    protected abstract String getStatusText();

    protected abstract int getProgress();

    protected abstract int getMax();

    protected abstract Class getServiceClass();

    /** Starts the service unless a run is already under way. */
    public static void start(Context context, Class serviceClass, String[] args) {
        // Uses the same class lock as isRunning and setRunning, so two quick calls start only one
        // service.
        synchronized (WorkerService.class) {
            if (running) {
                return;
            }
            running = true;
        }
        context.startService(new Intent(context, serviceClass).putExtra("args", args));
    }

    public static synchronized boolean isRunning() {
        return running;
    }

    private static synchronized void setRunning(boolean flag) {
        running = flag;
    }

    protected final synchronized boolean isFinished() {
        return finished;
    }

    protected final synchronized void markFinished() {
        finished = true;
    }

    /** Heavy work yields while the user is active in the pages. */
    protected final boolean isSuspended() {
        return App.isActive();
    }

    private Notification buildNotification() {
        return Notifications.createBuilder(this)
                .setContentTitle(getResources().getString(R.string.app_name))
                .setContentText(getStatusText())
                .setSmallIcon(R.drawable.notif4)
                .setProgress(getMax(), getProgress(), false)
                .setOngoing(true)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves args null, so validate has to accept null.
        final String[] args = null == intent ? null : intent.getStringArrayExtra("args");
        // The foreground notification goes up before the thread starts, so the service is shown
        // while the job runs.
        startForeground(getNotificationId(), buildNotification());
        new Thread(new Runnable() {
            public void run() {
                work(args);
            }
        }).start();
        // The system does not recreate the service with its arguments after the process is killed.
        return START_NOT_STICKY;
    }

    private void work(String[] args) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            if (validate(args)) {
                long shown = 0L;
                // The loop never sleeps, so its pace is set entirely by how long isComplete takes.
                while (!isComplete()) {
                    // shouldStop and the notification: once a second, not on every step.
                    if (System.currentTimeMillis() - shown > 1000L) {
                        shown = System.currentTimeMillis();
                        if (shouldStop()) {
                            break;
                        }
                        manager.notify(getNotificationId(), buildNotification());
                    }
                }
            }
        } finally {
            // Runs after a failed validate, a stop, completion or an exception; release comes
            // before the flag clears, so a new start cannot overlap it.
            release();
            setRunning(false);
            // true also removes the progress notification.
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it works only through start.
        return null;
    }
}
