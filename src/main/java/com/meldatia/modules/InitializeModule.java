/*
 * Sets up the device once JavaScript calls Initialize with a beacon's id, name, MAC address,
 * namespace and instance. Initialize stores those values, creates two notification channels, and
 * requests the permission set for the running Android version with this module as the listener.
 * Answers reach onRequestPermissionsResult, which may send one follow-up request for background
 * location; the grant flags and the try counter carry state between callbacks. When both flags are
 * true, it records the device type, schedules the periodic trips and alarms tasks, stores the
 * beacon if none exists, sends stored trips and the FCM token, and starts the Bluetooth foreground
 * service.
 */
package com.meldatia.modules;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;
import com.facebook.react.modules.core.PermissionListener;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.meldatia.services.BluetoothService;
import com.meldatia.utils.DBManager;
import com.meldatia.utils.GeneralUtils;
import com.meldatia.utils.NotificationUtils;
import com.meldatia.utils.PeriodicTaskScheduler;

import java.util.ArrayList;
import java.util.List;

public class InitializeModule extends ReactContextBaseJavaModule implements PermissionListener {


    private static final String TAG = "InitializeModule";
    /**
     * The request codes tell the two callbacks apart: 34 for the main permission set and 35 for
     * the follow-up background location request.
     */
    private static final int REQUEST_PERMISSIONS_REQUEST_CODE = 34;

    private static final int REQUEST_BACKGROUNDLOCATION_REQUEST_CODE = 35;
    /**
     * Both flags start false and are set only in the callback or, below Android 10, by Initialize;
     * they are not reset between Initialize calls.
     */
    private boolean backgroundLocationPermissionGranted = false;
    private boolean permissionsGranted = false;
    private PermissionAwareActivity activity;
    /**
     * Counts background location requests; it reaches at most 1 and stays there for the module's
     * lifetime, so at most one follow-up request is made per module instance.
     */
    private int backgroundLocationRequestTries = 0;

    /**
     * Beacon values captured by Initialize and read later in the callback, both for the denial
     * report and for inserting the beacon row.
     */
    private int deviceId;
    private String name, macaddress, namespace, instance;

    private final String CHANNEL_ID = "12345678";
    private final String CHANNEL_NAME = "Συσκευή";
    private final String CHANNEL_ID_ALARMS = "123456789";
    private final String CHANNEL_NAME_ALARMS = "Ειδοποιήσεις";
    private  FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    //permissions needed sorted by Android version needs
    private final String[] requiredPermissions_Below_10_Android = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    /**
     * None of the four arrays includes ACCESS_BACKGROUND_LOCATION; on Android 10 and up it is
     * requested on its own, after the main set has been granted.
     */
    private final String[] requiredPermissions_10_To_11_Android = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    /**
     * Adds BLUETOOTH_SCAN and BLUETOOTH_CONNECT, the runtime Bluetooth permissions that exist from
     * API 31.
     */
    private final String[] requiredPermissions_12_Android = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED
    };

    /**
     * Same as the Android 12 set plus POST_NOTIFICATIONS, which is a runtime permission from API
     * 33.
     */
    private final String[] requiredPermissions_Above_Android_13 = {
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.FOREGROUND_SERVICE,
            Manifest.permission.WAKE_LOCK,
            Manifest.permission.RECEIVE_BOOT_COMPLETED,
            Manifest.permission.POST_NOTIFICATIONS
    };


    public InitializeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "InitializeModule";
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A new list is made for each callback, so it only names permissions denied in this one
        // response.
        List<String> permissionsToRequestList = new ArrayList<String>();
        // The flag starts true and any denied entry turns it false; for example, results {granted,
        // denied} for {FINE, COARSE} leave it false with COARSE in the list.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE) { //handle the foreground permissions request
            permissionsGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) { //if a permission is not granted, other than background location
                    permissionsToRequestList.add(permissions[i]);
                    permissionsGranted = false;
                }
            }

        }
        // Reached only from the request sent below, whose array holds just
        // ACCESS_BACKGROUND_LOCATION, so a single grant result decides the flag.
        if (requestCode == REQUEST_BACKGROUNDLOCATION_REQUEST_CODE) { //handle the background permission request
            backgroundLocationPermissionGranted = true;
            permissionsToRequestList.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    permissionsToRequestList.add(permissions[i]);
                    backgroundLocationPermissionGranted = false;
                }
            }
        }

        //report the denied permissions
        if (!permissionsGranted || backgroundLocationRequestTries == 1) {
            GeneralUtils.sendPermissionsDenied(getReactApplicationContext(), permissionsToRequestList, deviceId);
        }

        //if foreground permissions were granted but background location was not, request it once
        if (permissionsGranted && !backgroundLocationPermissionGranted) {
            // A later background denial does not ask again, because tries is already 1.
            if (backgroundLocationRequestTries < 1) {
                backgroundLocationRequestTries += 1;
                permissionsToRequestList.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
                this.activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, REQUEST_BACKGROUNDLOCATION_REQUEST_CODE, this);
            }
        }

        //report the denied permissions to crashlytics
        crashlytics.setCustomKey("PermissionsDenied", GeneralUtils.getPermissionsDenied(getReactApplicationContext()));


        // Requires both flags; below Android 10 the background flag was preset by Initialize, so
        // the main set alone is enough there.
        if (permissionsGranted && backgroundLocationPermissionGranted) {
            //store device type
            GeneralUtils.setDeviceType(getReactApplicationContext());
            crashlytics.setCustomKey("deviceType", GeneralUtils.getDeviceType(getReactApplicationContext()));


            //schedule the periodic trips and alarms tasks
            PeriodicTaskScheduler.schedulePeriodicTripsTask(getReactApplicationContext());
            PeriodicTaskScheduler.schedulePeriodicAlarmsTask(getReactApplicationContext());



            DBManager db = new DBManager(getReactApplicationContext());
            db.open();

            crashlytics.setCustomKey("countBeacon", db.getCountBeacon());

            // Inserts only when the table is empty, so a repeated successful initialization keeps
            // the first stored beacon rather than adding a row with the new values.
            if (db.getCountBeacon() == 0) { // check if beacon exists in database
                db.insertBeacon(deviceId, name, macaddress, namespace, instance);
            }

            //send the stored trips
            GeneralUtils.sendTrips(getReactApplicationContext());

            //send the FCM token if needed
            GeneralUtils.checkIfNeedToSendFCMToken(getReactApplicationContext());

            //start BLE foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !GeneralUtils.isForegroundServiceRunning(getReactApplicationContext(), BluetoothService.class)) {
                getReactApplicationContext().startForegroundService(new Intent(getReactApplicationContext(), BluetoothService.class));
            }
            // Returns true only when the whole setup ran; every other outcome returns false,
            // including the moment right after the background request has been sent.
            return true;
        }

        return false;
    }

    @ReactMethod
    public void Initialize(Integer id, String name, String macaddress, String namespace, String instance) {

        crashlytics.log("InitializeModule");

        // The fields are stored before the activity check, so they are kept even when there is no
        // activity and nothing else happens.
        this.deviceId = id;
        this.name = name;
        this.macaddress = macaddress;
        this.namespace = namespace;
        this.instance = instance;


        this.activity = (PermissionAwareActivity) getCurrentActivity();//GET CURRENT ACTIVITY
        if (activity == null) {
            return;
        }

        crashlytics.setCustomKey("deviceId", deviceId);


        //create two notification channels
        //the first for the device, the second for notifications
        NotificationUtils.createNotificationChannel(getReactApplicationContext(), CHANNEL_ID, CHANNEL_NAME, "");
        NotificationUtils.createNotificationChannel(getReactApplicationContext(), CHANNEL_ID_ALARMS, CHANNEL_NAME_ALARMS, "");


        //for Android < 10 ask permissions
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // Below Android 10 there is no separate background location permission, so the flag is
            // preset to true and tries is set to 1. This skips the follow-up request and makes
            // every response report denials.
            backgroundLocationPermissionGranted = true;
            backgroundLocationRequestTries = 1;
            this.activity.requestPermissions(requiredPermissions_Below_10_Android, REQUEST_PERMISSIONS_REQUEST_CODE, this);
        } else {
            //for Android >= 10 ask permissions
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q || Build.VERSION.SDK_INT == Build.VERSION_CODES.R) { //if Android 10 or 11 ask permissions
                this.activity.requestPermissions(requiredPermissions_10_To_11_Android, REQUEST_PERMISSIONS_REQUEST_CODE, this);
            } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.S || Build.VERSION.SDK_INT == Build.VERSION_CODES.S_V2) { // if Android 12 ask permissions
                this.activity.requestPermissions(requiredPermissions_12_Android, REQUEST_PERMISSIONS_REQUEST_CODE, this);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {//if API > 32 ask permissions, including post notifications
                this.activity.requestPermissions(requiredPermissions_Above_Android_13, REQUEST_PERMISSIONS_REQUEST_CODE, this);
            }
        }

    }
}
