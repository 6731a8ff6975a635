/*
 * Runs GeneralUtils' uploads against the loopback ApiStandIn and checks both the bodies that
 * arrive and what is kept locally afterwards. Trips are posted to Trips and removed after a reply
 * that lists them. The heartbeat, connection, denied permissions and FCM token go to the Mobile
 * paths with device id 7, and the token and permissions are then saved in GeneralUtils.
 */
package com.meldatia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.meldatia.AppCase;
import com.meldatia.services.PushNotificationService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

public class GeneralUtilsTest extends AppCase {

    @Test
    public void sendTripsPostsEveryTripAndDeletesWhatTheApiStored() throws Exception {
        DBManager db = initialized();
        db.insertTrip(7, 120, 1000L, 2000L);
        db.insertTrip(7, 80, 3000L, 4000L);

        // With the server stopped the post fails, and half a second later both trips are still
        // stored.
        api.stop();
        GeneralUtils.sendTrips(app);
        Thread.sleep(500);
        assertEquals(2, db.getCountTrips());

        api = new ApiStandIn();
        GeneralUtils.sendTrips(app);
        ApiStandIn.Call call = api.await("Trips", 1);
        assertHeaders(call);
        assertEquals("[{\"deviceId\":7,\"meters\":120,\"startDate\":1000,\"endDate\":2000},"
                + "{\"deviceId\":7,\"meters\":80,\"startDate\":3000,\"endDate\":4000}]", call.body.getJSONArray("trips").toString());
        await(() -> db.getCountTrips() == 0);
    }

    @Test
    public void sendTripsWaitsForTheTripAndTheDeviceType() throws Exception {
        new DBManager(app).open().insertTrip(7, 120, 1000L, 2000L);
        GeneralUtils.sendTrips(app);
        GeneralUtils.setDeviceType(app);
        running(com.meldatia.services.LocationService.class);
        GeneralUtils.sendTrips(app);
        assertNull(api.await("Trips", 1));
    }

    @Test
    public void mobileCallsArriveAndTheirRepliesAreSaved() throws Exception {
        initialized();
        GeneralUtils.sendHeartbeat(app, true);
        GeneralUtils.sendDeviceConnection(app);
        GeneralUtils.sendPermissionsDenied(app, List.of("android.permission.BLUETOOTH_SCAN"), 7);
        GeneralUtils.sendFCMToken(app, "token-1");

        JSONObject heartbeat = api.await("Mobile/Heartbeat", 1).body;
        assertEquals(List.of(7, true), List.of(heartbeat.get("deviceId"), heartbeat.get("isServiceRunning")));
        assertEquals(7, api.await("Mobile", 1).body.get("deviceId"));
        assertEquals("{\"deviceId\":7,\"permissions\":[{\"name\":\"android.permission.BLUETOOTH_SCAN\"}]}",
                api.await("Mobile/Permission", 1).body.toString());
        assertEquals("{\"deviceId\":7,\"token\":\"token-1\"}", api.await("Mobile/DeviceToken", 1).body.toString());
        for (String path : List.of("Mobile/Heartbeat", "Mobile", "Mobile/Permission", "Mobile/DeviceToken")) {
            assertHeaders(api.calls(path).get(0));
        }
        // The replies are saved only after the calls arrive, so these values are waited for; the
        // permissions are kept as a Gson JSON list.
        await(() -> GeneralUtils.getFCMToken(app).equals("token-1"));
        await(() -> GeneralUtils.getPermissionsDenied(app).equals(new Gson().toJson(List.of("android.permission.BLUETOOTH_SCAN"))));
    }

    @Test
    public void theTokenIsSentOnceAndAgainWhenItChanges() throws Exception {
        initialized();
        GeneralUtils.sendTrips(app);
        GeneralUtils.checkIfNeedToSendFCMToken(app);
        idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(token, api.await("Mobile/DeviceToken", 1).body.get("token"));
        await(() -> GeneralUtils.getFCMToken(app).equals(token));

        // The saved token is unchanged, so a second check posts nothing and no second DeviceToken
        // call comes; onNewToken then posts the new token.
        GeneralUtils.checkIfNeedToSendFCMToken(app);
        idle();
        assertNull(api.await("Mobile/DeviceToken", 2));

        Robolectric.setupService(PushNotificationService.class).onNewToken("token-2");
        assertEquals("token-2", api.await("Mobile/DeviceToken", 2).body.get("token"));
    }
}
