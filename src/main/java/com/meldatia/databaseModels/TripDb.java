/*
 * Holds one trip in public fields: meters, start and end dates as long values, and a device id;
 * note that the constructor takes deviceId last.
 */
package com.meldatia.databaseModels;

//model for trip db
public class TripDb {
    public int meters, deviceId;
    public long startDate, endDate;

    public TripDb(int meters, long startDate, long endDate, int deviceId) {
        this.meters = meters;
        this.startDate = startDate;
        this.endDate = endDate;
        this.deviceId = deviceId;
    }
}
