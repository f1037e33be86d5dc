/*
 * Posts a reminder notification whose title is the app's label, whose text is the alarm_message
 * extra, and whose tap opens AppMain. From API 26 it registers a notification channel first and
 * builds the notification on that channel. Older systems use the builder that takes no channel.
 */
package com.sytetra.android.BeMakeup;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

/**
 * The reminder alarm set by AppMain on exit: posts a notification with the alarm_message text
 * whose tap opens AppMain.
 */
public class PushReceiver extends BroadcastReceiver {

    /**
     * The channel this receiver registers on API 26 and later; each later call with this id finds
     * the channel already there.
     */
    private static final String CHANNEL_ID = "reminder";
    /**
     * A fixed id, so a new reminder replaces one that is still showing instead of adding a second
     * one.
     */
    private static final int NOTIFICATION_ID = 12345;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Null when the intent lacks the extra.
        String message = intent.getStringExtra("alarm_message");
        CharSequence title = context.getApplicationInfo().loadLabel(context.getPackageManager());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent openIntent = new Intent(context, AppMain.class);
        // NEW_TASK is needed because a receiver's context is not an activity; CLEAR_TOP reuses a
        // running AppMain and closes the screens above it.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_IMMUTABLE is required from API 31; UPDATE_CURRENT refreshes the intent already held
        // under request code 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // The app's own icon is the small icon, and auto-cancel removes the notification once it
        // is tapped.
        builder.setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
