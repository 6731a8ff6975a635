/*
 * Reacts to Bluetooth adapter state changes. When the radio turns off it asks BluetoothService to
 * drop its GATT link and either posts the "not connected" notification or stops LocationService.
 * When the radio is on it posts that notification again. Posting is skipped while LocationService
 * runs in the foreground, because both share notification id 123 and a post here would replace the
 * trip notification.
 */
package com.meldatia.receivers;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.meldatia.services.BluetoothService;
import com.meldatia.services.LocationService;
import com.meldatia.utils.GeneralUtils;
import com.meldatia.utils.NotificationUtils;

public class BluetoothBroadcastReceiver extends BroadcastReceiver {
    /**
     * Same id as the foreground notifications of BluetoothService and LocationService, so a post
     * here replaces theirs instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 123;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // An intent without the extra yields ERROR, which matches no case and is ignored.
            final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            switch (state) {
                case  BluetoothAdapter.STATE_OFF:
                    Log.d("BLUETOOTH", "OFF");
                    // Only requests a disconnect; the GATT callback in BluetoothService then stops
                    // the RSSI poll and LocationService.
                    BluetoothService.disconnect();
                    if (!GeneralUtils.isForegroundServiceRunning(context, LocationService.class)) {
                        notificationManager.notify(NOTIFICATION_ID,
                                NotificationUtils.createNotification(context, "Μη Συνδεδεμένο",
                                        NotificationUtils.getMessage(context), "12345678"));
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Stopping the trip service runs its onDestroy, which saves the trip
                            // and posts the same "not connected" notification. Builds below O take
                            // no action here.
                            context.stopService(new Intent(context, LocationService.class));
                    }
                break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    // The transitional state only logs; the notification waits for STATE_ON.
                    Log.d("BLUETOOTH", "ON");
                    break;
                case BluetoothAdapter.STATE_ON:
                    Log.d("BLUETOOTH", "ON");
                    if (!GeneralUtils.isForegroundServiceRunning(context, LocationService.class)) {
                    notificationManager.notify(NOTIFICATION_ID,
                            NotificationUtils.createNotification(context, "Μη Συνδεδεμένο",
                                    NotificationUtils.getMessage(context), "12345678"));
                    }
                break;
            }
        }
    }
}
