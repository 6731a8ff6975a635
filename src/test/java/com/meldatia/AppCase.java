/*
 * Before each test, every static non-final field of DBManager and BluetoothService, plus
 * GeneralUtils.dbManager, is set to null, so no state carries over from an earlier test. Helpers
 * seed an initialized app, fake the list of running services, read notifications, poll for work
 * done on other threads and check the headers of requests the app sends.
 */
package com.meldatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.meldatia.services.BluetoothService;
import com.meldatia.utils.ApiStandIn;
import com.meldatia.utils.DBManager;
import com.meldatia.utils.GeneralUtils;

import org.junit.Before;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The host of every test, with the app's static fields emptied as in a new process. */
public abstract class AppCase extends AppHost {
    @Before
    public void newProcess() throws Exception {
        List<Field> fields = new ArrayList<>(List.of(DBManager.class.getDeclaredFields()));
        fields.addAll(List.of(BluetoothService.class.getDeclaredFields()));
        fields.add(GeneralUtils.class.getDeclaredField("dbManager"));
        for (Field field : fields) {
            // Final fields are left alone, because reflection cannot set a static final field.
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                field.set(null, null);
            }
        }
    }

    /** What Initialize's grant path leaves: device type "bluetooth" and the beacon. */
    protected DBManager initialized() {
        // This has to come first: the boot receiver starts the watch, and trips are sent, only for
        // this device type.
        GeneralUtils.setDeviceType(app);
        DBManager db = new DBManager(app).open();
        // These are the same values the tests pass to Initialize, so services read device 7 and
        // the host's namespace.
        db.insertBeacon(7, "Car beacon", MAC, NAMESPACE, "0xAABBCCDDEEFF");
        return db;
    }

    /**
     * Makes the ActivityManager report exactly the given services as running, replacing any
     * earlier list. Calling it with no arguments empties the list.
     */
    protected void running(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, service);
            infos.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
    }

    /** Title and text of the notification shown under that id, or null. */
    protected String notice(int id) {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        // Title and text are joined with ": ", so an empty text leaves just the title and a
        // trailing ": ".
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TITLE)
                + ": " + notification.extras.getString(Notification.EXTRA_TEXT);
    }

    /** Waits up to five seconds for what another thread does. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms at most 100 times (100 × 50 ms = 5 s) and stops as soon as the
        // condition holds. The assert after the loop fails the test on a timeout.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    protected static void assertHeaders(ApiStandIn.Call call) {
        // The uniqueID header carries the ANDROID_ID that AppHost writes into secure settings.
        assertEquals("5f2a9c01d3e4b867", call.headers.getFirst("uniqueID"));
        assertEquals("android", call.headers.getFirst("os"));
        assertEquals(Build.MODEL, call.headers.getFirst("model"));
        // Only the end of osVersion is compared, the part naming versionCode 37 and versionName
        // 6.7.0.
        assertTrue(call.headers.getFirst("osVersion").endsWith("versionCode: 37  versionName: 6.7.0"));
    }
}
