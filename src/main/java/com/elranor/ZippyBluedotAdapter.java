/*
 * Acts as the single listener for the location engine. It holds the application context for
 * starting the engine. Every callback writes a log line, and most also send one analytics event
 * whose label is a zone name, a zone count or null. Errors are sent as non-fatal exceptions
 * instead of events. Check-ins and check-outs from fences and beacons share the same two actions,
 * so analytics cannot tell them apart.
 */
package com.elranor;

import android.content.Context;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import au.com.melmeren.application.model.beacon.Proximity;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.net.engine.BDError;
import au.com.melmeren.point.net.engine.BeaconInfo;
import au.com.melmeren.point.net.engine.LocationInfo;
import au.com.melmeren.point.net.engine.ServiceManager;
import au.com.melmeren.point.net.engine.ZoneInfo;

import java.util.ArrayList;
import java.util.Map;

/**
 * Connects the app to the location engine: starts it and reports its zone check-ins and check-outs
 * (the zone name as label), its start, stop and zone updates (the number of zones as label) to the
 * log and to analytics (category "Location"), and its errors as non-fatal exceptions.
 */
public class ZippyBluedotAdapter implements ApplicationNotificationListener, ServiceStatusListener {
    /**
     * Created lazily by getInstance and shared by all callers for the life of the process.
     */
    private static ZippyBluedotAdapter instance;
    private final Context context;

    private ZippyBluedotAdapter(Context context) {
        this.context = context;
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized ZippyBluedotAdapter getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold on to an
            // Activity. Only the context given on the first call is used, and later ones are
            // ignored.
            instance = new ZippyBluedotAdapter(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /**
     * Starts the engine with its default settings; calling it again while the engine runs changes
     * nothing. Without the location permission the engine reports an error and stops, so this is
     * called again once the permission is granted.
     */
    public void startSDKDefault() {
        // This one object is passed as both the notification listener and the status listener.
        ServiceManager.getInstance(context).startPointService(this, this);
    }

    private static String zoneName(ZoneInfo zoneInfo) {
        // A null zone gives the label "unknown zone" instead of a NullPointerException.
        return zoneInfo == null ? "unknown zone" : zoneInfo.getZoneName();
    }

    private static void track(String action, ZoneInfo zoneInfo) {
        // Resolves the zone to its name, and the string overload does the sending.
        track(action, zoneName(zoneInfo));
    }

    /**
     * When no tracker is available the event is dropped, but each caller has already logged.
     */
    private static void track(String action, String label) {
        Tracker tracker = ZippyApp.getTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.EventBuilder()
                    .setCategory("Location")
                    .setAction(action)
                    .setLabel(label)
                    .build());
        }
    }

    @Override
    public void onCheckIntoFence(Fence fence, ZoneInfo zoneInfo, LocationInfo location, Map<String, String> customData, boolean isCheckOut) {
        // Logs fence, zone, coordinates and custom data. Analytics gets only the zone name.
        Log.i("Checked into fence " + fence.getName() + " of " + zoneName(zoneInfo) + " at "
                + location.getLatitude() + "," + location.getLongitude() + " data " + customData);
        track("Check In", zoneInfo);
    }

    @Override
    public void onCheckIntoBeacon(BeaconInfo beacon, ZoneInfo zoneInfo, LocationInfo location, Proximity proximity, Map<String, String> customData, boolean isCheckOut) {
        Log.i("Checked into beacon " + beacon.getLabel() + " (" + proximity + ") of " + zoneName(zoneInfo) + " data " + customData);
        track("Check In", zoneInfo);
    }

    @Override
    public void onCheckedOutFromFence(Fence fence, ZoneInfo zoneInfo, int dwellTime, Map<String, String> customData) {
        // The dwell time goes into the log only, and the event carries just the zone name.
        Log.i("Checked out of fence " + fence.getName() + " of " + zoneName(zoneInfo) + " after " + dwellTime + " min");
        track("Check Out", zoneInfo);
    }

    @Override
    public void onCheckedOutFromBeacon(BeaconInfo beacon, ZoneInfo zoneInfo, int dwellTime, Map<String, String> customData) {
        Log.i("Checked out of beacon " + beacon.getLabel() + " of " + zoneName(zoneInfo) + " after " + dwellTime + " min");
        track("Check Out", zoneInfo);
    }

    @Override
    public void onPointServiceStartedSuccess() {
        Log.i("Location engine started");
        // The cast selects the String overload, sending the event with a null label.
        track("Engine Started", (String) null);
    }

    @Override
    public void onPointServiceStop() {
        Log.i("Location engine stopped");
        track("Engine Stopped", (String) null);
    }

    @Override
    public void onPointServiceError(BDError error) {
        // Errors are logged at error level and, with a tracker, sent as non-fatal exceptions
        // rather than events.
        Log.e("Location engine error: " + error);
        Tracker tracker = ZippyApp.getTracker();
        if (tracker != null) {
            tracker.send(new HitBuilders.ExceptionBuilder()
                    .setDescription("Location engine error: " + error)
                    .setFatal(false)
                    .build());
        }
    }

    @Override
    public void onRuleUpdate(ArrayList<ZoneInfo> zoneInfos) {
        Log.i("Location zones updated: " + zoneInfos);
        // The label is the zone count as text, e.g. three zones give "3".
        track("Zones Updated", String.valueOf(zoneInfos.size()));
    }
}
