/*
 * Mutable record of one check-in. It extends the stored checkout data with the zone, fence and
 * rule names and the position of the fix, all filled in through setters.
 */
package au.com.melmeren.application.model.action.record;

import au.com.melmeren.application.model.checkout.record.CheckoutData;

/** A check-in: the checkout data plus what the backend is told about where it happened. */
public class TriggerRecord extends CheckoutData {
    private String zoneName;
    private String fenceName;
    private String ruleName;
    private double latitude;
    private double longitude;
    private double accuracy;

    public String getZoneName() { return zoneName; }
    public void setZoneName(String zoneName) { this.zoneName = zoneName; }
    public String getFenceName() { return fenceName; }
    public void setFenceName(String fenceName) { this.fenceName = fenceName; }
    public String getRuleName() { return ruleName; }
    public void setRuleName(String ruleName) { this.ruleName = ruleName; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public double getAccuracy() { return accuracy; }

    /**
     * The only way to set the position, so latitude, longitude and accuracy always come from one
     * call; until it is called all three read as 0.
     */
    public void setLocation(double latitude, double longitude, double accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
