/*
 * Stores one beacon record and a list of trips in a local SQLite database. A caller builds a
 * DBManager with a Context and calls open(), which gets the writable database from a helper shared
 * by all instances; every insert, query, update and delete method then works on that database
 * field, so open() must come first. Only the beacon row with id 1 is read back. Trips are inserted
 * when created, updated by row id with their latest distance and end time, and deleted by their
 * start and end time pair.
 */
package com.meldatia.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.meldatia.databaseModels.BeaconDb;
import com.meldatia.databaseModels.TripDb;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
    /**
     * Set only by open(); every query and write method below reads it.
     */
    private SQLiteDatabase database;
    private Context context;
    /**
     * Static, so one helper and its connection serve every DBManager in the process; the first
     * open() creates it and later calls reuse it.
     */
    private static MyDatabaseHelper dbHelper;

    public DBManager(Context context) {
        this.context = context;
    }

    /* Opens the DB, creating the helper if needed */
    public DBManager open() throws SQLException {
        if (dbHelper == null) {
            dbHelper = new MyDatabaseHelper(context);
        }

        database = dbHelper.getWritableDatabase();
        return this;
    }

    /* Closes the DB */
    public void close() {
        // Closes the shared helper, which closes the database for every instance that opened
        // through it, not only this one.
        dbHelper.close();
    }

    /* Deletes the DB */
    public void deleteDatabase() {
        String DATABASE_PATH = context.getDatabasePath("my_database.db").getPath();
        context.deleteDatabase(DATABASE_PATH);
    }

    /* Delete Beacon from the DB */
    public void deleteBeacon() {
        database.delete("beacon", null, null);
    }

    /* Delete Trips from the DB */
    public void deleteTrips() {
        database.delete("trips", null, null);
    }

    /* Insert the Bluetooth beacon to the DB */
    public void insertBeacon(Integer deviceId, String name, String macaddress, String namespace, String instance) {
        ContentValues values = new ContentValues();
        values.put("deviceId", deviceId);
        values.put("name", name);
        values.put("macaddress", macaddress);
        values.put("namespace", namespace);
        values.put("instance", instance);

        database.insert("beacon", null, values);
    }

    /* Retrieve the beacon with id 1 from the beacon table */
    @SuppressLint("Range")
    public BeaconDb retrieveBeacon() {
        String[] cols = { "id", "deviceId", "macaddress", "namespace", "name", "instance" };
        String[] selectionArgs = {"1"};
        // Filters on id 1, so only that row is read; the row must exist, because with an empty
        // result the column reads below throw.
        Cursor cursor = database.query("beacon", cols, "id = ?", selectionArgs, null, null, "id ASC");
        if (cursor != null) {
            cursor.moveToFirst();
        }
        // deviceId is read as text and parsed back to an int, so the stored value must be a
        // decimal integer.
        BeaconDb beaconDb = new BeaconDb(Integer.parseInt(cursor.getString(cursor.getColumnIndexOrThrow("deviceId"))), cursor.getString(cursor.getColumnIndexOrThrow("name")), cursor.getString(cursor.getColumnIndexOrThrow("macaddress")), cursor.getString(cursor.getColumnIndexOrThrow("namespace")), cursor.getString(cursor.getColumnIndexOrThrow("instance")));

        cursor.close();
        return beaconDb;
    }

    /* Get number of Beacons */
    public int getCountBeacon() {
        String[] cols = { "id", "deviceId", "macaddress", "namespace", "name", "instance" };
        String[] selectionArgs = {"1"};
        // Uses the same id 1 filter as retrieveBeacon, so it counts only rows with id 1; callers
        // use it to check that retrieveBeacon will find its row, not to learn the table size.
        Cursor cursor = database.query("beacon", cols, "id = ?", selectionArgs, null, null, "id ASC");
        if (cursor != null) {
            cursor.moveToFirst();
        }

        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    /* Get number of Trips */
    public int getCountTrips() {
        String[] cols = { "deviceId", "meters", "startDate", "endDate" };
        Cursor cursor = database.query("trips", cols, null, null, null, null, "id ASC");
        int count = cursor.getCount();

        cursor.close();
        return count;
    }

    /* Retrieve all the trips */
    @SuppressLint("Range")
    public List<TripDb> retrieveTrips() {
        String[] cols = { "deviceId", "meters", "startDate", "endDate" };
        Cursor cursor = database.query("trips", cols, null, null, null, null, "id ASC");
        List<TripDb> trips = new ArrayList<>();

        while (cursor.moveToNext()) {
            int deviceId = cursor.getInt(cursor.getColumnIndex("deviceId"));
            // meters is read as text, parsed to a float and later truncated to an int, e.g.
            // "152.9" becomes 152.9f and then 152.
            float meters = Float.parseFloat(cursor.getString(cursor.getColumnIndex("meters")));
            long startDate = cursor.getLong(cursor.getColumnIndex("startDate"));
            long endDate = cursor.getLong(cursor.getColumnIndex("endDate"));
            // TripDb takes meters, startDate, endDate, deviceId in that order, which differs from
            // insertTrip's parameter order.
            trips.add(new TripDb((int) meters, startDate, endDate, deviceId));
        }
        cursor.close();
        return trips;
    }

    /* Inserts a trip to the trips table*/
    public Long insertTrip(int deviceId, int meters, long startDate, long endDate) {
        ContentValues values = new ContentValues();
        values.put("deviceId", deviceId);
        values.put("meters", meters);
        values.put("startDate", startDate);
        values.put("endDate", endDate);

        // Returns the new row id from SQLiteDatabase.insert, or -1 if the insert failed;
        // updateTrip expects this id.
        return database.insert("trips", null, values);
    }

    /* Updates the trip with the given id*/
    public void updateTrip (Long id, int meters, long endDate) {
        ContentValues values = new ContentValues();
        String where = "id = ?";
       String[] args = {String.valueOf(id)};

        values.put("meters", meters);
        values.put("endDate", endDate);

        // Changes only meters and endDate; deviceId and startDate keep their stored values.
        database.update("trips", values, where, args);
    }

    /* Deletes the trip from the DB after it has been sent */
    public void deleteTrip(long startDate, long endDate) {
        String where = "startDate = ? AND endDate = ?";
        String[] args = {String.valueOf(startDate), String.valueOf(endDate)};
        // Matches on the start and end time pair, so every row with both values is removed;
        // GeneralUtils passes in the pairs the server sends back.
        database.delete("trips", where, args);
    }
}
