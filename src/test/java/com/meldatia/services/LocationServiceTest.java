/*
 * Runs LocationService under Robolectric with an initialized app and both radios on, and feeds it
 * fixes set distances north of the first. The tests check the metres recorded, the notifications,
 * a 130 m trip that is posted and then removed, a 40 m trip that stays stored without a completion
 * notice, and the service stopping itself when a radio goes off.
 */
package com.meldatia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.location.LocationResult;
import com.meldatia.AppCase;
import com.meldatia.databaseModels.TripDb;
import com.meldatia.utils.DBManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

public class LocationServiceTest extends AppCase {
    private ServiceController<LocationService> controller;
    private DBManager db;

    @Before
    public void tripStarted() {
        db = initialized();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        controller = Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
    }

    /** A fix delivered as play-services-location delivers it, so many metres north of the first. */
    private void fix(double metresNorth) {
        // Latitude moves by metresNorth / 110990 degrees, roughly the metres in one degree of
        // latitude, so fix(60) lands about 60 m north. Longitude stays fixed.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.9838 + metresNorth / 110990.0);
        location.setLongitude(23.7275);
        // Calls the service's callback field directly with a one-fix LocationResult.
        controller.get().mLocationCallback.onLocationResult(LocationResult.create(List.of(location)));
    }

    @Test
    public void aTripOfAHundredMetresIsRecordedAndSent() throws Exception {
        assertEquals("Συνδέθηκε: ", notice(123));
        fix(0);
        // The first fix creates the trip row straight away.
        assertEquals(1, db.getCountTrips());
        // Legs of 60 m and 70 m add up to the 130 m that is posted later.
        fix(60);
        fix(130);
        assertEquals("Συνδέθηκε: Καταγραφή Διαδρομής", notice(123));

        // Destroy ends the trip: notice 123456 appears, notice 123 goes back to searching, and the
        // trip is posted.
        controller.destroy();
        assertEquals("Ολοκλήρωση διαδρομής: ", notice(123456));
        assertEquals("Μη Συνδεδεμένο: Αναζήτηση συσκευής ...", notice(123));
        JSONObject trip = api.await("Trips", 1).body.getJSONArray("trips").getJSONObject(0);
        assertEquals(List.of(7, 130), List.of(trip.getInt("deviceId"), trip.getInt("meters")));
        assertTrue(trip.getLong("endDate") >= trip.getLong("startDate"));
        await(() -> db.getCountTrips() == 0);
    }

    @Test
    public void aShortTripIsSavedWithoutACompletionNotice() {
        api.stop();
        fix(0);
        fix(40);
        assertEquals("Συνδέθηκε: ", notice(123));
        controller.destroy();
        // The 40 m trip gets no completion notice, unlike the 130 m one.
        assertNull(notice(123456));
        TripDb trip = db.retrieveTrips().get(0);
        assertEquals(40, trip.meters);
    }

    @Test
    public void radiosOffEndTheTrip() {
        fix(0);
        // With Bluetooth off before the next fix, the service stops itself, and meters stays 0, so
        // the 40 m step is not added.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        fix(40);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertEquals(0, db.retrieveTrips().get(0).meters);
    }
}
