/*
 * Immutable record of one scan result for a known beacon: its signal strength, the proximity band
 * derived from it, and the time it was seen in milliseconds since the epoch.
 */
package au.com.melmeren.application.model.beacon;

/** One sighting of a known beacon by the BLE scanner. */
public class BeaconSighting {
    private final Beacon beacon;
    private final int rssi;
    private final Proximity proximity;
    private final long time;

    public BeaconSighting(Beacon beacon, int rssi, Proximity proximity, long time) {
        this.beacon = beacon;
        this.rssi = rssi;
        this.proximity = proximity;
        this.time = time;
    }

    public Beacon getBeacon() { return beacon; }
    public Proximity getProximity() { return proximity; }
    public long getTime() { return time; }
}
