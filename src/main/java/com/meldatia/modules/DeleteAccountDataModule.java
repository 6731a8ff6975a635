/*
 * Wipes the app's local account state when JavaScript calls deleteAccount. It stops the location
 * and Bluetooth services, clears three SharedPreferences files, asks Firebase Messaging to delete
 * the FCM token, empties the beacon and trip tables, and finally deletes the database. Every step
 * except the token deletion runs synchronously on the calling thread, and the method returns
 * nothing to JavaScript.
 */
package com.meldatia.modules;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.meldatia.services.BluetoothService;
import com.meldatia.services.LocationService;
import com.meldatia.utils.DBManager;

public class DeleteAccountDataModule extends ReactContextBaseJavaModule {
    public DeleteAccountDataModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "DeleteAccountDataModule";
    }

    /**
     * Takes no promise, so the caller cannot learn whether a step failed, and an exception thrown
     * by one step stops all the steps after it.
     */
    @ReactMethod
    //delete local data method
    public void deleteAccount() {
        //stop the location and bluetooth services
        getReactApplicationContext().getApplicationContext().stopService(new Intent(getReactApplicationContext().getApplicationContext(), LocationService.class));

        getReactApplicationContext().getApplicationContext().stopService(new Intent(getReactApplicationContext().getApplicationContext(), BluetoothService.class));

        //clear device shared preferences
        SharedPreferences device = getReactApplicationContext().getSharedPreferences("device", Context.MODE_PRIVATE);
        // commit writes synchronously and its boolean result is ignored, so each file is already
        // empty on disk before the next step starts.
        device.edit().clear().commit();

        //clear FCM token shared preferences
        SharedPreferences FCMToken = getReactApplicationContext().getSharedPreferences("FCMToken", Context.MODE_PRIVATE);
        FCMToken.edit().clear().commit();

        //clear permissions shared preferences
        SharedPreferences permissions = getReactApplicationContext().getSharedPreferences("permissions", Context.MODE_PRIVATE);
        permissions.edit().clear().commit();

        //delete FCM token from firebase
        FirebaseMessaging.getInstance().deleteToken()
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    // The success, failure and cancel listeners take no action; only the
                    // completion listener below reacts to the outcome.
                    @Override
                    public void onSuccess(Void unused) {

                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {

                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {

                    }
                })
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    // Deleting the token is asynchronous, and deleteAccount returns before it
                    // ends. The log tells success from failure or cancel.
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // task.getException() is null on success, so the log carries a stack trace
                        // only when deletion fails or is cancelled.
                        Log.e("delete", task.isSuccessful() ? "Token deleted" : "Token not deleted", task.getException());
                    }
                });

        // The rows are deleted through a connection opened here, and that connection is closed
        // before deleteDatabase is called.
        DBManager db = new DBManager(getReactApplicationContext());
        db.open();
        //delete beacon data from db
        db.deleteBeacon();

        //delete trips data from db
        db.deleteTrips();
        db.close();

        //delete locally the database
        db.deleteDatabase();
    }
}
