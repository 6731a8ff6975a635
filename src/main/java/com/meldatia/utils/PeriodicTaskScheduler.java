/*
 * Registers two repeating RTC_WAKEUP alarms, one broadcasting to TripsBroadcastReceiver and one to
 * AlarmBroadcastReceiver; each fires right away and then every six hours.
 */
package com.meldatia.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.meldatia.receivers.AlarmBroadcastReceiver;
import com.meldatia.receivers.TripsBroadcastReceiver;

public class PeriodicTaskScheduler {

    /* Trips INTERVAL - 6 hours (Milliseconds) */
    private static final long TRIPSINTERVAL = 6 * 60 * 60 * 1000; // 6 hours in milliseconds

    /* Alarm INTERVAL - 6 hours (Milliseconds) */
    private static final long ALARMSINTERVAL = 6 * 60 * 60 * 1000; // 6 hours in milliseconds

    /* Periodically sends the trips to the API */
    public static void schedulePeriodicTripsTask(Context context){

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, TripsBroadcastReceiver.class), PendingIntent.FLAG_IMMUTABLE);
        // The first trigger is the current time, so the broadcast fires immediately; calling
        // setRepeating again with an equal PendingIntent replaces the earlier alarm instead of
        // adding a second one.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), TRIPSINTERVAL, pendingIntent);

    }

    /* Periodically triggers the alarms broadcast */
    public static void schedulePeriodicAlarmsTask(Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Uses request code 0 like the trips alarm, but the different target receiver keeps the
        // two PendingIntents distinct, so neither alarm replaces the other.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, AlarmBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), ALARMSINTERVAL, pendingIntent);

    }
}
