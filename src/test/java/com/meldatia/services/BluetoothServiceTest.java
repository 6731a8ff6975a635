/*
 * Runs BluetoothService under Robolectric with the stored beacon and both radios on, feeding it
 * ranged beacons and GATT state changes. The tests check the ongoing notification, the region
 * scanned, the two radio receivers, the GATT link to a near beacon, the starting and stopping of
 * LocationService, and the teardown on destroy.
 */
package com.meldatia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.location.LocationManager;

import com.meldatia.AppCase;
import com.meldatia.receivers.BluetoothBroadcastReceiver;
import com.meldatia.receivers.GpsBroadcastReceiver;
import com.meldatia.utils.MyDatabaseHelper;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.ModelSpecificDistanceCalculator;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class BluetoothServiceTest extends AppCase {
    /**
     * The title of notification 123 whenever no beacon is linked.
     */
    private static final String NOT_CONNECTED = "Μη Συνδεδεμένο";
    private ServiceController<BluetoothService> controller;
    private ShadowBluetoothDevice device;

    @Before
    public void radiosOn() {
        // The service reads the beacon row, including its namespace, when it starts, so the row
        // has to be stored first.
        initialized();
        shadowOf(app).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        radios(true, true);
        // Beacon turns RSSI and txPower into a distance through a static calculator, so one has to
        // be set before any ranging.
        Beacon.setDistanceCalculator(new ModelSpecificDistanceCalculator(app, null));
        // startCommand(0, 1) passes no flags and start id 1.
        controller = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
    }

    /**
     * Sets the two radio states the service reacts to: the adapter's enabled flag and the GPS
     * provider.
     */
    private void radios(boolean bluetooth, boolean location) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, location);
    }

    /** The radio's part: a beacon of the stored namespace ranged at that RSSI (-59 dBm at 1 m). */
    private void range(int rssi) {
        // With txPower fixed at -59, rssi alone decides the distance: -50 is stronger than the 1 m
        // reference, and -62 is weaker.
        Beacon beacon = new Beacon.Builder().setId1(NAMESPACE).setId2("0xAABBCCDDEEFF").setTxPower(-59)
                .setRssi(rssi).setBluetoothAddress(MAC).build();
        controller.get().didRangeBeaconsInRegion(List.of(beacon), region());
    }

    private Region region() {
        try {
            // The region is private, so it is read by reflection from the service instance the
            // controller drives.
            Field region = BluetoothService.class.getDeclaredField("region");
            region.setAccessible(true);
            return (Region) region.get(controller.get());
        } catch (ReflectiveOperationException e) {
            // Any reflection failure fails the test.
            throw new AssertionError(e);
        }
    }

    private long radioReceivers() {
        // Counts the GPS and Bluetooth state receivers still registered with the app: 2 while the
        // service runs and 0 after destroy.
        return shadowOf(app).getRegisteredReceivers().stream().filter(wrapper -> wrapper.broadcastReceiver
                instanceof GpsBroadcastReceiver || wrapper.broadcastReceiver instanceof BluetoothBroadcastReceiver).count();
    }

    private BluetoothGatt linked() {
        // Ranging at -50 brings the beacon close enough to link. The shadow device then reports a
        // successful connection, and the first GATT opened on it is returned.
        range(-50);
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return device.getBluetoothGatts().get(0);
    }

    private void broadcast(Intent intent) {
        // The receivers run on the main looper, so it is idled before the checks.
        app.sendBroadcast(intent);
        idle();
    }

    @Test
    public void aNearBeaconStartsATripUntilItMovesAway() throws Exception {
        assertEquals(NOT_CONNECTED + ": Αναζήτηση συσκευής ...", notice(123));
        assertEquals(NAMESPACE, region().getId1().toString());
        // Ranging goes through the beacon manager's auto-bind, which destroy ends.
        assertTrue(BeaconManager.getInstanceForApplication(app).isAutoBindActive());
        assertEquals(2, radioReceivers());

        BluetoothGatt gatt = linked();
        assertEquals(MAC, gatt.getDevice().getAddress());
        // A linked beacon starts LocationService and posts device id 7 to Mobile.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(7, api.await("Mobile", 1).body.get("deviceId"));

        // LocationService is marked running so that losing the link has a service to stop.
        running(LocationService.class);
        shadowOf(gatt).setRssi(-80);
        // Twenty seconds of main-looper time let the service see the weaker -80 RSSI and
        // disconnect.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertFalse(shadowOf(gatt).isConnected());
        // The disconnect callback closes the GATT and stops LocationService.
        device.simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Destroy undoes every start step: both radio receivers, auto-bind, the ranging notifier
        // and the notification.
        controller.destroy();
        assertEquals(0, radioReceivers());
        assertFalse(BeaconManager.getInstanceForApplication(app).isAutoBindActive());
        assertFalse(BeaconManager.getInstanceForApplication(app).getRangingNotifiers().contains(controller.get()));
        assertNull(notice(123));
    }

    @Test
    public void withNoNamespaceStoredTheWatchStartsWithoutARegionFilter() {
        // The running service is destroyed so that a new one reads the beacon row after its
        // namespace is set to null.
        controller.destroy();
        ContentValues noNamespace = new ContentValues();
        noNamespace.putNull("namespace");
        new MyDatabaseHelper(app).getWritableDatabase().update("beacon", noNamespace, null, null);
        controller = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        // A null namespace gives a region with no first id, which matches beacons of any
        // namespace.
        assertNull(region().getId1());
        assertEquals(NOT_CONNECTED + ": Αναζήτηση συσκευής ...", notice(123));
    }

    @Test
    public void aBeaconFartherThanEightyCentimetresGetsNoLink() {
        // At -62, weaker than the -59 reference at 1 m, no GATT is opened.
        range(-62);
        assertTrue(device.getBluetoothGatts().isEmpty());
        // With Bluetooth off, even the near -50 beacon gets no link.
        radios(false, true);
        range(-50);
        assertTrue(device.getBluetoothGatts().isEmpty());
    }

    @Test
    public void bluetoothOffDropsTheLinkOrStopsTheTrip() {
        BluetoothGatt gatt = linked();
        radios(false, true);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(NOT_CONNECTED + ": Ελέγξτε το Bluetooth", notice(123));

        // With LocationService marked running, a second STATE_OFF stops it.
        running(LocationService.class);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Calling running() with no arguments clears the running list, and turning Bluetooth back
        // on brings back the searching text.
        running();
        radios(true, true);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(NOT_CONNECTED + ": Αναζήτηση συσκευής ...", notice(123));
    }

    @Test
    public void locationOffDropsTheLink() {
        BluetoothGatt gatt = linked();
        radios(true, false);
        // The intent carries no extra, so the service reacts to the GPS provider state set on the
        // line above.
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertFalse(shadowOf(gatt).isConnected());
        assertEquals(NOT_CONNECTED + ": Ελέγξτε τις υπηρεσίες τοποθεσίας", notice(123));

        radios(true, true);
        broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals(NOT_CONNECTED + ": Αναζήτηση συσκευής ...", notice(123));
    }
}
