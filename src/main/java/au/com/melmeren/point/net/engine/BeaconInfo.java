/*
 * Immutable value holding one beacon's id, display label, MAC address, latitude and longitude;
 * every field is final and is set only by the constructor.
 */
package au.com.melmeren.point.net.engine;

/** A beacon as the application sees it. */
public class BeaconInfo {
    private final String id;
    private final String label;
    private final String macAddress;
    private final double latitude;
    private final double longitude;

    /**
     * Arguments are stored as given with no checks, so any of the three strings may be null.
     */
    public BeaconInfo(String id, String label, String macAddress, double latitude, double longitude) {
        this.id = id;
        this.label = label;
        this.macAddress = macAddress;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public String getId() { return id; }
    public String getLabel() { return label; }
    public String getMacAddress() { return macAddress; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
}
