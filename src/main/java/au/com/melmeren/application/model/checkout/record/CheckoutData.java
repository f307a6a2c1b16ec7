/*
 * Mutable base record of the check-in fields a check-out needs, read and written through plain
 * getters and setters; TriggerRecord extends it with names and a position.
 */
package au.com.melmeren.application.model.checkout.record;

import java.util.Calendar;

/**
 * The stored part of a check-in that a later check-out refers to. entryEvent is the check-in's
 * unique id.
 */
public class CheckoutData {
    /**
     * A later CheckoutUpdate carries this same value in its own entryEvent, which is how the
     * check-out is tied back to this check-in.
     */
    private String entryEvent;
    private Calendar entryTime;
    private String zoneId;
    private String fenceId;
    /**
     * Each id stays null until its setter is called.
     */
    private String beaconId;

    public String getEntryEvent() { return entryEvent; }
    public void setEntryEvent(String entryEvent) { this.entryEvent = entryEvent; }
    public Calendar getEntryTime() { return entryTime; }
    public void setEntryTime(Calendar entryTime) { this.entryTime = entryTime; }
    public String getZoneId() { return zoneId; }
    public void setZoneId(String zoneId) { this.zoneId = zoneId; }
    public String getFenceId() { return fenceId; }
    public void setFenceId(String fenceId) { this.fenceId = fenceId; }
    public String getBeaconId() { return beaconId; }
    public void setBeaconId(String beaconId) { this.beaconId = beaconId; }
}
