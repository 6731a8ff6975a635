package com.meldatia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.meldatia.databaseModels.BeaconDb;
import com.meldatia.modules.InitializeModule;
import com.meldatia.utils.DBManager;
import com.meldatia.utils.GeneralUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;

/**
 * The README's start: the app under Robolectric, then the JS app's first call, Initialize, with
 * both permission rounds granted. Run it with
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
public class AppStart extends AppHost {

    @Test
    public void start() throws Exception {
        module(InitializeModule.class).Initialize(7, "Car beacon", MAC, NAMESPACE, "0xAABBCCDDEEFF");
        // Granting the whole first request is what lets Initialize go on to its second request,
        // which the next answer grants.
        System.out.println("Permissions requested on SDK " + Build.VERSION.SDK_INT + ": " + Arrays.toString(answer()));
        System.out.println("Then: " + Arrays.toString(answer()));
        System.out.println("Device type: " + GeneralUtils.getDeviceType(app));
        // A new DBManager opens the same database file that Initialize wrote the beacon to.
        BeaconDb beacon = new DBManager(app).open().retrieveBeacon();
        System.out.println("Stored beacon: " + beacon.deviceId + ", " + beacon.name + ", " + beacon.macaddress
                + ", " + beacon.namespace + ", " + beacon.instance);
        AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
            // The interval is in milliseconds, and dividing by 3600000 gives whole hours: for
            // example, 21600000 ms prints as 6 h.
            System.out.println("Alarm every " + alarm.getIntervalMs() / 3600000 + " h: "
                    + shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
        }
        // getNextStartedService takes the oldest recorded service start that has not been read
        // yet, so this is the first service started.
        System.out.println("Started: " + shadowOf(app).getNextStartedService().getComponent().getShortClassName());
        for (NotificationChannel channel : app.getSystemService(NotificationManager.class).getNotificationChannels()) {
            System.out.println("Notification channel " + channel.getId() + ": " + channel.getName());
        }
        // Trips is counted from the calls recorded so far. The other two paths are read through
        // await with a count of 1.
        System.out.println("The API received: Trips " + api.calls("Trips").size() + ", Mobile/DeviceToken "
                + api.await("Mobile/DeviceToken", 1).body + ", Mobile/Permission " + api.await("Mobile/Permission", 1).body);
    }
}
