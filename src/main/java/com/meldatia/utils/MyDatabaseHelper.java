package com.meldatia.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens "my_database.db", the file DBManager.deleteDatabase() removes, with the beacon and trips
 * tables that DBManager reads and writes.
 */
public class MyDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "my_database.db";
    private static final int DATABASE_VERSION = 1;

    public MyDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE beacon (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId INTEGER, "
                + "name TEXT, macaddress TEXT, namespace TEXT, instance TEXT)");
        db.execSQL("CREATE TABLE trips (id INTEGER PRIMARY KEY AUTOINCREMENT, deviceId INTEGER, "
                + "meters INTEGER, startDate INTEGER, endDate INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Version 1 is the only schema so far.
    }
}
