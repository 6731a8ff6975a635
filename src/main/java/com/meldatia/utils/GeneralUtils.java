/*
 * Static helpers that check device state, keep small values in SharedPreferences and post JSON to
 * the backend. Each send method builds a JSON body, uses the ANDROID_ID as the unique id header,
 * and posts it through HttpClient on a new thread, so the caller returns before the request
 * finishes. Several send methods replace the static dbManager with a freshly opened DBManager to
 * read the beacon's deviceId. The sendTrips upload thread and checkIfNeedToSendFCMToken later use
 * whatever instance that field holds at that moment. The FCM token and the denied permissions are
 * stored only after the server answers 200.
 */
package com.meldatia.utils;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.meldatia.databaseModels.TripDb;
import com.meldatia.services.LocationService;

import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeneralUtils {
    /**
     * Shared by every method and thread here; sendTrips, sendHeartbeat, sendDeviceConnection and
     * sendFCMToken reassign it, while checkIfNeedToSendFCMToken and the sendTrips upload thread
     * read it without opening one.
     */
    static DBManager dbManager;
    /**
     * Each endpoint URL is this base plus a path, e.g. "Trips" or "Mobile/Heartbeat".
     */
    static String BASE_URL = "https://api.example/api/";

    /* Checks if the Foreground Service is running */
    public static boolean isForegroundServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares each running service entry with the fully qualified class name;
        // Integer.MAX_VALUE asks for the whole list.
        for (ActivityManager.RunningServiceInfo serviceInfo : activityManager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /* Checks if the device's GPS is turned ON */
    public static boolean isGpsEnabled(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /* Checks if the device's Bluetooth is turned ON */
    public static boolean isBluetoothEnabled() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Returns false when the device has no Bluetooth adapter, because getDefaultAdapter then
        // returns null.
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public static String getDeviceType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);

        // Returns the literal "defaultValue" when nothing has been stored; sendTrips runs only
        // when this value equals "bluetooth".
        return sharedPreferences.getString("deviceType", "defaultValue");
    }

    public static void setDeviceType(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Always stores "bluetooth"; commit() writes the value synchronously before returning.
        editor.putString("deviceType", "bluetooth");
        editor.commit();
    }

    public static String getFCMToken(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("FCMToken", Context.MODE_PRIVATE);

        // With nothing stored this returns "defaultValue"; checkIfNeedToSendFCMToken compares it
        // with the current token, so the first real token is seen as changed and sent.
        return sharedPreferences.getString("FCMToken", "defaultValue");
    }

    public static void setFCMToken(Context context, String token) {
        // Save the new key
        SharedPreferences sharedPreferences = context.getSharedPreferences("FCMToken", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("FCMToken", token);
        editor.commit();
    }

    public static String getPermissionsDenied(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);

        // Holds the Gson JSON array text saved by sendPermissionsDenied, or "defaultValue" if
        // nothing was saved.
        return sharedPreferences.getString("denied", "defaultValue");
    }

    public static void setPermissionsDenied(Context context, String permissions) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("permissions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("denied", permissions);
        editor.commit();
    }

    public static void checkIfNeedToSendFCMToken(Context context){
        // Asynchronous: only the success listener does any work, and it runs later; the failure,
        // cancel and complete listeners are empty.
        FirebaseMessaging.getInstance().getToken()
        .addOnSuccessListener(token -> {
            if (!TextUtils.isEmpty(token)) {
                // Check if the beacon table has a beacon
                if (dbManager.getCountBeacon() > 0) {
                    if (!getFCMToken(context).equals(token)) {
                        sendFCMToken(context, token);
                    }
                }
            }
        })
        .addOnFailureListener(e -> {

        })
        .addOnCanceledListener(() -> {
        })
        .addOnCompleteListener(task -> {

        });

    }

    public static void sendTrips(Context context) {
        // Only send when the location service is not running and the device type is bluetooth
        if (!isForegroundServiceRunning(context, LocationService.class) && getDeviceType(context).equals("bluetooth")) {
            // Replaces the shared dbManager; the upload thread below deletes acknowledged trips
            // through this field when it runs, so it uses whatever instance the field holds at
            // that time.
            dbManager = new DBManager(context);
            dbManager.open();

            // Check if trips table has trips
            if (dbManager.getCountTrips() > 0) {
                // Retrieved Trips from the DB
                List<TripDb> trips = dbManager.retrieveTrips();

                // Add formatting
                JSONArray jsonArray = new JSONArray();

                // populate the array
                for (TripDb trip : trips) {
                    JSONObject jsonObject = new JSONObject();

                    try {
                        jsonObject.put("deviceId", trip.deviceId);
                        jsonObject.put("meters", trip.meters);
                        jsonObject.put("startDate", trip.startDate);
                        jsonObject.put("endDate", trip.endDate);
                    } catch (JSONException e) {
                        // A JSONException is rethrown as an unchecked exception, which ends
                        // sendTrips before any request is made.
                        throw new RuntimeException(e);
                    }

                    jsonArray.put(jsonObject);
                }

                // format the jsonArray with a key
                JSONObject wrapperObject = new JSONObject();
                try {
                    wrapperObject.put("trips", jsonArray);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

                // For one stored trip the body looks like
                // {"trips":[{"deviceId":3,"meters":152,"startDate":1000,"endDate":5000}]}.
                String jsonBody = wrapperObject.toString();

                // The device's ANDROID_ID is sent as the uniqueID header by HttpClient.
                String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                String customUrl = BASE_URL + "Trips";

                // The request runs on a new thread, so sendTrips returns before any trip is
                // deleted.
                new Thread(() -> {
                    try {
                        //Make the custom http call
                        HttpClient httpClient = new HttpClient();
                        // sendPostRequest returns null when the request fails; response.code()
                        // then throws, the catch below logs it, and every trip stays stored for
                        // the next run.
                        Response response = httpClient.sendPostRequest(customUrl, jsonBody, uniqueId);

                        // A 400 is handled like a 200: both are parsed for a "trips" array, and
                        // only the trips listed there are deleted locally; any other status keeps
                        // all trips.
                        if (response.code() == 200 || response.code() == 400) {
                            String responseData = response.body().string(); // Get the response data as a string

                            // Parse the response data as JSON
                            JSONObject jsonData = new JSONObject(responseData);

                            // Get the "trips" array
                            JSONArray tripsArray = jsonData.getJSONArray("trips");

                            // Iterate over each object in the array
                            for (int i = 0; i < tripsArray.length(); i++) {
                                JSONObject tripObject = tripsArray.getJSONObject(i);

                                // Retrieve the values for "startDate" and "endDate"
                                long startDate = tripObject.getLong("startDate");
                                // Each returned pair is passed to deleteTrip, e.g. startDate 1000
                                // and endDate 5000 deletes every local trip with exactly those
                                // times.
                                long endDate = tripObject.getLong("endDate");

                                // Delete the Trips from the database
                                dbManager.deleteTrip(startDate, endDate);
                            }
                        }

                        response.close(); // Close the response object
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }).start();
            }
        }
    }

    public static void sendHeartbeat(Context context, Boolean isServiceRunning){

        // retrieveBeacon needs the beacon row with id 1; without it this throws before any request
        // is built.
        dbManager = new DBManager(context);
        dbManager.open();

        int deviceId = dbManager.retrieveBeacon().deviceId;
        // Epoch milliseconds taken when the method is called, not when the background request is
        // sent.
        long dateCreated = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("dateCreated", dateCreated);
            jsonObject.put("isServiceRunning", isServiceRunning);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String jsonBody = jsonObject.toString();

        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String customUrl = BASE_URL + "Mobile/Heartbeat";

        // The status code is ignored; the response is only closed.
        new Thread(() -> {
            try {
                //Make the custom http call
                HttpClient httpClient = new HttpClient();
                Response response = httpClient.sendPostRequest(customUrl, jsonBody, uniqueId);

                response.close(); // Close the response object
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static void sendDeviceConnection(Context context) {

        dbManager = new DBManager(context);
        dbManager.open();

        // Needs the beacon row with id 1, as sendHeartbeat does.
        int deviceId = dbManager.retrieveBeacon().deviceId;
        long dateCreated = System.currentTimeMillis();
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("dateCreated", dateCreated);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String jsonBody = jsonObject.toString();

        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String customUrl = BASE_URL + "Mobile";

        new Thread(() -> {
            try {
                //Make the custom http call
                HttpClient httpClient = new HttpClient();
                Response response = httpClient.sendPostRequest(customUrl, jsonBody, uniqueId);

                response.close(); // Close the response object
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

    /**
     * Takes deviceId from the caller and never touches dbManager.
     */
    public static void sendPermissionsDenied(Context context, List<String> permissions, int deviceId) {

        // Add formatting
        JSONArray jsonArray = new JSONArray();

        // populate the array
        for (int i = 0; i < permissions.size(); i++) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("name", permissions.get(i));

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }

            jsonArray.put(jsonObject);
        }

        // format the jsonArray with a key
        JSONObject wrapperObject = new JSONObject();
        try {
            wrapperObject.put("deviceId", deviceId);
            wrapperObject.put("permissions", jsonArray);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        // For permissions ["A","B"] and deviceId 7 this is
        // {"deviceId":7,"permissions":[{"name":"A"},{"name":"B"}]}; an empty list gives an empty
        // array.
        String jsonBody = wrapperObject.toString();

        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String customUrl = BASE_URL + "Mobile/Permission";

        new Thread(() -> {
            try {
                //Make the custom http call
                HttpClient httpClient = new HttpClient();
                Response response = httpClient.sendPostRequest(customUrl, jsonBody, uniqueId);

                // On 200 the list is stored as Gson JSON text, e.g. ["A","B"]; any other status
                // stores nothing.
                if (response.code() == 200) {
                    // request is successful
                    Gson gson = new Gson();
                    // encode list of permissions
                    String listString = gson.toJson(permissions);
                    // save the permissions the user denied
                    setPermissionsDenied(context, listString);
                }

                response.close(); // Close the response object
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    public static void sendFCMToken(Context context, String token) {

        dbManager = new DBManager(context);
        dbManager.open();

        // Needs the beacon row with id 1, as the other send methods do.
        int deviceId = dbManager.retrieveBeacon().deviceId;
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("deviceId", deviceId);
            jsonObject.put("token", token);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        String jsonBody = jsonObject.toString();

        String uniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String customUrl = BASE_URL + "Mobile/DeviceToken";

        new Thread(() -> {
            try {
                //Make the custom http call
                HttpClient httpClient = new HttpClient();
                Response response = httpClient.sendPostRequest(customUrl, jsonBody, uniqueId);

                // The token is stored only after a 200, so after a failure the stored token still
                // differs and the next checkIfNeedToSendFCMToken sends it again.
                if (response.code() == 200) {
                    // request is successful
                    // set the FCMToken
                    setFCMToken(context, token);
                }

                response.close(); // Close the response object
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();

    }

}
