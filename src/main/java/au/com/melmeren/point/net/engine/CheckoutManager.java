package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconSighting;
import au.com.melmeren.application.model.checkout.CheckoutDetails;
import au.com.melmeren.application.model.checkout.record.CheckoutData;
import au.com.melmeren.application.model.checkout.record.CheckoutUpdate;
import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.zone.types.BeaconZone;
import au.com.melmeren.application.model.zone.types.FenceZone;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.rules.model.rule.Rule;
import au.com.melmeren.ruleengine.model.zone.Zone;
import au.com.melmeren.spatial.geometry.calculator.GeometryCalculator;
import au.com.melmeren.spatial.geometry.calculator.GeometryCalculatorImpl;
import au.com.melmeren.spatial.geometry.shape.GeoShape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class is used to manage the checkouts for Fences and Beacons.  It keeps track of all of the fences and
 * beacons in the CheckoutStore and is responsible for adding further checkouts as they enter the
 * system.
 * <p/>
 * For FENCES:
 * verifyCheckOut is called whenever a new location is provided.  It checks whether the input location lies
 * outside of the existing checked in fences.  Once the location has been outside a fence for a number of
 * consecutive attempts and, when checkouts are notified, it has met the minimum distance from the fence (in order to
 * prevent checking out due to location inaccuracy), the fence is checked out.
 * <p/>
 * For BEACONS:
 * When beacons are lost, every beacon in our checkout list that is among the lost beacons is checked out.
 */
final class CheckoutManager {

    /**
     * A fence's count only reaches 5 through consecutive calls that find the location outside it.
     * An intersecting reading, or a failed distance check, puts the count back to 0.
     */
    private final int CHECK_OUT_COUNT = 5; //number of consecutive verifyCheckOut calls outside a fence that must happen before a fence is considered for checkout
    /**
     * The graced distance is the accuracy radius times 4, but never less than the configured
     * minimum checkout distance. For example, 20 m accuracy gives 80 m; with a 100 m minimum the
     * 100 m applies.
     */
    private final double GRACE_MIN_DISTANCE_MULTIPLIER = 4.0; //distance multiplier used to provide some slack in checking out
    /**
     * This is compared with dwell time in whole minutes; 24 * 60 = 1440 minutes, one day.
     */
    private final double MAX_AGE_MINUTES = 24 * 60; //maximum difference in time passed, before data is considered too old to use for a checkout (in minutes)
    private static final String logTag = CheckoutManager.class.getSimpleName();
    private static CheckoutManager instance = null;
    private Context context;
    private ArrayList<CheckoutRecord> checkOutFences = null;
    private ArrayList<CheckoutRecord> checkOutBeacons = null;
    private Object lock = new Object();
    private int gpsCheckoutCounter = 0;
    private Map<Zone, Integer> fenceAttemptCounts = null;
    private long lastGPSCheckOutTime = 0;
    private TrackedLocation currentLocation = null;

    private CheckoutManager(Context c) {
        context = c;
        fenceAttemptCounts = new ConcurrentHashMap<Zone, Integer>();
        initCheckoutRecords();
    }

    private CheckoutRecord createRecord(final CheckoutData coData) {
        CheckoutRecord record = new CheckoutRecord();

        record.setData(coData);

        return record;
    }

    /**
     * Built lazily. The Context from the first call is kept and later ones are ignored. After
     * reset() the next call builds a new manager, which reloads the persisted checkouts.
     */
    public static CheckoutManager getInstance(Context context) {
        if (instance == null)
            instance = new CheckoutManager(context);

        return instance;
    }


    // Checks out of fences and returns the list of Rules of the fences that were checked out.
    private synchronized ArrayList<Rule> checkOutOfFences(Circle enteredCircle, long enteredFenceAtTimeStamp, String enteredFenceLocationProvider, boolean notifyCheckOut) {
        // Returns null, not an empty list, when the list is null or nothing was checked out, so
        // callers must null-check.
        ArrayList<Rule> rulesForFencesCheckout = null;
        if (checkOutFences == null)
            return rulesForFencesCheckout;

        GeometryCalculator<GeoShape> geometryCalculator = new GeometryCalculatorImpl();

        for (Iterator<CheckoutRecord> iter = checkOutFences.iterator(); iter.hasNext(); ) {
            CheckoutRecord record = iter.next();
            // Records not in use are left here; updateCheckoutTimes checks out those still not in
            // use after its rule pass.
            if (!record.isInUse())
                continue; //not ready for check out


            int numAttempts;
            // Only the first zone and first spatial object are used. A record with none of either
            // throws NoSuchElementException.
            Zone zone = record.getZones().iterator().next();
            Geometry fenceGeometry = record.getSpatialObjects().iterator().next().getGeometry();

            boolean fenceIntersects = geometryCalculator.intersects(fenceGeometry, enteredCircle);

            // Zones in checkOutFences are cast to FenceZone, so any other zone type throws
            // ClassCastException here.
            DebugLog.log("COE is Intersecting: " + ((FenceZone) zone).getFence().getName() + " => " + fenceIntersects, "checkout", context, true, true);

            if (!fenceIntersects) {

                boolean isLeaving = true;

                // check whether the minimum distance between the fence shape and the circle shape determined by location point and accuracy is greater than the minimum grace distance for a checkout
                // in order to mitigate accuracy errors of location "hopping" between exits and entries resulting in not checking out
                if (fenceAttemptCounts.containsKey(zone)) {
                    numAttempts = fenceAttemptCounts.get(zone);
                } else {
                    numAttempts = 0;
                }
                numAttempts++;
                fenceAttemptCounts.put(zone, numAttempts);

                DebugLog.log("COE Fence attempt count: " + String.valueOf(fenceAttemptCounts.get(zone)), "checkout", context, true, true);
                if (numAttempts >= CHECK_OUT_COUNT) {

                    double minDistForCheckOut = getMinDistanceForCheckout();

                    //compute distance to fence
                    double distanceToFence = geometryCalculator.getDistance(enteredCircle, fenceGeometry);

                    //compute minimum distance required for a checkout with some grace given to account for location errors
                    double gracedDistanceToFence = enteredCircle.getRadius() * GRACE_MIN_DISTANCE_MULTIPLIER;

                    // Whichever is larger, the graced radius or the configured minimum, is the
                    // distance that must be met.
                    if (minDistForCheckOut > gracedDistanceToFence) {
                        gracedDistanceToFence = minDistForCheckOut;
                    }

                    DebugLog.log("COE minDistanceForCheckout: " + gracedDistanceToFence, "checkout", context, true, true);
                    // With the flag false, the count alone checks the fence out and no upload or
                    // listener call follows. With it true, the circle must also be at least the
                    // graced distance from the fence. Otherwise the count resets and another 5
                    // outside readings are needed.
                    if (!notifyCheckOut) {
                        isLeaving = true;
                    } else if (notifyCheckOut && distanceToFence >= gracedDistanceToFence) {
                        isLeaving = true;
                    } else {
                        isLeaving = false;
                    }

                    if (isLeaving) {
                        DebugLog.log("COE We have left Fence: " + ((FenceZone) zone).getFence().getName(), "checkout", context, true, true);

                        if (rulesForFencesCheckout == null)
                            rulesForFencesCheckout = new ArrayList<Rule>();
                        rulesForFencesCheckout.addAll(record.getRules());
                        if (notifyCheckOut)
                            notifyFenceCheckedOut(record, currentLocation);

                        fenceAttemptCounts.remove(zone);
                        // Removing through the iterator avoids ConcurrentModificationException.
                        // The stored copy is removed only through notifyFenceCheckedOut.
                        iter.remove(); //checkout the fence before next process running!
                    } else {
                        resetFenceCount(zone);
                    }
                }
            } else {
                resetFenceCount(zone);
            }


        }

        //return the rules of the fences that we have just checked out of
        return rulesForFencesCheckout;
    }

    private void resetFenceCount(final Zone zone) {
        DebugLog.log("COE Resetting fence: " + ((FenceZone) zone).getFence().getName() + " count to zero", "checkout", context, true, true);
        // Stores 0 rather than removing, so the zone keeps an entry until it is checked out.
        fenceAttemptCounts.put(zone, 0);
    }

    private void addRecordData(CheckoutRecord record, Rule rule, Zone zone, ISpatialObject object) {
        record.addZone(zone);
        record.addRule(rule);
        record.addSpatialObject(object);
    }

    /**
     * Uploads the checkout, removes the stored entry, and notifies listeners once per rule that
     * has checkout details. Dwell is rounded up in minutes: a 150000 ms gap is 2.5, which gives 3.
     */
    private void notifyFenceCheckedOut(CheckoutRecord savedRecord, TrackedLocation loc) {
        //performance calculation
        long BDEntryTime = savedRecord.getData().getEntryTime().getTime().getTime();
        long BDCheckoutTime = loc.getTimestamp();
        int dwellTime = (int) (Math.ceil((BDCheckoutTime - BDEntryTime) / (float) (1000 * 60))); //dwell time, rounded up to nearest minute

        //generating the checkout call
        CheckoutUpdate coInstance = new CheckoutUpdate();

        CheckoutData transferedEntry = savedRecord.getData();
        if (transferedEntry != null) {
            coInstance.setEntryEvent(transferedEntry.getEntryEvent());
            //sending the new data
            coInstance.setCheckoutTime(new Date(loc.getTimestamp()));
            coInstance.setEventTime(new Date(loc.getTimestamp()));
            // The upload is started before the stored entry is removed, and runs on its own task.
            new CheckoutUploadTask(context, coInstance).start();
        }
        // The store is keyed by the record's entry event.
        removeCheckoutRecord(savedRecord);

        if (transferedEntry != null && savedRecord != null && savedRecord.isInUse()) {
            ZoneInfo zoneInfo = ZoneRuleEngine.getInstance(context).findZoneInfo(transferedEntry.getZoneId());
            Fence fence = (Fence) savedRecord.getSpatialObjects().iterator().next();
            CopyOnWriteArrayList<ApplicationNotificationListener> applicationNotificationListeners = ServiceManager.getInstance(context).getApplicationNotificationListeners();
            for (Rule aRule : savedRecord.getRules()) {
                CheckoutDetails checkoutDetails = RecordUtils.getCheckoutDetails(aRule);
                if (checkoutDetails != null) {
                    for (ApplicationNotificationListener listener : applicationNotificationListeners) {
                        listener.onCheckedOutFromFence(fence, zoneInfo, dwellTime, checkoutDetails.getCustomData());
                    }

                }
            }
        }
    }

    /**
     * A record with a fence id goes to fences; otherwise one with a beacon id goes to beacons.
     * Records with neither stay in the store but not in memory.
     */
    private void initCheckoutRecords() {
        checkOutFences = new ArrayList<CheckoutRecord>();
        checkOutBeacons = new ArrayList<CheckoutRecord>();
        if (context != null) {
            synchronized (lock) {
                ArrayList<CheckoutData> results = CheckoutStore.getInstance(context).getCheckouts();
                if (results != null && results.size() > 0) {
                    for (CheckoutData coData : results) {
                        CheckoutRecord record = createRecord(coData);
                        if (hasFenceData(record)) {
                            checkOutFences.add(record);
                        } else if (hasBeaconData(record))
                            checkOutBeacons.add(record);
                    }
                }
            }
        }

        DebugLog.log("COE initCheckoutRecords(): checkOutFences=" + checkOutFences.size() + " checkOutBeacons=" + checkOutBeacons.size(), "checkout", context, true, true);
    }

    /**
     * Network-provider fixes and fixes less accurate than the threshold never drive a fence
     * checkout. currentLocation is still updated first, and notifyFenceCheckedOut takes its time
     * from it. The provider must be non-null.
     */
    ArrayList<Rule> verifyCheckOut(TrackedLocation loc, boolean notifyCheckOut) {

        DebugLog.log("COE verifyCheckOut(): fences in checkout: " + (checkOutFences == null ? " is null" : checkOutFences.size()), "checkout", context, true, true);

        currentLocation = loc;
        ArrayList<Rule> resultRules = null;
        if (checkOutFences != null && !checkOutFences.isEmpty() && !loc.getProvider().equals(LocationManager.NETWORK_PROVIDER) && loc.getAccuracy() <= getAccuracyThreshold()) {
            Circle circleOfUncertainty = new Circle(loc.getPoint(), loc.getAccuracy());
            resultRules = checkOutOfFences(circleOfUncertainty, loc.getTimestamp(), loc.getProvider(), notifyCheckOut);
        }

        return resultRules;
    }

    /**
     * The sightings are the lost beacons and are matched by Beacon.equals. Returns null when
     * nothing matched or the list is null.
     */
    ArrayList<Rule> onBeaconsLost(Collection<BeaconSighting> sightings, Location backupLocation, boolean checkoutValid) {

        DebugLog.log("COE onBeaconsLost(): beacons in checkout: " + (checkOutBeacons == null ? " is null" : checkOutBeacons.size()), "checkout", context, true, true);

        ArrayList<Rule> coEntities = null;
        if (checkOutBeacons == null)
            return null;

        for (Iterator<CheckoutRecord> iter = checkOutBeacons.iterator(); iter.hasNext(); ) {
            CheckoutRecord record = iter.next();

            if (!record.isInUse())
                continue; //not ready for checkout

            // Beacon records hold BeaconZone zones; records with no zone or no beacon are skipped.
            BeaconZone zone = (BeaconZone) record.getZones().iterator().next();
            if (zone == null)
                continue;
            Beacon beacon = zone.getBeacon();
            if (beacon == null)
                continue;

            //a record is checked out when its beacon is among the lost beacons
            for (BeaconSighting bs : sightings) {
                if (bs.getBeacon().equals(beacon)) {
                    DebugLog.log("COE We have left Beacon: " + beacon.getLabel(), "checkout", context, true, true);

                    if (coEntities == null)
                        coEntities = new ArrayList<Rule>();

                    coEntities.addAll(record.getRules());

                    // When checkoutValid is false, the rules are still returned and the record
                    // dropped from memory, but nothing is uploaded or notified. backupLocation
                    // supplies the checkout time.
                    if (checkoutValid)
                        notifyBeaconCheckedOut(record, new TrackedLocation(backupLocation));
                    iter.remove(); //remove the checked out beacon
                    break;
                }

            }

        }

        return coEntities;
    }

    private void notifyBeaconCheckedOut(CheckoutRecord savedRecord, TrackedLocation loc) {
        //performance calculation
        long BDEntryTime = savedRecord.getData().getEntryTime().getTime().getTime();
        long BDCheckoutTime = loc.getTimestamp();
        int dwellTime = (int) (Math.ceil((BDCheckoutTime - BDEntryTime) / (float) (1000 * 60))); //dwell time, rounded up to nearest minute

        //generating the checkout call
        CheckoutUpdate coInstance = new CheckoutUpdate();

        CheckoutData transferedEntry = savedRecord.getData();
        if (transferedEntry != null) {
            coInstance.setEntryEvent(transferedEntry.getEntryEvent());
            //sending the new data
            coInstance.setCheckoutTime(new Date(loc.getTimestamp()));
            coInstance.setEventTime(new Date(loc.getTimestamp()));
            new CheckoutUploadTask(context, coInstance).start();
        }
        removeCheckoutRecord(savedRecord);

        if (transferedEntry != null && savedRecord != null && savedRecord.isInUse()) {
            ZoneInfo zoneInfo = ZoneRuleEngine.getInstance(context).findZoneInfo(transferedEntry.getZoneId());
            BeaconInfo beaconInfo = RecordUtils.toBeaconInfo((Beacon) savedRecord.getSpatialObjects().iterator().next());

            CopyOnWriteArrayList<ApplicationNotificationListener> applicationNotificationListeners = ServiceManager.getInstance(context).getApplicationNotificationListeners();
            for (Rule aRule : savedRecord.getRules()) {
                CheckoutDetails checkoutDetails = RecordUtils.getCheckoutDetails(aRule);
                if (checkoutDetails != null) {
                    for (ApplicationNotificationListener listener : applicationNotificationListeners) {
                        listener.onCheckedOutFromBeacon(beaconInfo, zoneInfo, dwellTime, checkoutDetails.getCustomData());
                    }
                }
            }

        }
    }

    /**
     * After this the lists are null, so this object must not be used again; getInstance builds a
     * new one.
     */
    void reset() {
        if (checkOutFences != null) {
            checkOutFences.clear();
            checkOutFences = null;
        }
        if (checkOutBeacons != null) {
            checkOutBeacons.clear();
            checkOutBeacons = null;
        }
        if (fenceAttemptCounts != null) {
            fenceAttemptCounts.clear();
            fenceAttemptCounts = null;
        }
        instance = null;
    }

    private double getAccuracyThreshold() {
        return LocationEngine2.getInstance(context).getUserConfig().getAccuracyThreshold();
    }

    private double getMinDistanceForCheckout() {
        return LocationEngine2.getInstance(context).getUserConfig().getMinCheckoutDistance();
    }

    /**
     * Falls back to 60000 ms if the config lookup throws. The setting is in seconds, so 30 gives
     * 30000.0.
     */
    private double getCheckoutTimeoutMillis() {
        double timeout = 60000.0; // 1 minute

        try {
            timeout = LocationEngine2.getInstance(context).getUserConfig().getCheckoutTimeoutSeconds() * 1000.0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeout;
    }

    /**
     * A StorageException is logged and swallowed, so the record stays in memory but will not
     * survive a restart.
     */
    private void saveCheckoutRecord(CheckoutRecord rec) {
        if (context != null) {
            synchronized (lock) {
                try {
                    CheckoutStore.getInstance(context).saveCheckout(rec.getData());
                } catch (StorageException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void removeCheckoutRecord(CheckoutRecord rec) {
        if (context != null) {
            synchronized (lock) {
                CheckoutStore.getInstance(context).removeCheckout(rec.getData().getEntryEvent());
            }
        }

    }

    /**
     * Added in memory first, then persisted, so initCheckoutRecords can reload it on the next
     * construction.
     */
    void addCheckoutFence(CheckoutRecord rec) {
        DebugLog.log("COE addCheckoutFence()", "checkout", context, true, true);
        checkOutFences.add(rec);
        saveCheckoutRecord(rec);
    }

    void addCheckoutBeacon(CheckoutRecord rec) {
        DebugLog.log("COE addCheckoutBeacon()", "checkout", context, true, true);
        checkOutBeacons.add(rec);
        saveCheckoutRecord(rec);
    }

    /**
     * Every record is first marked not in use. Records matched by a rule's fence or beacon id get
     * that rule added, and the caller's map gets the rule id mapped to entry time plus one day.
     * Unmatched records are checked out from the last known location and dropped. When both lists
     * are empty the map is left untouched.
     */
    void updateCheckoutTimes(Set<Rule> rules, Map<String, Long> deleteDateForRuleId) {
        if (checkOutFences.size() == 0 && checkOutBeacons.size() == 0) {
            return;
        }


        //reset used indicator
        for (CheckoutRecord record : checkOutFences) {
            record.resetInUse();
        }

        for (CheckoutRecord record : checkOutBeacons) {
            record.resetInUse();
        }

        //reset check-out entries
        for (Rule rule : rules) {
            String ruleId = RecordUtils.getRuleId(rule);
            for (Zone zone : RecordUtils.getZones(rule)) {
                if (zone instanceof FenceZone) {
                    Fence fence = ((FenceZone) zone).getFence();
                    for (CheckoutRecord record : checkOutFences) {
                        //is the fence being updated in the list of current fences
                        if (hasFenceData(record) && record.getData().getFenceId().equals(fence.getID())) {
                            addRecordData(record, rule, zone, zone.getSpatialObject());
                            // 1000 * 60 * 60 * 24 = 86400000, which fits in an int before it is
                            // added to the long entry time.
                            deleteDateForRuleId.put(ruleId, record.getData().getEntryTime().getTime().getTime() + (1000 * 60 * 60 * 24));
                        }
                    }

                }
                if (zone instanceof BeaconZone) {
                    Beacon beacon = ((BeaconZone) zone).getBeacon();
                    for (CheckoutRecord record : checkOutBeacons) {
                        if (hasBeaconData(record) && record.getData().getBeaconId().equals(beacon.getID())) {
                            addRecordData(record, rule, zone, zone.getSpatialObject());

                            deleteDateForRuleId.put(ruleId, record.getData().getEntryTime().getTime().getTime() + (1000 * 60 * 60 * 24));
                        }
                    }
                }
            }
        }

        // checkout any fences that are no longer being monitored.. the last location will have to be used
        for (Iterator<CheckoutRecord> iter = checkOutFences.iterator(); iter.hasNext(); ) {
            // The last known location stands in here, since no fresh fix is tied to these records.
            CheckoutRecord record = iter.next();
            if (record.isInUse())
                continue;   // record is still being monitored

            checkoutFromLastKnownLocation(record);
            iter.remove(); //checkout the fence before next process running!
        }
        for (Iterator<CheckoutRecord> iter = checkOutBeacons.iterator(); iter.hasNext(); ) {
            CheckoutRecord record = iter.next();
            if (record.isInUse())
                continue;   // record is still being monitored

            checkoutFromLastKnownLocation(record);

            iter.remove();
        }
    }

    /**
     * Uses the passive provider's cached fix, which requests no new fix. With no fix, no entry
     * time, or a dwell of 1440 minutes or more, nothing is uploaded; the caller still drops the
     * record.
     */
    private void checkoutFromLastKnownLocation(CheckoutRecord record) {
        if (context == null || record == null || record.getData() == null) {
            return;
        }

        CheckoutData transferedEntry = record.getData();
        //we want to use the last known location for these ones
        LocationManager mgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (mgr != null) {
            android.location.Location location = mgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            if (location != null && transferedEntry.getEntryTime() != null && transferedEntry.getEntryTime().getTime() != null) {
                //we can do a checkout for anything less than MAX_AGE_MINUTES ago
                TrackedLocation checkoutLocation = new TrackedLocation(location);
                long startTimestamp = transferedEntry.getEntryTime().getTime().getTime();
                long endTimestamp = checkoutLocation.getTimestamp();
                int dwellTime = (int) (Math.ceil((endTimestamp - startTimestamp) / (float) (1000 * 60))); //dwell time, rounded up to nearest minute
                // An entry 25 hours old gives 1500 minutes, which is not below 1440, so it is
                // skipped.
                if (dwellTime < MAX_AGE_MINUTES) {
                    //do checkout
                    if (hasFenceData(record)) {
                        notifyFenceCheckedOut(record, checkoutLocation);
                    }
                    if (hasBeaconData(record)) {
                        notifyBeaconCheckedOut(record, checkoutLocation);
                    }
                }
            }
        }
    }

    /**
     * An empty id counts as no fence data.
     */
    private boolean hasFenceData(CheckoutRecord record) {
        boolean hasData = false;
        CheckoutData data = record.getData();
        String fenceID = null;
        if (data != null) {
            fenceID = data.getFenceId();
            if (fenceID != null && fenceID.length() > 0)
                hasData = true;
        }
        return hasData;
    }

    private boolean hasBeaconData(CheckoutRecord record) {
        boolean hasData = false;
        CheckoutData data = record.getData();
        String beaconID = null;
        if (data != null) {
            beaconID = data.getBeaconId();
            if (beaconID != null && beaconID.length() > 0)
                hasData = true;
        }
        return hasData;
    }

    /**
     * True only while fences await checkout and at least the timeout has passed since
     * lastGPSCheckOutTime. With a 60000 ms timeout and a baseline of 0, a fix at 59000 gives
     * false. The counter runs first, so the baseline may move on this same call.
     */
    boolean shouldCheckOut(TrackedLocation loc) {
        incrementGpsCheckoutCounter(loc);
        return checkOutFences.size() > 0 && ((loc.getTimestamp() - lastGPSCheckOutTime) >= getCheckoutTimeoutMillis());
    }


    /**
     * Network fixes clear the count. With no fences, each fix becomes the baseline. Every 5th
     * accepted fix moves the baseline to its own timestamp, so shouldCheckOut returns false on
     * that call unless the timeout is zero or less.
     */
    private void incrementGpsCheckoutCounter(TrackedLocation loc) {
        if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            //reset gps date readings if location is network
            gpsCheckoutCounter = 0;
        } else {
            if (checkOutFences.isEmpty()) {
                lastGPSCheckOutTime = loc.getTimestamp();
                gpsCheckoutCounter = 0;
            } else if (loc.getAccuracy() <= getAccuracyThreshold()) { //only count those which are accepted as locations (not those that are discarded)
                gpsCheckoutCounter++;
                if (gpsCheckoutCounter >= 5) {
                    lastGPSCheckOutTime = loc.getTimestamp();
                    gpsCheckoutCounter = 0;
                }
            }
        }
        DebugLog.log("COE incrementGPSCheckoutCounter(): " + gpsCheckoutCounter, "checkout", context, true, true);
    }
}
