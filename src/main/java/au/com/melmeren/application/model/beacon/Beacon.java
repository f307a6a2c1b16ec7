package au.com.melmeren.application.model.beacon;

import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.model.geo.Location;

/**
 * A BLE beacon known by its MAC address, placed at a position. Beacons are equal when their ids are.
 */
public class Beacon implements ISpatialObject {
    private final String id;
    private final String label;
    private final String macAddress;
    private final Location position;

    public Beacon(String id, String label, String macAddress, Location position) {
        this.id = id;
        this.label = label;
        this.macAddress = macAddress;
        this.position = position;
    }

    public String getID() { return id; }
    public String getLabel() { return label; }
    public String getMacAddress() { return macAddress; }
    public Location getPosition() { return position; }

    /** The position's point, the same instance on every call. */
    @Override
    public Geometry getGeometry() { return position.getPoint(); }

    @Override
    public boolean equals(Object o) {
        return o instanceof Beacon && (id == null ? ((Beacon) o).id == null : id.equals(((Beacon) o).id));
    }

    @Override
    public int hashCode() { return id == null ? 0 : id.hashCode(); }
}
