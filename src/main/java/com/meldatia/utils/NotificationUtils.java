package com.meldatia.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.meldatia.MainActivity;
import com.meldatia.R;

/**
 * Builds the channel, the foreground-service notification and push notifications.
 */
public class NotificationUtils {

    /* Creates a notification channel, so the notification can be displayed */
    public static void createNotificationChannel(Context context, String CHANNEL_ID, String CHANNEL_NAME, String CHANNEL_DESCRIPTION) {
        // Channels exist only from Android 8 (API 26); earlier versions skip this and rely on the
        // builder's priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Low importance shows the notification without sound on Android 8 and later.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
            channel.setDescription(CHANNEL_DESCRIPTION);

            // Register the channel with the system
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Calling again with the same id keeps the channel's original importance; only name
            // and description update.
            notificationManager.createNotificationChannel(channel);
        }
    }

    /* Create a notification to be used along with a foreground service */
    public static Notification createNotification(Context context, String title, String message, String channelId){
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and replaces
        // its extras. FLAG_IMMUTABLE is required when targeting Android 12 or later.
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.meldatia)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.meldatia))
                .setContentTitle(title)
                .setContentText(message)
                // Disable the notification sound
                .setSound(null)
                .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context.getApplicationContext(), MainActivity.class),  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                // Make the notification appear under other notifications
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build();
    }

    /* Create a push notification that opens the given url, or the main activity if there is none */
    public static Notification createPushNotification(Context context, String title, String message, String channelId, String url){
        Intent intent = new Intent(context, MainActivity.class);

        // A null url keeps the MainActivity intent; otherwise the url opens in whichever app
        // handles ACTION_VIEW for it.
        if (url != null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.meldatia)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.meldatia))
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, intent,  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build();
    }

    /* Returns the message to be displayed on the notification depending on what is turned on */
    public static String getMessage(Context context){
        String message;

        // Covers all four combinations; only when both Bluetooth and GPS are on does it show the
        // searching text.
        if (!GeneralUtils.isBluetoothEnabled() && !GeneralUtils.isGpsEnabled(context)) {
            message = "Ελέγξτε τις υπηρεσίες τοποθεσίας & το Bluetooth";
        }
        else if (GeneralUtils.isBluetoothEnabled() && !GeneralUtils.isGpsEnabled(context)) {
            message = "Ελέγξτε τις υπηρεσίες τοποθεσίας";
        }
        else if (!GeneralUtils.isBluetoothEnabled() && GeneralUtils.isGpsEnabled(context)) {
            message = "Ελέγξτε το Bluetooth";
        } else {
            message = "Αναζήτηση συσκευής ...";
        }

        return message;
    }

    /* Clears the notification according to the notification ID */
    public static void clearNotification(int Id, Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Cancels only the notification posted with this id and no tag.
        notificationManager.cancel(Id);
    }
}
