/*
 * Posts a notification that opens the given intent when tapped, and clears all of the app's
 * notifications.
 */
package com.quamerio.ope.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.quamerio.ope.R;

public class NotificationUtil {

    private static final String CHANNEL_ID = "push";
    /**
     * Incremented for each notification and used both as the notification id and as the
     * PendingIntent request code. Each post therefore becomes a separate entry with its own intent
     * rather than replacing the last one. The count restarts at 0 when the process restarts.
     */
    private static int notificationId = 0;

    public static void setNotification(Context context, Intent intent, String ticker, String title, String text) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels are required from Android 8.0, and the ticker text doubles as the channel's
            // visible name. Re-creating an existing channel id does not change its importance.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, ticker, NotificationManager.IMPORTANCE_DEFAULT));
        }
        // Needed because the context passed in may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notificationId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(ticker)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(notificationId++, builder.build());
    }

    public static void cancelNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
