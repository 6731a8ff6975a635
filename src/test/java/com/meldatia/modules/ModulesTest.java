/*
 * Drives the three native modules the way JS calls them. Initialize is checked for creating
 * notification channels, asking for permissions in two rounds, storing the beacon, starting the
 * Bluetooth service, posting trips, the token and denials, and scheduling two six-hourly alarms.
 * The permission checks are checked through their promises, and deleteAccount is checked for
 * stopping services and clearing preferences, the token and the database.
 */
package com.meldatia.modules;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.PromiseImpl;
import com.google.firebase.messaging.FirebaseMessaging;
import com.meldatia.AppCase;
import com.meldatia.receivers.AlarmBroadcastReceiver;
import com.meldatia.receivers.TripsBroadcastReceiver;
import com.meldatia.services.BluetoothService;
import com.meldatia.services.LocationService;
import com.meldatia.utils.DBManager;
import com.meldatia.utils.GeneralUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

public class ModulesTest extends AppCase {

    /**
     * The id goes into the beacon name, so a second Initialize with a different id shows which
     * beacon stays stored.
     */
    private void initialize(int id) {
        module(InitializeModule.class).Initialize(id, "Car beacon " + id, MAC, NAMESPACE, "0xAABBCCDDEEFF");
    }

    @Test
    public void initializeGrantedStartsTheBeaconWatch() throws Exception {
        // The trip is stored before Initialize so the later Trips post has something to carry.
        new DBManager(app).open().insertTrip(7, 150, 1000L, 2000L);
        initialize(7);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Both channels already exist right after the call, before any permission is answered.
        assertEquals(List.of("Συσκευή", "Ειδοποιήσεις"), List.of(notifications.getNotificationChannel("12345678").getName().toString(),
                notifications.getNotificationChannel("123456789").getName().toString()));
        // The first round asks for 11 permissions at once. ACCESS_BACKGROUND_LOCATION is then
        // asked for alone in a second round, which follows only when the whole first round is
        // granted.
        assertEquals(11, answer().length);
        assertEquals(List.of(ACCESS_BACKGROUND_LOCATION), List.of(answer()));

        assertEquals("bluetooth", GeneralUtils.getDeviceType(app));
        // The device type becomes "bluetooth" and the Bluetooth service starts only once the
        // second round is granted as well.
        assertEquals(BluetoothService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(150, api.await("Trips", 1).body.getJSONArray("trips").getJSONObject(0).getInt("meters"));
        // The posted token must be the one FirebaseMessaging currently hands out.
        assertEquals(FirebaseMessaging.getInstance().getToken().getResult(), api.await("Mobile/DeviceToken", 1).body.get("token"));

        // The second Initialize, with id 8, goes through both rounds again, yet retrieveBeacon
        // still gives id 7's name.
        initialize(8);
        answer();
        answer();
        assertEquals("Car beacon 7", new DBManager(app).open().retrieveBeacon().name);
    }

    @Test
    public void theScheduledAlarmsSendTripsAndHeartbeats() throws Exception {
        // Both rounds are granted so that the alarms are scheduled.
        initialize(7);
        answer();
        answer();
        // This trip is inserted after Initialize, so the Trips post carrying startDate 5000 has to
        // come from an alarm.
        new DBManager(app).open().insertTrip(7, 300, 5000L, 6000L);
        List<String> fired = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // Every alarm repeats every 6 × 3600000 ms, which is six hours.
            assertEquals(6 * 3600000L, alarm.getIntervalMs());
            fired.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
            // send() delivers the saved broadcast intent, and the receivers run once the main
            // looper is idled below.
            alarm.operation.send();
        }
        idle();
        // A set is used so the order in which alarms are listed does not matter.
        assertEquals(Set.of(TripsBroadcastReceiver.class.getName(), AlarmBroadcastReceiver.class.getName()), new HashSet<>(fired));
        assertEquals(5000L, api.await("Trips", 1).body.getJSONArray("trips").getJSONObject(0).getLong("startDate"));
        // The sent trip is deleted asynchronously, so the count is polled until it reaches zero.
        await(() -> new DBManager(app).open().getCountTrips() == 0);
        // Nothing is marked running in this test, and the heartbeat carries isServiceRunning
        // false.
        assertEquals(false, api.await("Mobile/Heartbeat", 1).body.get("isServiceRunning"));
    }

    @Test
    public void initializeReportsDenialsAndAsksBackgroundLocationOnce() throws Exception {
        initialize(7);
        // Denying one permission of the first round posts only that name. No second round follows,
        // because the last request is still the one with 11 permissions.
        answer(BLUETOOTH_SCAN);
        assertEquals("[{\"name\":\"" + BLUETOOTH_SCAN + "\"}]", api.await("Mobile/Permission", 1).body.getJSONArray("permissions").toString());
        assertEquals(11, shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions.length);
        // The denied names are also saved as a JSON array; the value is polled because it is not
        // there at once.
        await(() -> GeneralUtils.getPermissionsDenied(app).equals("[\"" + BLUETOOTH_SCAN + "\"]"));

        initialize(7);
        answer();
        // Kept so the test can show later that denying background location leads to no new
        // request.
        ShadowActivity.PermissionsRequest background = shadowOf(controller.get()).getLastRequestedPermission();
        answer(ACCESS_BACKGROUND_LOCATION);
        // The second denial is the second Permission post, and it names only the background
        // permission.
        assertEquals("[{\"name\":\"" + ACCESS_BACKGROUND_LOCATION + "\"}]", api.await("Mobile/Permission", 2).body.getJSONArray("permissions").toString());
        assertSame(background, shadowOf(controller.get()).getLastRequestedPermission());
        // With background location denied, the device type stays at its default and no service
        // starts.
        assertEquals("defaultValue", GeneralUtils.getDeviceType(app));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void checksResolveTrueOnlyWhenEveryPermissionIsGranted() {
        CheckPermissionsModule module = module(CheckPermissionsModule.class);
        List<Object> results = new ArrayList<>();
        // Each check gets its own PromiseImpl whose resolve and reject both append the first
        // argument, so results holds one value per call, in call order.
        Supplier<Promise> promise = () -> new PromiseImpl(args -> results.add(args[0]), args -> results.add(args[0]));
        // These grant location, BLUETOOTH, BLUETOOTH_ADMIN and BLUETOOTH_SCAN but not background
        // location, BLUETOOTH_CONNECT or POST_NOTIFICATIONS. Each of the next three checks
        // therefore still lacks at least one permission.
        shadowOf(app).grantPermissions("android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.BLUETOOTH", "android.permission.BLUETOOTH_ADMIN", "android.permission.BLUETOOTH_SCAN");
        module.checkLocationPermission(promise.get());
        module.checkBluetoothPermission(promise.get());
        module.checkNotificationPermission(promise.get());
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION, "android.permission.BLUETOOTH_CONNECT", "android.permission.POST_NOTIFICATIONS");
        module.checkLocationPermission(promise.get());
        module.checkBluetoothPermission(promise.get());
        module.checkNotificationPermission(promise.get());
        // The partial grant gives three false results, and the full grant gives three true ones.
        assertEquals(List.of(false, false, false, true, true, true), results);
    }

    @Test
    public void checksRejectWhenNoActivityIsCurrent() {
        CheckPermissionsModule module = module(CheckPermissionsModule.class);
        // onHostDestroy leaves the context with no current activity, which is the case each check
        // rejects on.
        reactContext.onHostDestroy();
        List<String> settled = new ArrayList<>();
        // The proxy records every Promise method called together with its first argument, which
        // shows that reject was used and with which message.
        Promise promise = (Promise) Proxy.newProxyInstance(Promise.class.getClassLoader(), new Class<?>[] {Promise.class},
                (proxy, method, args) -> settled.add(method.getName() + " " + args[0]));
        module.checkLocationPermission(promise);
        module.checkBluetoothPermission(promise);
        module.checkNotificationPermission(promise);
        assertEquals(List.of("reject Location Error", "reject Bluetooth Error", "reject Notification Error"), settled);
    }

    @Test
    public void deleteAccountLeavesNoAccountData() {
        // Seeds everything deleteAccount is checked to remove: the device type, the beacon, a
        // trip, the token and permission preferences, and a Firebase token.
        DBManager db = initialized();
        db.insertTrip(7, 150, 1000L, 2000L);
        GeneralUtils.setFCMToken(app, "token-1");
        GeneralUtils.setPermissionsDenied(app, "[]");
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        module(DeleteAccountDataModule.class).deleteAccount();
        // Runs whatever deleteAccount left on the main looper before its effects are read.
        idle();
        // getNextStoppedService returns stops in the order they happened, so LocationService has
        // to be stopped before BluetoothService.
        List<String> stopped = List.of(shadowOf(app).getNextStoppedService().getComponent().getClassName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(List.of(LocationService.class.getName(), BluetoothService.class.getName()), stopped);
        // Each of these three preference files must end up empty.
        for (String file : List.of("device", "FCMToken", "permissions")) {
            assertTrue(app.getSharedPreferences(file, Context.MODE_PRIVATE).getAll().isEmpty());
        }
        // After deleteAccount, FirebaseMessaging hands out a different token.
        assertNotEquals(token, FirebaseMessaging.getInstance().getToken().getResult());
        // The database file is gone, and reopening through db then finds empty tables.
        assertFalse(app.getDatabasePath("my_database.db").exists());
        assertEquals(0, db.open().getCountBeacon());
        assertEquals(0, db.getCountTrips());
    }
}
