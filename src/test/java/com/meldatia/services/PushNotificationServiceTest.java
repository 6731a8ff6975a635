/*
 * Checks that PushNotificationService turns a received message into a notification on channel
 * 123456789, with title and body joined by a colon, and that tapping it opens the message's url,
 * or MainActivity when there is none. opened() sends one message through a fresh service and
 * returns the intent saved in the notification's content PendingIntent.
 */
package com.meldatia.services;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.meldatia.AppCase;
import com.meldatia.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PushNotificationServiceTest extends AppCase {

    private Intent opened(Map<String, String> data) {
        Robolectric.setupService(PushNotificationService.class)
                .onMessageReceived(new RemoteMessage("Νέα διαδρομή", "Δείτε τα στοιχεία", data));
        // Each message is posted under id 634456, so on the second call this lookup finds the
        // notification that replaced the first.
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(634456);
        assertEquals("123456789", notification.getChannelId());
        assertEquals("Νέα διαδρομή: Δείτε τα στοιχεία", notice(634456));
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void aPushMessageOpensItsUrlOrTheApp() {
        Intent url = opened(Map.of("url", "https://example.org/trips/12"));
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("https://example.org/trips/12", url.getDataString());
        assertEquals(MainActivity.class.getName(), opened(Map.of()).getComponent().getClassName());
    }
}
