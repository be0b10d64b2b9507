/*
 * Builds a notification with title, text, the app icon and a tap action, registering its channel
 * first where the platform requires channels. The caller gets the Notification back and posts it
 * itself.
 */
package com.beldario.cityguides1268.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.cityguides1268.R;

public class NotificationHelper {
    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * From Android O on, the channel is created first with the given importance. Tapping the
     * notification starts the intent's activity.
     */
    public Notification getNotification(String title, String text, Intent intent, String channelId,
                                        String channelName, int importance) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not make a second channel, and that
            // channel keeps the importance it was first given.
            manager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        }
        // With request code 0 and FLAG_UPDATE_CURRENT, an intent that equals an earlier one apart
        // from its extras reuses the existing PendingIntent. The extras of that PendingIntent are
        // replaced with the new ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.icon)
                .setContentIntent(pendingIntent)
                .build();
    }
}
