/*
 * Builds the TriggerRecord that is stored and uploaded for a check-in from one ZoneEvent. The
 * record gets a random UUID entry event, an entry time, the zone, rule, fence and beacon ids and
 * names, and the fix's position. One shared instance is created lazily under the class lock, and
 * the context passed to getInstance is not kept.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;

import au.com.melmeren.application.model.action.record.TriggerRecord;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;

import java.util.Calendar;
import java.util.UUID;

/** Turns a zone event into a check-in record with a new entry event id. */
final class CheckoutRecorder {
    private static CheckoutRecorder instance;

    static synchronized CheckoutRecorder getInstance(Context context) {
        if (instance == null) {
            instance = new CheckoutRecorder();
        }
        return instance;
    }

    TriggerRecord createRecord(ZoneEvent event) {
        TriggerRecord record = new TriggerRecord();
        record.setEntryEvent(UUID.randomUUID().toString());
        TrackedLocation location = event.getLocation();
        Calendar entryTime = Calendar.getInstance();
        // The fix's own timestamp is used when there is a fix, so the entry time is when the
        // device was seen rather than when the record was built.
        entryTime.setTimeInMillis(location != null ? location.getTimestamp() : System.currentTimeMillis());
        record.setEntryTime(entryTime);
        if (event.getZoneInfo() != null) {
            record.setZoneId(event.getZoneInfo().getZoneId());
            record.setZoneName(event.getZoneInfo().getZoneName());
        }
        record.setRuleName(event.getRuleName());
        record.setFenceId(event.getFenceId());
        record.setBeaconId(event.getBeaconId());
        // A fence name takes precedence; for a beacon event, the beacon's label fills the
        // fenceName field instead.
        if (event.getFence() != null) {
            record.setFenceName(event.getFence().getName());
        } else if (event.getBeacon() != null) {
            record.setFenceName(event.getBeacon().getLabel());
        }
        // Without a fix, the position fields are left unset.
        if (location != null) {
            record.setLocation(location.getPoint().getLatitude(), location.getPoint().getLongitude(), location.getAccuracy());
        }
        return record;
    }
}
