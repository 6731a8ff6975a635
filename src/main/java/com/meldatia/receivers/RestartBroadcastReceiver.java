/*
 * Restarts beacon scanning when a broadcast arrives. It does so only if BluetoothService is not
 * already running in the foreground and the stored device type is "bluetooth". Before starting the
 * service it records a Crashlytics breadcrumb and the denied-permissions value.
 */
package com.meldatia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.meldatia.services.BluetoothService;
import com.meldatia.utils.GeneralUtils;

public class RestartBroadcastReceiver extends BroadcastReceiver {

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!GeneralUtils.isForegroundServiceRunning(context, BluetoothService.class)){

            if (GeneralUtils.getDeviceType(context).equals("bluetooth")) {

                // startForegroundService exists only from API 26, so older builds skip the restart
                // entirely.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    crashlytics.log("RestartBroadcast");
                    crashlytics.setCustomKey("PermissionsDenied",
                            GeneralUtils.getPermissionsDenied(context));

                    context.startForegroundService(new Intent(context, BluetoothService.class));
                }
            }
        }
    }
}
