/*
 * Handles location-provider changes. When location is off it asks BluetoothService to drop its
 * GATT link, and it posts the "not connected" notification under id 123 if LocationService is not
 * running in the foreground. When location is on it posts that notification unconditionally. The
 * enabled state is read separately for each branch.
 */
package com.meldatia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.meldatia.services.BluetoothService;
import com.meldatia.services.LocationService;
import com.meldatia.utils.GeneralUtils;
import com.meldatia.utils.NotificationUtils;

public class GpsBroadcastReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_ID = 123;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {

            // Location off ends any beacon link, since the trip recording needs location.
            if (!GeneralUtils.isGpsEnabled(context)) {

                    // GPS is OFF
                    BluetoothService.disconnect();
                    if (!GeneralUtils.isForegroundServiceRunning(context, LocationService.class)) {
                        notificationManager.notify(NOTIFICATION_ID,
                                NotificationUtils.createNotification(context, "Μη Συνδεδεμένο",
                                        NotificationUtils.getMessage(context), "12345678"));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    }

            }

                // Unlike the off branch, this posts without checking whether LocationService is
                // running, so it can replace that service's id-123 notification.
                if (GeneralUtils.isGpsEnabled(context)) {
                    // GPS is ON
                    notificationManager.notify(NOTIFICATION_ID,
                            NotificationUtils.createNotification(context, "Μη Συνδεδεμένο",
                                    NotificationUtils.getMessage(context), "12345678"));
                }

        }
    }
}
