/*
 * Stand-in for Firebase Crashlytics, which needs Google's servers and a build id from its Gradle
 * plugin. It records what the app logs through android.util.Log and sends nothing.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, key + " = " + value);
    }

    public void setCustomKey(String key, int value) {
        Log.i(TAG, key + " = " + value);
    }
}
