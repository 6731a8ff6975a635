/*
 * On every broadcast where the stored device type is "bluetooth", sends a heartbeat that reports
 * whether BluetoothService is currently running as a foreground service.
 */
package com.meldatia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldatia.services.BluetoothService;
import com.meldatia.utils.GeneralUtils;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        if(GeneralUtils.getDeviceType(context).equals("bluetooth")){
            GeneralUtils.sendHeartbeat(context,
                    GeneralUtils.isForegroundServiceRunning(context, BluetoothService.class));
        }
    }
}
