package au.com.melmeren.point.beacon;

import android.location.Location;

import au.com.melmeren.application.model.beacon.BeaconSighting;

import java.util.Collection;

/**
 * Beacon sightings from the BLE scanner. The location is the device's last known one and may be
 * null.
 */
public interface BeaconListener {
    void onBeaconsDiscovered(Collection<BeaconSighting> sightings, Location location);

    void onBeaconsLost(Collection<BeaconSighting> sightings, Location location);
}
