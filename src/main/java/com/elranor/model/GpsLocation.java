/*
 * Mutable pair of latitude and longitude values held in public fields.
 */
package com.elranor.model;

public class GpsLocation {
    public double latitude;
    public double longitude;

    public GpsLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
