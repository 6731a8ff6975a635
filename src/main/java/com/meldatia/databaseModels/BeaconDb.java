/*
 * Holds one beacon record in public, mutable fields: an integer device id plus name, MAC address,
 * namespace and instance strings, all set only by the constructor.
 */
package com.meldatia.databaseModels;

//model for beacon db
public class BeaconDb {
    public int deviceId;
    public String name, macaddress, namespace, instance;

    public BeaconDb(int deviceId, String name, String macaddress, String namespace, String instance) {
        this.deviceId = deviceId;
        this.name = name;
        this.macaddress = macaddress;
        this.namespace = namespace;
        this.instance = instance;
    }
}
