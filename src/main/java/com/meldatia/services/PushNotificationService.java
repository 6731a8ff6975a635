/*
 * Handles Firebase Cloud Messaging. Each incoming message is shown as a push notification that
 * carries the optional "url" data value. A refreshed token is sent only when it differs from the
 * stored token and at least one beacon is registered.
 */
package com.meldatia.services;

import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.meldatia.utils.DBManager;
import com.meldatia.utils.GeneralUtils;
import com.meldatia.utils.NotificationUtils;

public class PushNotificationService extends FirebaseMessagingService {

    NotificationManagerCompat notificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        notificationManager = NotificationManagerCompat.from(this);

        // getNotification() is null for data-only messages, so this handler requires a
        // notification payload.
        String title = remoteMessage.getNotification().getTitle();
        String description = remoteMessage.getNotification().getBody();
        // Null when the message has no "url" key.
        String url = remoteMessage.getData().get("url");

        // A fixed id means each new message replaces the previous push notification.
        notificationManager.notify(634456, NotificationUtils.createPushNotification(this,
                title, description, "123456789", url));

        super.onMessageReceived(remoteMessage);
    }

    @Override
    public void onNewToken(String token) {
        Log.d("newtoken", "Refreshed token: " + token);

        DBManager dbManager = new DBManager(getApplicationContext());
        dbManager.open();

        String currentFCM = GeneralUtils.getFCMToken(getApplicationContext());

        // The token is forwarded only after a beacon is registered, so tokens refreshed before
        // registration are not sent from here.
        if (!currentFCM.equals(token) && dbManager.getCountBeacon() > 0) {
            GeneralUtils.sendFCMToken(getApplicationContext(), token);
        }
    }

}
