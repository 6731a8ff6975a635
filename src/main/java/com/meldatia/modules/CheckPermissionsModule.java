/*
 * Answers JavaScript queries about whether groups of runtime permissions are currently granted,
 * resolving each promise with a boolean. Every check method first stores the current activity in
 * the shared activity field, builds the permission list for the running Android version, and hands
 * it to PermissionsGranted, which asks the activity about each entry. Nothing is requested from
 * the user here; a missing activity, or an exception during the check, rejects the promise
 * instead.
 */
package com.meldatia.modules;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.PermissionAwareActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CheckPermissionsModule extends ReactContextBaseJavaModule {

    /**
     * Overwritten by each check method before PermissionsGranted reads it, so PermissionsGranted
     * must not run before one of them has set it.
     */
    private PermissionAwareActivity activity;

    public CheckPermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "CheckPermissionsModule";
    }

    /**
     * Stops at the first denied permission and returns false, and an empty list returns true; for
     * example, fine granted but coarse denied gives false after two lookups.
     */
    private Boolean PermissionsGranted(List<String> permissionsList) {
        for (String permissionName : permissionsList) {
            if (this.activity.checkSelfPermission(permissionName) == PackageManager.PERMISSION_DENIED) {
                return false;
            }
        }
        return true;
    }

    @ReactMethod
    public void checkLocationPermission(Promise promise) {

        // getCurrentActivity returns null when no activity is attached, and casting null succeeds,
        // so the null check below is what catches that case.
        this.activity = (PermissionAwareActivity) getCurrentActivity();//GET CURRENT ACTIVITY (REQUIRED)
        if (activity == null) {
            promise.reject("Location Error", "No current activity");
            return;
        }

        List<String> permissionsList = new ArrayList<>(Arrays.asList(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android 10 and above also need background location.
            permissionsList.add(ACCESS_BACKGROUND_LOCATION);
        }

        try {
            promise.resolve(PermissionsGranted(permissionsList));
        } catch (Exception e) {
            promise.reject("Location Error", e);
        }
    }

       @ReactMethod
       public void checkBluetoothPermission(Promise promise) {
           this.activity = (PermissionAwareActivity) getCurrentActivity();//GET CURRENT ACTIVITY
           if (activity == null) {
               promise.reject("Bluetooth Error", "No current activity");
               return;
           }

           List<String> permissionsList = new ArrayList<>(Arrays.asList(
                   Manifest.permission.BLUETOOTH,
                   Manifest.permission.BLUETOOTH_ADMIN
           ));

           // Greater than R means API 31 and up, where BLUETOOTH_SCAN and BLUETOOTH_CONNECT are
           // runtime permissions; on API 30 and below only the two older entries are checked.
           if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
               permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
               permissionsList.add(Manifest.permission.BLUETOOTH_CONNECT);
           }

           try {
               promise.resolve(PermissionsGranted(permissionsList));
           } catch (Exception e) {
               promise.reject("Bluetooth Error", e);
           }
       }

       @ReactMethod
        public void checkNotificationPermission(Promise promise) {
            this.activity = (PermissionAwareActivity) getCurrentActivity();//GET CURRENT ACTIVITY
            if (activity == null) {
                promise.reject("Notification Error", "No current activity");
                return;
            }

            ArrayList<String> permissionsList = new ArrayList<>(Arrays.asList(

                    POST_NOTIFICATIONS
            ));

            // The list is built on every version but only checked on API 33 and up; older versions
            // resolve true without any lookup.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { // Android 13 check for notification permission.
                try {
                    promise.resolve(PermissionsGranted(permissionsList));
                } catch (Exception e) {
                    promise.reject("Notification Error", e);
                }
            } else {// for API<33 no need push notifications permissions
                promise.resolve(true);
            }
        }

}
