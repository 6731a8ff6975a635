/*
 * Takes one DBManager through its whole life: a beacon row, two trip rows that are updated and
 * deleted, both tables cleared, then the database file deleted and recreated by reopening.
 */
package com.meldatia.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meldatia.AppCase;
import com.meldatia.databaseModels.BeaconDb;
import com.meldatia.databaseModels.TripDb;

import org.junit.Test;

import java.util.List;

public class DBManagerTest extends AppCase {

    @Test
    public void storesTheBeaconAndTheTripsUntilDeleted() {
        DBManager db = new DBManager(app).open();
        db.insertBeacon(7, "Car beacon", MAC, NAMESPACE, "0xAABBCCDDEEFF");
        BeaconDb beacon = db.retrieveBeacon();
        assertEquals(List.of(7, "Car beacon", MAC, NAMESPACE, "0xAABBCCDDEEFF"),
                List.of(beacon.deviceId, beacon.name, beacon.macaddress, beacon.namespace, beacon.instance));
        assertEquals(1, db.getCountBeacon());

        // insertTrip returns the row id that updateTrip takes; the update sets meters to 250 and
        // endDate to 2000, while startDate stays 1000.
        long first = db.insertTrip(7, 0, 1000L, 1000L);
        db.insertTrip(7, 40, 5000L, 6000L);
        db.updateTrip(first, 250, 2000L);
        List<TripDb> trips = db.retrieveTrips();
        assertEquals(2, trips.size());
        assertEquals(List.of(250, 1000L, 2000L, 7), List.of(trips.get(0).meters, trips.get(0).startDate, trips.get(0).endDate, trips.get(0).deviceId));
        assertEquals(List.of(40, 5000L, 6000L), List.of(trips.get(1).meters, trips.get(1).startDate, trips.get(1).endDate));

        // The trip is picked by its start and end pair, here the updated first trip, which leaves
        // the one starting at 5000.
        db.deleteTrip(1000L, 2000L);
        assertEquals(5000L, db.retrieveTrips().get(0).startDate);
        assertEquals(1, db.getCountTrips());

        db.deleteBeacon();
        db.deleteTrips();
        assertEquals(0, db.getCountBeacon());
        assertEquals(0, db.getCountTrips());
        db.close();
        db.deleteDatabase();
        assertFalse(app.getDatabasePath("my_database.db").exists());

        // The same closed manager can be reopened, and a count of one shows that the new file
        // holds none of the earlier rows.
        db.open().insertTrip(7, 1, 1L, 2L);
        assertTrue(app.getDatabasePath("my_database.db").exists());
        assertEquals(1, db.getCountTrips());
    }
}
