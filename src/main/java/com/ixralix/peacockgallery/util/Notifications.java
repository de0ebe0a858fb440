/*
 * Builds and posts app notifications. createBuilder registers a single low-importance channel the
 * first time it runs on Android O or later, guarded by a lock, and returns a builder tied to that
 * channel. showNotification fills in the app name, the given text, the icons and an optional tap
 * intent, then posts the result under the given id.
 */
package com.ixralix.peacockgallery.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;

import com.ixralix.peacockgallery.R;

import java.util.concurrent.locks.ReentrantLock;

public final class Notifications {

    private static final CharSequence channelName = "General";
    /**
     * Shared by every caller in the process and read or written only while channelLock is held.
     */
    private static boolean channelCreated = false;
    private static ReentrantLock channelLock = new ReentrantLock();

    public static Notification.Builder createBuilder(final Context context) {
        channelLock.lock();
        try {
            if (!channelCreated) {
                // The flag is set before the channel is created, so later calls do not try again
                // even if creation throws.
                channelCreated = true;
                // Notification channels exist only from API 26. On older versions the flag is
                // still set and no channel is made.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager mNotificationManager =
                            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    NotificationChannel mChannel =
                            new NotificationChannel("195121", channelName, NotificationManager.IMPORTANCE_LOW);
                    mChannel.enableLights(true);
                    mChannel.setLightColor(Color.BLUE);
                    mNotificationManager.createNotificationChannel(mChannel);
                }
            }
        } finally {
            channelLock.unlock();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new Notification.Builder(context, "195121");
        else
            return new Notification.Builder(context);
    }

    public static void showNotification(final Context context, final Intent intent,
                                        final String text, final int id) {
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder = createBuilder(context);
        // Auto-cancel removes the notification when the user taps it.
        builder.setAutoCancel(true);
        builder.setContentTitle(context.getResources().getString(R.string.app_name));
        builder.setContentText(text);
        builder.setSmallIcon(R.drawable.notif4);
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.eye1));
        if (intent != null) {
            // The request code is always 0, so intents that compare equal share one PendingIntent,
            // and FLAG_UPDATE_CURRENT replaces its extras with this intent's.
            builder.setContentIntent(PendingIntent.getActivity(context.getApplicationContext(),
                    0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }

        builder.setOngoing(false);
        // Priority affects only pre-O devices; on O and later the channel's low importance
        // applies.
        builder.setPriority(Notification.PRIORITY_HIGH);

        // Posting again with the same id replaces the earlier notification.
        notificationManager.notify(id, builder.build());
    }

}
