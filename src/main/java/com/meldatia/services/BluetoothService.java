/*
 * Foreground service that ranges beacons through AltBeacon; when a ranged beacon is within 0.8 m,
 * it opens a GATT connection to the stored MAC address. While connected it reads RSSI every 20 s
 * and disconnects once the RSSI-derived distance exceeds 2 m. A successful connection starts
 * LocationService, which records a trip, and a disconnect or failure stops it. The adapter, GATT
 * handle, namespace and address are static so receivers can call disconnect() without an instance;
 * they hold values only after onCreate has run.
 */
package com.meldatia.services;

import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.meldatia.databaseModels.BeaconDb;
import com.meldatia.receivers.BluetoothBroadcastReceiver;
import com.meldatia.receivers.GpsBroadcastReceiver;
import com.meldatia.utils.DBManager;
import com.meldatia.utils.GeneralUtils;
import com.meldatia.utils.NotificationUtils;

import java.util.Collection;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

public class BluetoothService extends Service implements RangeNotifier {
    private static final String TAG = "BluetoothService";

    private BluetoothManager bluetoothManager;
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * Single shared GATT client. It is replaced on each qualifying ranging result and read by the
     * RSSI poll, disconnect() and onDestroy.
     */
    private static BluetoothGatt gatt;
    /**
     * Shared with the receivers and LocationService, so each post under this id replaces the
     * previous one.
     */
    private static final int NOTIFICATION_ID = 123;

    private BeaconManager beaconManager;
    private Region region;

    private static DBManager dbManager;
    /**
     * Set once per onCreate from the stored beacon; a null value disables ranging, so no
     * connection is ever made.
     */
    private static String namespace;
    private static String macaddress;

    private GpsBroadcastReceiver gpsReceiver;
    private BluetoothBroadcastReceiver bluetoothReceiver;

    /**
     * Delay between RSSI reads while connected; each read schedules the next one.
     */
    private final int READ_RSSI_INTERVAL = 20000; // in milliseconds (20 secs)
    private Handler handler;

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");
        crashlytics.log("onCreate BluetoothService");

        // Ends any trip left running before scanning starts again, so a trip only exists while a
        // link is open.
        stopLocationService();
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter =  bluetoothManager.getAdapter();

        dbManager = new DBManager(this);
        dbManager.open();
        crashlytics.setCustomKey("countBeacon", dbManager.getCountBeacon());

        // The beacon's fields are read without a null check, so a stored beacon must exist before
        // this service is created.
        BeaconDb beacon = dbManager.retrieveBeacon();
        namespace = beacon.namespace;
        macaddress = beacon.macaddress;

        // Registers BroadcastReceiver for location changes events.
        gpsReceiver = new GpsBroadcastReceiver();
        IntentFilter gpsFilter = new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Both receivers live only as long as this service and are unregistered in onDestroy.
        registerReceiver(gpsReceiver, gpsFilter);

        // Registers BroadcastReceiver for bluetooth changes events.
        bluetoothReceiver = new BluetoothBroadcastReceiver();
        IntentFilter bluetoothFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(bluetoothReceiver, bluetoothFilter);

        // ALT BEACON (to api to xrisimopoioume gia na kanoume scan para na paei prama to background)
        beaconManager = BeaconManager.getInstanceForApplication(this);
        // The manager is application-wide, so these parsers and settings apply to all its users in
        // the app.
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15"));
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
        beaconManager.getBeaconParsers().add(new BeaconParser().
                setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));

        // Turns off job-scheduled scanning so scans follow the periods below.
        beaconManager.setEnableScheduledScanJobs(false);
        // Each cycle scans for 7 s, then pauses 25 s in the foreground or 180 s in the background;
        // applySettings pushes the new values to a running scanner.
        beaconManager.setBackgroundScanPeriod(7000L);
        beaconManager.setForegroundScanPeriod(7000L);
        beaconManager.setBackgroundBetweenScanPeriod(180000L);
        beaconManager.setForegroundBetweenScanPeriod(25000L);
        beaconManager.applySettings();

        beaconManager.addRangeNotifier(this);
        // Only the first identifier is constrained; the null second and third identifiers match
        // any value.
        region = new Region("myMonitoringUniqueId", namespace == null ? null : Identifier.parse(namespace),
                null, null);
        if (namespace != null) { beaconManager.startRangingBeacons(region); }

        // Created on the thread running onCreate; the RSSI poll and its rescheduling post to this
        // handler.
        handler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");
        crashlytics.log("onStartCommand BluetoothService");

        // From Android Q the foreground-service type must be passed; this one declares a
        // connected-device service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID,
                    NotificationUtils.createNotification(this, "Μη Συνδεδεμένο",
                            NotificationUtils.getMessage(this), "12345678"),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
        } else {
            startForeground(NOTIFICATION_ID,
                    NotificationUtils.createNotification(this, "Μη Συνδεδεμένο",
                            NotificationUtils.getMessage(this), "12345678"));
        }

        // Asks the system to recreate the service after it is killed, which re-runs onCreate and
        // restarts ranging.
        return START_STICKY;
    }

    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
            if (beacons.size() > 0) {
                for (Beacon beacon : beacons) {
                    Log.i(TAG, "The first beacon I see is about " + beacon.getDistance() + " meters away.");
                    Log.i(TAG, "The first beacon I see has MacAddress " + beacon.getBluetoothAddress());
                    Log.i(TAG, "The first beacon I see has BluetoothName " + beacon.getBluetoothName());
                    Log.i(TAG, "The first beacon I see has Rssi " + beacon.getRssi());

                    // Connects only when the estimate is at most 0.8 m, no trip is running and
                    // both Bluetooth and location are on; each qualifying beacon in a ranging pass
                    // opens a new link in place of the last one, which is closed.
                    if (beacon.getDistance() <= 0.8
                            && !GeneralUtils.isForegroundServiceRunning(getApplicationContext(), LocationService.class)
                            && GeneralUtils.isBluetoothEnabled()
                            && GeneralUtils.isGpsEnabled(getApplicationContext()))
                    {
                        // Closing the previous client first keeps at most one GATT client open.
                        if (gatt != null) {
                            gatt.close();
                        }
                        // autoConnect false makes a single direct connection attempt, and
                        // TRANSPORT_LE forces a low-energy link.
                        gatt = bluetoothAdapter.getRemoteDevice(macaddress)
                                .connectGatt(getApplicationContext(), false, new BluetoothGattCallback() {

                                    @Override
                                    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

                                        // Any non-success status is handled like a disconnect: the
                                        // poll stops, the client closes and the trip ends.
                                        if (status == BluetoothGatt.GATT_SUCCESS) {
                                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                                Log.i(TAG, "connected");

                                                // The first RSSI read runs 20 s after connecting;
                                                // onReadRemoteRssi reschedules it, so polling
                                                // continues until removeCallbacks.
                                                handler.postDelayed(runnable, READ_RSSI_INTERVAL);

                                                // Starts a trip only if none is running and both
                                                // Bluetooth and location are on;
                                                // sendDeviceConnection is called either way.
                                                startLocationService();
                                                GeneralUtils.sendDeviceConnection(getApplicationContext());

                                            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                                Log.i(TAG, "disconnected");

                                                // Prevents a queued read from running against the
                                                // closed client.
                                                handler.removeCallbacks(runnable);

                                                gatt.close();
                                                stopLocationService();
                                            }
                                        } else {
                                            handler.removeCallbacks(runnable);

                                            gatt.close();
                                            stopLocationService();
                                        }
                                    }

                                    @Override
                                    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                                        super.onReadRemoteRssi(gatt, rssi, status);

                                        Log.e("distance", String.valueOf(calculateDistance(rssi)));

                                        // If the distance is > 2 meters,
                                        // the connection break with the beacon.
                                        if (calculateDistance(rssi) > 2) gatt.disconnect();

                                        // loop
                                        handler.postDelayed(runnable, READ_RSSI_INTERVAL);
                                    }
                                }, BluetoothDevice.TRANSPORT_LE);
                    }

                }
            }

        }

    /**
     * Reads through the static handle, so it always targets the most recent connection; the result
     * arrives in onReadRemoteRssi.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (gatt != null) {
                gatt.readRemoteRssi();
            }
        }
    };

    /**
     * Log-distance estimate that assumes -71 dBm at 1 m and a path-loss exponent of 2: 10^((-71 -
     * rssi) / 20). For example, -71 gives 1 m, -51 gives 0.1 m and -91 gives 10 m.
     */
    public double calculateDistance(int rssi) {
        int rssiAtOneMeter = -71;
        return Math.pow(10d, ((double) rssiAtOneMeter - rssi) / (10 * 2));
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients use start and stop intents only.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        unregisterReceiver(gpsReceiver);
        unregisterReceiver(bluetoothReceiver);
        beaconManager.stopRangingBeacons(region);
        beaconManager.removeRangeNotifier(this);

        // Removed before disconnecting so a pending read does not run on a client being torn down.
        handler.removeCallbacks(runnable);

        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification of this app, including the id-123 ones posted by the
        // receivers.
        notificationManager.cancelAll();
    }

    /**
     * The trip starts only when none is running and both Bluetooth and location are on; below API
     * 26 nothing is started.
     */
    public void startLocationService() {
        if (!GeneralUtils.isForegroundServiceRunning(this, LocationService.class)
                && GeneralUtils.isBluetoothEnabled()
                && GeneralUtils.isGpsEnabled(this)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(new Intent(this, LocationService.class));
            }
        }
    }

    /**
     * Only stops a LocationService that is running in the foreground; its onDestroy saves and
     * uploads the trip.
     */
    public void stopLocationService() {
        if (GeneralUtils.isForegroundServiceRunning(this, LocationService.class)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                stopService(new Intent(this, LocationService.class));
            }
        }
    }

    /**
     * Static so receivers can call it. It does nothing before onCreate or before any connection,
     * and it only requests a disconnect, leaving cleanup to the GATT callback.
     */
    public static void disconnect() {
        if (bluetoothAdapter == null || gatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }
        gatt.disconnect();
    }
}
