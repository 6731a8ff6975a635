package com.meldatia;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.soloader.SoLoader;
import com.meldatia.utils.ApiStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.util.Arrays;

/**
 * Plays Android and the React Native bridge for the app under Robolectric: SoLoader in test mode
 * (no JS engine loads on the JVM) before the manifest's MainApplication starts, a device id, the
 * API stand-in as BASE_URL, MainActivity set up, and a ReactApplicationContext whose current
 * activity it is.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AppHost {
    protected static final String NAMESPACE = "0x00112233445566778899";
    protected static final String MAC = "00:11:22:33:AA:BB";
    protected MainApplication app;
    protected ApiStandIn api;
    protected ActivityController<MainActivity> controller;
    protected ReactApplicationContext reactContext;

    @Before
    public void startApp() throws IOException {
        SoLoader.setInTestMode();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f2a9c01d3e4b867");
        api = new ApiStandIn();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        reactContext = new ReactApplicationContext(app);
        reactContext.onHostResume(controller.get());
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** The module of that type, as the bridge gets it from the packages of MainApplication's host. */
    protected <T extends NativeModule> T module(Class<T> type) {
        for (ReactPackage reactPackage : app.getReactNativeHost().getReactInstanceManager().getPackages()) {
            if (reactPackage instanceof MeldatiaPackage) {
                for (NativeModule module : ((MeldatiaPackage) reactPackage).createNativeModules(reactContext)) {
                    if (type.isInstance(module)) {
                        return type.cast(module);
                    }
                }
            }
        }
        throw new IllegalStateException(type.getName() + " is in no package of the host");
    }

    /**
     * Answers the last permission request as the user would, granting all or denying the ones
     * named, and hands the answer on as ReactActivity does in onResume. Gives what was asked.
     */
    protected String[] answer(String... denied) {
        ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            if (Arrays.asList(denied).contains(request.requestedPermissions[i])) {
                results[i] = PackageManager.PERMISSION_DENIED;
            } else {
                shadowOf(app).grantPermissions(request.requestedPermissions[i]);
            }
        }
        controller.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        controller.pause().resume();
        idle();
        return request.requestedPermissions;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
