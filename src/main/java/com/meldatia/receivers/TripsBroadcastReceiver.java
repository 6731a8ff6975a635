package com.meldatia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldatia.utils.GeneralUtils;

public class TripsBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        // sendTrips itself sends only when no trip is running and the device type is "bluetooth".
        GeneralUtils.sendTrips(context);
    }
}
