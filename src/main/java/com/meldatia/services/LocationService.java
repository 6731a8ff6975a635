/*
 * Foreground service that records one trip while it runs. It holds a partial wake lock, requests
 * high-accuracy fused location updates, and adds the distance between consecutive fixes to meters.
 * The first fix inserts a trip row, later fixes update it each time the total passes the next 1000
 * m mark, and onDestroy writes the final values, posts notifications, removes updates and uploads
 * trips. It stops itself when Bluetooth or location is off; BluetoothService starts and stops it
 * around a GATT connection.
 */
package com.meldatia.services;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.meldatia.databaseModels.BeaconDb;
import com.meldatia.utils.DBManager;
import com.meldatia.utils.GeneralUtils;
import com.meldatia.utils.NotificationUtils;

import java.text.DecimalFormat;

public class LocationService extends Service {
    private static final String TAG = "LocationService";

    private LocationManager mLocationManager;
    private LocationRequest mLocationRequest;
    /**
     * Requested interval; FASTEST_INTERVAL is later passed to setIntervalMillis, so that value is
     * the one used.
     */
    private long UPDATE_INTERVAL = 10 * 1000;  /* 10 sec */
    private long FASTEST_INTERVAL = 10000; /* 10 sec */
    private DecimalFormat df;
    private int deviceId;
    private DBManager dbManager;

    // Helping variable/methods for the calculation of the distance
    private Location previousLocation = null;
    /**
     * Running trip distance in metres, written to the database truncated to int.
     */
    private float meters = 0;

    // Save datetime for tripId
    private long startDate, endDate;

    private NotificationManagerCompat notificationManager;
    private static final int NOTIFICATION_ID = 123;
    /**
     * Makes sure the "recording" notification is posted at most once per service instance.
     */
    private boolean tripStartedNotification = false;
    /**
     * Next distance at which the trip row is updated: 0 for the first fix, then 1000, 2000 and so
     * on.
     */
    private int metersCounter = 0;
    /**
     * Null until the first accepted fix inserts the trip row.
     */
    private Long tripId = null;

    private PowerManager.WakeLock wakeLock; // prevent the cpu sleep

    private FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /*
        We initialize the LocationManager
    */
    private void initializeLocationManager() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "onCreate");
        super.onCreate();

        // Firebase Crashlytics
        crashlytics.log("onCreate LocationService");

        notificationManager = NotificationManagerCompat.from(this);

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquired without a timeout, so the CPU stays awake until onDestroy releases it.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"BluetoothService::WakeLock");
        wakeLock.acquire();

        df = new DecimalFormat();
        df.setMaximumFractionDigits(2);

        initializeLocationManager();

        dbManager = new DBManager(this);
        dbManager.open();
        // Requires a stored beacon; its deviceId tags every trip row.
        BeaconDb beacon = dbManager.retrieveBeacon();
        deviceId = beacon.deviceId;

        meters = 0;
        startLocationUpdates();
        crashlytics.log("startLocationUpdates LocationService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");

        crashlytics.log("onStartCommand LocationService");
        super.onStartCommand(intent, flags, startId);

        // Removes the "trip completed" notification left by an earlier trip, which uses id 123456.
        NotificationUtils.clearNotification(123456, this);

    // From Android Q a location-type foreground service must be declared here.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(NOTIFICATION_ID,
                NotificationUtils.createNotification(this, "Συνδέθηκε", "",
                        "12345678"),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
    } else {
        startForeground(NOTIFICATION_ID, NotificationUtils.createNotification(this, "Συνδέθηκε",
                "", "12345678"));
    }
        // Not recreated after being killed; a new trip starts only when BluetoothService
        // reconnects.
        return Service.START_NOT_STICKY;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (wakeLock != null){
            wakeLock.release();
            wakeLock = null;
        }

        crashlytics.log("OnDestroy LocationService");

        Log.i(TAG, "OnDestroy");
        Log.i(TAG, "Final Distance: " + meters);

        // Stores the trip data in the database
        endDate = System.currentTimeMillis();
        // Writes the final distance and end time, including any part of the trip added since the
        // last 1000 m update.
        dbManager.updateTrip(tripId, (int) meters, endDate);

        // When a trip is successfully completed, the system will show a notification.
        if (meters >= 100) {
            // Uses the same 100 m threshold as the "recording" notification, so short trips end
            // without it.
            notificationManager.notify(123456, NotificationUtils.createNotification(this,
                    "Ολοκλήρωση διαδρομής", "", "123456789"));
        }

        // Restores the shared id-123 "not connected" notification that BluetoothService showed
        // before the trip.
        notificationManager.notify(NOTIFICATION_ID,
                NotificationUtils.createNotification(this, "Μη Συνδεδεμένο",
                        NotificationUtils.getMessage(this), "12345678"));

        // Failures are only logged so the trip upload below still runs.
        try {
            LocationServices.getFusedLocationProviderClient(this)
                    .removeLocationUpdates(mLocationCallback);
            Log.i(TAG, " remove location listeners");
        } catch (Exception ex) {
            Log.i(TAG, "fail to remove location listeners, ignore", ex);
        }

        // Send the trip data
        GeneralUtils.sendTrips(getApplicationContext());
    }

    protected void startLocationUpdates() {
        Log.i(TAG, "Distance: " + meters);

        // Create the location request to start receiving updates
        mLocationRequest = new LocationRequest.
                Builder(Priority.PRIORITY_HIGH_ACCURACY, UPDATE_INTERVAL)
                .setIntervalMillis(FASTEST_INTERVAL)
                .setWaitForAccurateLocation(true)
                .setMinUpdateDistanceMeters(50)
                .build();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(mLocationRequest);
        LocationSettingsRequest locationSettingsRequest = builder.build();

        SettingsClient settingsClient = LocationServices.getSettingsClient(this);
        // The returned task is not observed, so unsatisfied settings do not stop the request
        // below.
        settingsClient.checkLocationSettings(locationSettingsRequest);

        FusedLocationProviderClient fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

        // Called from onCreate, so Looper.myLooper() is the main looper and callbacks run on the
        // main thread.
        @SuppressLint("MissingPermission")
        Task<Void> task = fusedLocationProviderClient.requestLocationUpdates(
                mLocationRequest, mLocationCallback, Looper.myLooper());
    }

    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            // Only the newest fix of a batch is used, so earlier fixes in the same batch add no
            // distance.
            onLocationChanged(locationResult.getLastLocation());
        }
    };

    public void onLocationChanged(Location location) {

        Log.i(TAG, "location changed" + location);

        if (!GeneralUtils.isBluetoothEnabled() || !GeneralUtils.isGpsEnabled(this)) {
            // stopSelf leads to onDestroy, which saves and uploads the trip.
            stopSelf();
        }

        else {
            // On start
            if(tripId == null) {
                startDate = System.currentTimeMillis();
                endDate = System.currentTimeMillis();
                // Inserts the row with zero distance and equal start and end times; later updates
                // fill these in.
                tripId = dbManager.insertTrip(deviceId, 0, startDate, endDate);
            }

            // Calculate total distance (meters)
            if (previousLocation != null && location != null
                    && tripId != null) {
                // Below API 26 fixes are tracked but no distance is added.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    meters += previousLocation.distanceTo(location);
                    Log.i(TAG, "Distance added " + location.distanceTo(previousLocation));
                    Log.i(TAG, "speed" + location.getSpeed());
                }
            }

            previousLocation = location;
            endDate = System.currentTimeMillis();

            // Stores the trip data in the database
            if (tripId != null && meters >= metersCounter) {
                // Example: the first fix writes 0 m and sets the counter to 1000; at 1040 m it
                // writes again and sets it to 2000.
                dbManager.updateTrip(tripId, (int) meters, endDate);
                Log.i(TAG, "Distance changed " + meters);
                metersCounter += 1000;
            }

            // Show a notification
            if (meters >= 100 && !tripStartedNotification) {
                notificationManager.notify(NOTIFICATION_ID,
                        NotificationUtils.createNotification(getApplicationContext(),
                                "Συνδέθηκε",
                                "Καταγραφή Διαδρομής",
                                "12345678"));
                tripStartedNotification = true;
            }
        }
    }
}
