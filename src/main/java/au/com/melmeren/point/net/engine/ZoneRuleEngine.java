/*
 * Evaluates location fixes and beacon sightings against a set of zone rules and runs the rules'
 * actions when a zone is entered. setRuleSet builds a geometry-to-rule map, three spatial indexes
 * (high-accuracy fences, low-accuracy fences, beacons) and the list of zone infos, and it must run
 * before the evaluate methods, which read those structures. Location and beacon callbacks feed
 * evaluateLocation and evaluateBeacons, which query the indexes, group hits by zone id and hand
 * them to processZoneHits. processZoneHits skips blocked or disabled zones, runs their actions,
 * registers daily zones for checkout and stores an expiry time that blocks re-triggering. Rule-set
 * replacement and evaluation run under the lock object, and the engine is a lazily created
 * singleton torn down by release.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import au.com.melmeren.application.model.geo.Fence;
import au.com.melmeren.application.model.action.ZoneDefinition;
import au.com.melmeren.application.model.action.NotificationAction;
import au.com.melmeren.application.model.action.record.TriggerRecord;
import au.com.melmeren.application.model.rule.element.BeaconRuleElement;
import au.com.melmeren.application.model.rule.element.FenceRuleElement;
import au.com.melmeren.application.model.rule.RuleElementType;
import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconSighting;
import au.com.melmeren.spatial.engine.index.SpatialRule;
import au.com.melmeren.spatial.engine.index.SpatialIndex;
import au.com.melmeren.spatial.engine.index.SpatialQuery;
import au.com.melmeren.spatial.engine.distance.DistanceCalculator;
import au.com.melmeren.spatial.engine.stats.SpatialStats;
import au.com.melmeren.rules.model.rule.Rule;
import au.com.melmeren.rules.model.condition.RuleElement;
import au.com.melmeren.rules.model.condition.RuleCondition;
import au.com.melmeren.rules.model.condition.types.CompoundCondition;
import au.com.melmeren.rules.model.condition.types.TimeGroupCondition;
import au.com.melmeren.rules.model.condition.types.TimeWindowCondition;
import au.com.melmeren.rules.model.condition.types.ElapsedCondition;
import au.com.melmeren.rules.model.condition.types.ScheduleCondition;
import au.com.melmeren.rules.model.condition.types.BearingCondition;
import au.com.melmeren.rules.model.condition.types.SpeedCondition;
import au.com.melmeren.rules.model.action.RuleAction;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.model.geo.ISpatialObject;
import au.com.melmeren.model.geo.LineString;
import au.com.melmeren.model.geo.Point;
import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;
import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.point.net.engine.geometry.GeometryIndex;
import au.com.melmeren.point.net.engine.geometry.GeometryFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Class that controls the location and beacon
 * evaluations.
 *
 */

final class ZoneRuleEngine implements SpatialRule, BeaconListener, EngineListener  {

    /** Singleton */
    private static ZoneRuleEngine instance = null;

    /**
     * Tag for logging
     */
    private static final String TAG = ZoneRuleEngine.class.getSimpleName();
    /**
     * Maps each fence geometry and beacon to the rules that contain it; rebuilt by setRuleSet, so
     * it is null until the first rule set arrives.
     */
    private GeometryIndex geometryIndex;

    /**
     * Holds fences whose accuracy is High or unset, queried by point or segment intersection.
     */
    private SpatialQuery<Geometry> highAccuracyIndex;
    /**
     * Holds fences with Low accuracy, queried by a circle the size of the fix accuracy.
     */
    private SpatialQuery<Geometry> lowAccuracyIndex;
    /**
     * Holds beacon geometries, filled only on devices with Bluetooth LE; used by
     * findNearbyBeacons.
     */
    private SpatialQuery<Geometry> beaconIndex;

    /**
     * Timestamp in ms of the last fix or sighting that an evaluation method handled.
     */
    long lastEvaluationTime;

    /**
     * Zone id to the epoch time in ms until which that zone can't trigger again; a concurrent map
     * so removeExpiredZones can remove entries while iterating, and the same map is handed to the
     * checkout manager and returned by getZoneEnterTimes.
     */
    private Map<String, Long> zoneEnterTimes = null;
    private Context context;
    /**
     * Guards the indexes, rule set and zone state across the callback threads and the setRuleSet
     * caller.
     */
    private Object lock = new Object();
    private CheckoutManager checkoutManager;
    private ZonePersistence zonePersistence;
    /**
     * Last fix seen by a location or beacon callback; processZoneHits uses it as the event
     * location, and setSuspended replays it on resume.
     */
    TrackedLocation lastLocation = null;
    /**
     * Timestamp of the last non-network fix within the accuracy limit; used to decide when to fall
     * back to a point check.
     */
    private long lastAccurateTime;
    /**
     * Set by setRuleSet when any zone holds a beacon with a non-empty MAC address.
     */
    private boolean hasBeaconZones = false;

    /**
     * Working copy of the rules; on devices without Bluetooth LE, beacon-only rules are removed
     * from it and beacon elements stripped from the rest.
     */
    private Set<Rule> ruleSet;
    /**
     * Start point of the movement segment checked against high-accuracy fences; cleared after a 20
     * s gap or a network fix.
     */
    private TrackedLocation previousLocation = null;
    /**
     * One entry per distinct zone id, rebuilt by setRuleSet and searched linearly by findZoneInfo.
     */
    private ArrayList<ZoneInfo> zoneInfos = new ArrayList<>();
    /**
     * Fences hit by the latest location evaluation, replaced as a whole on each evaluation.
     */
    Set<Fence> hitFences = new HashSet<>();
    /**
     * Sightings from the latest beacon evaluation, replaced as a whole on each evaluation.
     */
    Set<BeaconSighting> hitBeacons = new HashSet<>();

    /**
     * One listener of each kind is shared by every condition of its type that attachListeners
     * visits.
     */
    private FenceListener fenceListener = new FenceListener(this);
    private BeaconZoneListener beaconListener = new BeaconZoneListener(this);
    private TimeListener timeListener = new TimeListener(this);
    private BearingListener bearingListener = new BearingListener(this);
    private SpeedListener speedListener = new SpeedListener(this);

    /**
     * Creates a new engine instance.
     *
     * @param context application context
     */
    private ZoneRuleEngine(Context context) {
        // A concurrent map is used because removeExpiredZones deletes entries while iterating over
        // them.
        zoneEnterTimes = new ConcurrentHashMap<>();
        this.context = context;

        // The two fence indexes get this engine as their rule, so they can call back into
        // hasHitZone; the beacon index gets no rule.
        highAccuracyIndex = new SpatialIndex<Geometry>(new DistanceCalculator());
        highAccuracyIndex.setRule(this);
        lowAccuracyIndex = new SpatialIndex<Geometry>(new DistanceCalculator());
        lowAccuracyIndex.setRule(this);
        beaconIndex = new SpatialIndex<Geometry>(new DistanceCalculator());
        // Both collaborators are singletons fetched with the same context, so they share state
        // with the rest of the service.
        checkoutManager = CheckoutManager.getInstance(context);
        zonePersistence = ZonePersistence.getInstance(context);

        // With a null context the engine registers no listeners and gets no callbacks, so
        // evaluation only happens through direct calls.
        if(context != null) {
            // Beacon callbacks are requested only when the device reports Bluetooth LE support.
            if(LocationEngine2.getInstance(context).isBluetoothLeAvailable()) {
                LocationEngine2.getInstance(context).addBeaconListener(this);
            }
            LocationEngine2.getInstance(context).addListener(this);
        }
    }

    /**
     * Runs the actions of a triggered zone and notifies the application listeners.
     */
    private TriggerRecord notifyZoneTriggered(Rule rule, Collection<RuleAction> actions, ISpatialObject hitObject,
                                              RuleElement hitElement, boolean isCheckOut, TrackedLocation eventLocation) {
        // Stays null unless an action is a ZoneDefinition, so callers get null when the zone has
        // no definition among its actions.
        TriggerRecord triggerRecord = null;

        // May be null when the rule's zone id has no entry in zoneInfos; the event then carries no
        // zone info.
        ZoneInfo zoneInfo = findZoneInfo(ZoneUtils.getZoneId(rule));

        ZoneEvent zoneEvent = new ZoneEvent();
        zoneEvent.setZoneInfo(zoneInfo);
        zoneEvent.setLocation(eventLocation);
        zoneEvent.setRuleName(rule.getName());

        // The hit object's type picks the fields: fences fill fence, fence id and application id;
        // beacons fill beacon, proximity and beacon id. A beacon hit needs the hit element to be a
        // BeaconRuleElement, or the cast fails.
        if(hitObject instanceof Fence) {
            zoneEvent.setFence((Fence) hitObject);
            zoneEvent.setFenceId(((Fence) hitObject).getID());
            zoneEvent.setApplicationId(((Fence) hitObject).getApplicationId());
        } else if(hitObject instanceof Beacon) {
            BeaconRuleElement hitBeacon = (BeaconRuleElement) hitElement;
            zoneEvent.setBeacon((Beacon) hitObject);
            zoneEvent.setProximity(hitBeacon.getProximity());
            zoneEvent.setBeaconId(((Beacon) hitObject).getID());
        }

        // Every action starts its own NotificationTask; the ZoneDefinition and NotificationAction
        // branches below add work on top of that.
        for(RuleAction ruleAction : actions) {

            NotificationTask task = new NotificationTask(context, ruleAction, zoneEvent);
            task.start();

            // Only the first ZoneDefinition creates a trigger record and starts a checkout task;
            // later ones see a non-null record and are skipped.
            if(ruleAction instanceof ZoneDefinition && triggerRecord == null) {
                triggerRecord = CheckoutRecorder.getInstance(context).createRecord(zoneEvent);
                CheckoutTask checkoutTask = new CheckoutTask(context, triggerRecord);
                checkoutTask.start();
            } else if(ruleAction instanceof NotificationAction) {
                // Custom data of the notification is passed to every registered application
                // listener; null listeners are skipped.
                Map<String, String> customProperties = ((NotificationAction) ruleAction).getCustomData();
                for(ApplicationNotificationListener listener: ServiceManager.getInstance(context).getApplicationNotificationListeners()) {
                    if (listener != null) {
                        // Beacon events report the beacon's stored position, with both middle
                        // values set to -1.0 and the current wall-clock time, rather than the
                        // device fix.
                        if(zoneEvent.getBeacon() != null) {
                            BeaconInfo beaconInfo = ZoneUtils.toBeaconInfo(zoneEvent.getBeacon());

                            Point point = zoneEvent.getBeacon().getPosition().getPoint();
                            LocationInfo locationInfo = new LocationInfo(point.getLatitude(), point.getLongitude(), -1.0, -1.0, new Date().getTime());

                            listener.onCheckIntoBeacon(beaconInfo, zoneEvent.getZoneInfo(), locationInfo, zoneEvent.getProximity(), customProperties, isCheckOut);
                        } else {
                            // Fence events report the fix that triggered the evaluation.
                            LocationInfo locationInfo = new LocationInfo(eventLocation);

                            // line fences never check out
                            boolean fenceCheckOut = isCheckOut && !(zoneEvent.getFence().getGeometry() instanceof LineString);

                            listener.onCheckIntoFence(zoneEvent.getFence(), zoneEvent.getZoneInfo(), locationInfo, customProperties, fenceCheckOut);
                        }
                    }
                }
            }
        }

        // Callers store this on the ZoneHit so checkout can refer back to the trigger.
        return triggerRecord;
    }

    /**
     * Lazily creates the engine without synchronization; the context of the first call is kept and
     * later contexts are ignored until release clears the instance.
     */
    static ZoneRuleEngine getInstance(Context context) {
        if(instance == null) {
            instance = new ZoneRuleEngine(context);
        }
        return instance;
    }

    /**
     * Finds the rules containing fences that intersect with any
     * of the specified geometries
     */
    private ArrayList<ZoneHit> findZonesForGeometries(Collection<Geometry> geometries, boolean checkConditions) {

        // Keyed by zone id, so rules that share a zone merge into one ZoneHit holding all their
        // rules, elements and spatial objects.
        Map<String,ZoneHit> result = new HashMap<String, ZoneHit>();

        for (Geometry geometry : geometries) {

            // The index can return rules whose other fences also match, so the element loop below
            // keeps only elements whose fence geometry is this exact object.
            Set<Rule> hitRules = geometryIndex.getRules(geometry);

            for (Rule hitRule : hitRules) {

                Set<RuleElement> hitElements = ZoneUtils.getRuleElements(hitRule);

                for(RuleElement hitElement: hitElements) {

                    if (hitElement instanceof FenceRuleElement) {
                        FenceRuleElement hitFenceRule = (FenceRuleElement)hitElement;
                        // Identity comparison: the geometry from the spatial index must be the
                        // same instance that registerGeometries stored.
                        if (hitFenceRule.getFence().getGeometry() == geometry) {

                            // When conditions are checked, a rule whose root condition isn't
                            // satisfied adds nothing to its zone's hit, though other rules of the
                            // zone still may.
                            if(checkConditions) {

                                if (!hitRule.getCondition().isSatisfied()) {
                                    continue;
                                }
                            }

                            String zoneId = ZoneUtils.getZoneId(hitRule);
                            ZoneHit hit;

                            if(result.containsKey(zoneId)) {
                                hit = result.get(zoneId);
                            } else {
                                // The flag records whether this hit came from a condition-checked
                                // search.
                                hit = new ZoneHit();
                                hit.setConditionsChecked(checkConditions);
                            }

                            hit.addRuleElement(hitElement);
                            hit.addRule(hitRule);
                            hit.addSpatialObject(hitElement.getSpatialObject());
                            // Putting the same hit again is harmless; it keeps the first-seen hit
                            // object for the zone.
                            result.put(zoneId, hit);
                        }
                    }
                }
            }
        }

        // Order of the hits follows the HashMap, so it isn't the order of the geometries.
        return new ArrayList<ZoneHit>(result.values());
    }

    /**
     * Removes the zone entry times that have expired
     */
    private void removeExpiredZones(long currentTimeMS) {

        // An entry expires when the current time reaches its stored time; for example an entry of
        // 5000 is removed at time 5000 and kept at 4999.
        if (!zoneEnterTimes.isEmpty()) {
            for (Map.Entry<String, Long> entry : zoneEnterTimes.entrySet()) {
                if (currentTimeMS >= entry.getValue()) {
                    zoneEnterTimes.remove(entry.getKey());
                }
            }
        }
    }

    /**
     * Strips beacon elements from a condition tree in place, recursing through compound conditions
     * and time groups; inside a time group only direct children are checked. A root that is itself
     * a beacon element is handled by setRuleSet.
     */
    private void removeBeaconElements(RuleCondition ruleCondition) {
        if(ruleCondition instanceof CompoundCondition) {
            Iterator<RuleCondition> iterator =  ((CompoundCondition) ruleCondition).getConditions().iterator();

            while(iterator.hasNext()) {
                RuleCondition childCondition = iterator.next();
                if(childCondition instanceof BeaconRuleElement) {
                    iterator.remove();
                } else if(childCondition instanceof CompoundCondition || childCondition instanceof TimeGroupCondition) {
                    removeBeaconElements(childCondition);
                }
            }
        } else if(ruleCondition  instanceof TimeGroupCondition) {
            Iterator<RuleCondition> iterator = ((TimeGroupCondition) ruleCondition).getConditions().iterator();

            while(iterator.hasNext()) {
                RuleCondition childCondition = iterator.next();
                if(childCondition instanceof BeaconRuleElement) {
                    iterator.remove();
                }
            }
        }

    }

    private void updateHitFences(Collection<Geometry> hitGeometries) {
        // Replaced rather than cleared, so a reference taken by another thread keeps the old
        // contents.
        hitFences = new HashSet<Fence>();

        if(hitGeometries != null) {
            for (Geometry geometry : hitGeometries) {
                // Uses the same rule lookup and identity match as findZonesForGeometries, but
                // ignores conditions and zone state, so every fence whose geometry was hit is
                // recorded.
                Set<Rule> hitRules = geometryIndex.getRules(geometry);

                for (Rule hitRule : hitRules) {
                    Set<RuleElement> hitElements = ZoneUtils.getRuleElements(hitRule);

                    for(RuleElement hitElement: hitElements) {

                        if (hitElement instanceof FenceRuleElement) {
                            FenceRuleElement hitFence = (FenceRuleElement)hitElement;
                            if (hitFence.getFence().getGeometry() == geometry) {
                                hitFences.add(hitFence.getFence());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Update the geometry index so that it maps the specified set of RuleElements to the parent Rule;
     */
    private void registerGeometries(Set<RuleElement> ruleElements, Rule parentRule) {

        // Fences are keyed by their geometry and beacons by the beacon object; other element types
        // are not indexed.
        for(RuleElement ruleElement: ruleElements) {
            if(ruleElement instanceof FenceRuleElement) {
                FenceRuleElement fenceRuleElement = (FenceRuleElement)ruleElement;
                Geometry geometry = fenceRuleElement.getFence().getGeometry();
                geometryIndex.addRule(geometry, parentRule);
            } else if(ruleElement instanceof BeaconRuleElement) {
                BeaconRuleElement beaconRuleElement = (BeaconRuleElement)ruleElement;
                Beacon beacon = beaconRuleElement.getBeacon();
                geometryIndex.addRule(beacon, parentRule);
            }
        }
    }

    /**
     * Synchronized on the engine in addition to the lock its callers hold; returns every rule of
     * each unblocked zone, or null when no zone passes.
     */
    private synchronized ArrayList<Rule> processZoneHits(Collection<ZoneHit> zoneHits, long currentTime, boolean firstZone) {

        ArrayList<Rule> triggeredRules = null;

        for(ZoneHit hit: zoneHits) {

            // The first rule of the hit stands for the zone: its zone id, daily flag and timeout
            // are used for the whole hit.
            Rule hitRule = hit.getRules().iterator().next();
            String hitZoneId = ZoneUtils.getZoneId(hitRule);

            // Blocked zones, those with a pending expiry or disabled, are skipped entirely and add
            // nothing to the result.
            if(!isZoneBlocked(hitZoneId)) {

                Set<RuleAction> hitActions = new HashSet<RuleAction>();

                // Every rule of the zone counts as triggered, and their actions are merged in a
                // set so an action shared by rules runs once.
                for (Rule rule : hit.getRules()) {

                    if (triggeredRules == null) {
                        triggeredRules = new ArrayList<Rule>();
                    }

                    triggeredRules.add(rule);

                    hitActions.addAll(rule.getActions());
                }

                // A zone whose rules have no actions is reported as triggered but gets no
                // notification, checkout or expiry entry.
                if (hitActions.size() > 0) {
                    // Only the first element and spatial object are reported, so a zone hit by
                    // several fences notifies for one of them.
                    RuleElement hitElement = hit.getRuleElements().iterator().next();
                    ISpatialObject hitObject = hit.getSpatialObjects().iterator().next();
                    // Daily zones are the ones that check out; the flag is also passed as the
                    // check-out argument to the listeners.
                    boolean isCheckedOut = ZoneUtils.isDaily(hitRule);

                    // When firstZone is false, checkout registration and the expiry entry still
                    // happen but no actions run.
                    if (firstZone) {
                        TriggerRecord triggerRecord = notifyZoneTriggered(hitRule, hitActions, hitObject, hitElement, isCheckedOut, lastLocation);
                        if (triggerRecord != null) {
                            hit.setTriggerRecord(triggerRecord);

                            DebugLog.log(
                                    "SDK_Zone_Triggered, " + triggerRecord.getZoneName() + ", " + triggerRecord.getFenceName(),
                                    "sdk",
                                    this.context,
                                    true,
                                    true);
                        }
                    }
                    if (isCheckedOut) {

                        // Line fences are not registered for checkout, matching
                        // notifyZoneTriggered where they never report a check-out.
                        if (hit.getSpatialObjects().iterator().next() instanceof Fence &&
                                !(hit.getSpatialObjects().iterator().next().getGeometry() instanceof LineString)) {
                            checkoutManager.addCheckoutFence(hit);

                        } else if (hit.getSpatialObjects().iterator().next() instanceof Beacon) {
                            checkoutManager.addCheckoutBeacon(hit);
                        }
                    }

                    long timeout;
                    if (isCheckedOut) {
                        // one day (86400000 ms) for daily zones, the zone can't trigger again until this time has passed
                        timeout = 86400000L;
                    } else {
                        // For other zones the rule's timeout in seconds becomes ms; for example
                        // 300 s gives 300000 ms.
                        timeout = (long) ZoneUtils.getTimeoutSeconds(hit.getRules().iterator().next()) * 1000L;
                    }

                    // With currentTime 1000000 and a 300 s timeout the zone is blocked until
                    // 1300000; removeExpiredZones frees it once a later evaluation reaches that
                    // time.
                    long expiryTime = currentTime + timeout;
                    zoneEnterTimes.put(ZoneUtils.getZoneId(hit.getRules().iterator().next()), expiryTime);

                    // Saved after every triggered zone, so the expiry survives a restart.
                    zonePersistence.save();
                }

            }
        }

        return triggeredRules;
    }

    /**
     * Finds the rules containing beacons of the specified sightings
     */
    private ArrayList<ZoneHit> findZonesForBeacons(Collection<BeaconSighting> beaconSightings, boolean checkConditions) {

        // Mirrors findZonesForGeometries but matches beacon elements to the sighted beacon by
        // object identity, grouping hits by zone id.
        Map<String,ZoneHit> result = new HashMap<String, ZoneHit>();

        for (BeaconSighting beaconSighting : beaconSightings) {

            Set<Rule> hitRules = geometryIndex.getRules(beaconSighting.getBeacon());

            for (Rule hitRule : hitRules) {

                Set<RuleElement> hitElements = ZoneUtils.getRuleElements(hitRule);

                for(RuleElement hitElement: hitElements) {

                    if (hitElement instanceof BeaconRuleElement) {
                        BeaconRuleElement hitBeaconRule = (BeaconRuleElement)hitElement;
                        if (hitBeaconRule.getBeacon() == beaconSighting.getBeacon()) {

                            if(checkConditions) {
                                if (!hitRule.getCondition().isSatisfied()) {
                                    continue;
                                }
                            }

                            String zoneId = ZoneUtils.getZoneId(hitRule);
                            ZoneHit hit;

                            if(result.containsKey(zoneId)) {
                                hit = result.get(zoneId);
                            } else {
                                hit = new ZoneHit();
                                hit.setConditionsChecked(checkConditions);
                            }

                            hit.addRuleElement(hitElement);
                            hit.addRule(hitRule);
                            hit.addSpatialObject(hitElement.getSpatialObject());
                            result.put(zoneId, hit);
                        }
                    }
                }
            }
        }

        return new ArrayList<ZoneHit>(result.values());
    }

    /**
     * Attaches the engine's listeners to the conditions of a rule tree.
     */
    private void attachListeners(RuleCondition ruleCondition) {
        // Recurses only through compound conditions; a time group gets the time listener itself,
        // but its children are not visited here.
        if (ruleCondition != null) {
            if (ruleCondition instanceof CompoundCondition) {
                for (RuleCondition childCondition : ((CompoundCondition) ruleCondition).getConditions()) {
                    attachListeners(childCondition);
                }
            } else if (ruleCondition instanceof FenceRuleElement) {
                ((FenceRuleElement) ruleCondition).addListener(RuleElementType.Fences.toString(), fenceListener);
            } else if (ruleCondition instanceof BeaconRuleElement) {
                ((BeaconRuleElement) ruleCondition).addListener(RuleElementType.Beacons.toString(), beaconListener);
            } else if (ruleCondition instanceof TimeGroupCondition) {
                ((TimeGroupCondition) ruleCondition).addListener(RuleElementType.Time.toString(), timeListener);
            } else if (ruleCondition instanceof TimeWindowCondition) {
                ((TimeWindowCondition) ruleCondition).addListener(RuleElementType.Time.toString(), timeListener);
            } else if (ruleCondition instanceof ElapsedCondition) {
                ((ElapsedCondition) ruleCondition).addListener(RuleElementType.Time.toString(), timeListener);
            } else if (ruleCondition instanceof ScheduleCondition) {
                ((ScheduleCondition) ruleCondition).addListener(RuleElementType.Time.toString(), timeListener);
            } else if (ruleCondition instanceof BearingCondition) {
                ((BearingCondition) ruleCondition).addListener(RuleElementType.Bearing.toString(), bearingListener);
            } else if (ruleCondition instanceof SpeedCondition) {
                ((SpeedCondition) ruleCondition).addListener(RuleElementType.Speed.toString(), speedListener);
            }
        }
    }

    private void updateHitBeacons(Collection<BeaconSighting> hitSightings) {
        // Replaced by a new set holding the given sightings.
        hitBeacons = new HashSet<BeaconSighting>();
        hitBeacons.addAll(hitSightings);
    }

    /**
     * Returns true when the zone has a pending expiry or is not enabled; a zone id with no
     * ZoneInfo counts as not enabled and so as blocked.
     */
    private boolean isZoneBlocked(String zoneId) {
        boolean block = false;

        synchronized(lock) {
            block = block || zoneEnterTimes.containsKey(zoneId);

            if (!block && isZoneEnabled(zoneId)) {
                return false;
            }
        }

        return true;
    }

    /**
     * An empty set yields true; once one condition is false the && stops further isSatisfied
     * calls.
     */
    private boolean areRulesSatisfied(Set<RuleCondition> ruleConditions) {
        boolean result = true;

        for (RuleCondition ruleCondition : ruleConditions) {
            result = result && ruleCondition.isSatisfied();
        }
        return result;
    }

    /**
     * Unknown zone ids return false.
     */
    private boolean isZoneEnabled(String zoneId) {
        boolean ret = false;
        ZoneInfo zoneInfo = findZoneInfo(zoneId);

        if(zoneInfo != null) {
            ret = zoneInfo.isZoneEnabled();
        }

        return ret;
    }

    /**
     * These getters read the user config on every call, so config changes take effect at the next
     * evaluation.
     */
    private double getAccuracyLimit() {
        return LocationEngine2.getInstance(context).getUserConfig().getAccuracyLimit();
    }

    private double getHighAccuracyLimit() {
        return LocationEngine2.getInstance(context).getUserConfig().getHighAccuracyLimit();
    }

    private double getFenceRadiusFactor() {
        return LocationEngine2.getInstance(context).getUserConfig().getFenceRadiusFactor();
    }

    private double getMaxFenceRadius() {
        return LocationEngine2.getInstance(context).getUserConfig().getMaxFenceRadius();
    }

    /**
     * Linear search returning the first zone info whose id equals the argument, or null.
     */
    ZoneInfo findZoneInfo(String zoneId) {
        for(ZoneInfo zoneInfo: zoneInfos) {
            if(zoneInfo.getZoneId().equals(zoneId)) {
                return zoneInfo;
            }
        }

        return null;
    }

    /**
     * Chooses which fence checks a fix deserves, runs them against the fence indexes and passes
     * condition-checked zone hits to processZoneHits. With firstHits false, zones are recorded and
     * blocked but no actions run.
     */
    synchronized ArrayList<Rule> evaluateLocation(TrackedLocation trackedLocation, boolean firstHits) {

        synchronized(lock) {

            // Expired entries are removed before matching, so a zone whose block ended at or
            // before this fix can trigger again now.
            lastEvaluationTime = trackedLocation.getTimestamp();

            removeExpiredZones(trackedLocation.getTimestamp());

            double accuracyLimit = getAccuracyLimit();

            // A fix counts as accurate only when it doesn't come from the network provider and its
            // accuracy is within the user limit.
            if (!trackedLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER) && trackedLocation.getAccuracy() <= accuracyLimit) {
                lastAccurateTime = trackedLocation.getTimestamp();
            }

            if (previousLocation != null && (trackedLocation.getTimestamp() - previousLocation.getTimestamp() > 20000)) {
                // don't calculate segments for locations from different session
                previousLocation = null;
            }

            // Bit 0x01 checks high-accuracy fences along the segment from the previous point, 0x02
            // checks them at the current point only, and 0x04 checks low-accuracy fences within
            // the accuracy circle.
            byte fenceTypeChecks = 0x00;

            if (!trackedLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                if (trackedLocation.getAccuracy() <= accuracyLimit) {
                    // An accurate fix with no previous point, or at least 5 m from it, gets 0x05:
                    // the segment check plus the low-accuracy check.
                    if (previousLocation == null || previousLocation.distanceTo(trackedLocation) >= 5.0) {
                        // check standard fences along the segment and low accuracy fences
                        fenceTypeChecks |= 0x05;
                    }
                }
                // check the current position if there haven't been any recent speed location fixes
                if (fenceTypeChecks == 0x00 && context != null) {

                    long lastSpeedTime = PointService.getInstance(context).getLastSpeedUpdateTime();
                    // Needs speed updates to have happened, more than 20 s since the later of the
                    // last speed update and the last accurate fix, and accuracy within the
                    // high-accuracy limit; for example last speed 100000, last accurate 110000 and
                    // a fix at 135000 give 25000 > 20000, so 0x06 is set.
                    if (lastSpeedTime > 0 &&
                            (trackedLocation.getTimestamp() - Math.max(lastSpeedTime, lastAccurateTime) > 20000) &&
                            trackedLocation.getAccuracy() <= getHighAccuracyLimit()) {

                        fenceTypeChecks |= 0x06;
                    }
                }
                // Any remaining non-network fix, such as one under 5 m from the previous point,
                // checks only low-accuracy fences.
                if (fenceTypeChecks == 0x00) {
                    fenceTypeChecks |= 0x04;
                }
            } else {
                // Network fixes break the segment and check only low-accuracy fences.
                previousLocation = null;
                fenceTypeChecks |= 0x04;
            }

            Collection<Geometry> hitGeometriesHigh = null;
            Collection<Geometry> hitGeometriesLow = null;

            Point loc = trackedLocation.getPoint();

            if ((fenceTypeChecks & 0x01) > 0) {
                // low latency speed updates -> check from last position to current position
                Point prevLoc = previousLocation == null ? null : previousLocation.getPoint();
                // With no previous point the query is the point itself; otherwise a two-point
                // line, so fences crossed between fixes are still hit.
                Geometry locGeom = prevLoc == null ? loc : new LineString(prevLoc, loc);

                // The segment start moves only when this check runs, so steps shorter than 5 m
                // keep the older anchor until the total reaches 5 m.
                previousLocation = trackedLocation;

                hitGeometriesHigh = highAccuracyIndex.findIntersecting(locGeom);
            }

            // The code above never sets 0x01 and 0x02 together, so this doesn't overwrite a
            // segment result.
            if ((fenceTypeChecks & 0x02) > 0) {
                // fresh standard updates only -> check current position only
                hitGeometriesHigh = highAccuracyIndex.findIntersecting(loc);
            }

            if ((fenceTypeChecks & 0x04) > 0) {
                // check a circle with the location's accuracy as radius
                Geometry query = new Circle(loc, trackedLocation.getAccuracy());
                // Low-accuracy fences must lie within the circle whose radius is the fix accuracy,
                // not just touch it.
                hitGeometriesLow = lowAccuracyIndex.findWithin(query);
            }

            DebugLog.log("EE evaluateRuleSet(): fTC=" + fenceTypeChecks + " hitGeometriesHigh=" + (hitGeometriesHigh == null ? "null" : hitGeometriesHigh.size()) + " hitGeometriesLow=" + (hitGeometriesLow == null ? "null" : hitGeometriesLow.size()),
                    "sdk", 
                    context,
                    true,
                    true);

            // High and low results are merged into one collection so both feed the same zone
            // lookup.
            if(hitGeometriesHigh == null) {
                hitGeometriesHigh = new HashSet<>();
            }

            if(hitGeometriesLow != null) {
                hitGeometriesHigh.addAll(hitGeometriesLow);
            }

            // The hit fences are recorded before conditions are checked, so they include fences of
            // blocked or unsatisfied zones.
            updateHitFences(hitGeometriesHigh);

            if (hitGeometriesHigh != null) {

                // Conditions are checked here, unlike the hasHitZone lookup.
                Collection<ZoneHit> zoneHits = findZonesForGeometries(hitGeometriesHigh, true);

                return processZoneHits(zoneHits, trackedLocation.getTimestamp(), firstHits);
            }
        }

        return null;
    }

    /**
     * Beacon version of evaluateLocation: clears expired blocks, records the sightings, matches
     * them to beacon elements and processes the resulting zone hits at the sighting time.
     */
    synchronized ArrayList<Rule> evaluateBeacons(Collection<BeaconSighting> hitSightings, long time, boolean firstHits) {
        synchronized(lock) {
            lastEvaluationTime = time;

            removeExpiredZones(time);
            updateHitBeacons(hitSightings);

            if(hitSightings != null) {
                ArrayList<ZoneHit> zoneHits = findZonesForBeacons(hitSightings, true);

                return processZoneHits(zoneHits, time, firstHits);
            }
        }

        return null;
    }

    /**
     * Returns the beacons of the rule set whose geometry lies in a search circle around the fix,
     * or null when none match.
     */
    HashSet<Beacon> findNearbyBeacons(TrackedLocation trackedLocation) {
        HashSet<Beacon> nearbyBeacons = null;

        synchronized (lock) {

            Collection<Geometry> hitGeometries = null;
            double accuracy = trackedLocation.getAccuracy();
            // The radius is the larger of factor times accuracy and the configured maximum; for
            // example factor 2 and accuracy 30 give 60, a maximum of 100 wins, and the query
            // radius becomes 100 + 30 = 130.
            double browseRadius = getFenceRadiusFactor() * accuracy;
            double maxBrowseRadius = getMaxFenceRadius();

            if (maxBrowseRadius > browseRadius) {
                browseRadius = maxBrowseRadius;
            }

            Circle query = new Circle(trackedLocation.getPoint(), browseRadius + trackedLocation.getAccuracy());

            // Clears expired blocks as a side effect, though the result doesn't depend on them.
            removeExpiredZones(trackedLocation.getTimestamp());

            hitGeometries = beaconIndex.findIntersecting(query);

            if (hitGeometries != null) {

                for(Geometry hitGeometry: hitGeometries) {

                    // Each hit geometry is compared to every beacon element of every rule with
                    // equals, not identity, and the set drops duplicates.
                    for(Rule rule: ruleSet) {

                        Set<RuleElement> ruleElements = ZoneUtils.getRuleElements(rule);

                        for(RuleElement ruleElement: ruleElements) {
                            if (ruleElement instanceof BeaconRuleElement) {
                                Beacon beacon = ((BeaconRuleElement) ruleElement).getBeacon();

                                if(beacon.getGeometry().equals(hitGeometry)) {
                                    if(nearbyBeacons == null) {
                                        nearbyBeacons = new HashSet<Beacon>();
                                    }

                                    nearbyBeacons.add(beacon);
                                }

                            }
                        }
                    }
                }

            }

        }
        return nearbyBeacons;
    }

    /**
     * Tears down the engine, its checkout manager and spatial indexes.
     */
    void release() {

        if (context != null) {
            EngineScheduler.getInstance(context).stop();
        }

        if (checkoutManager != null) {
            checkoutManager.reset();
            checkoutManager = null;
        }

        if(highAccuracyIndex != null) {
            highAccuracyIndex.clear();
            highAccuracyIndex = null;
        }

        if(lowAccuracyIndex != null) {
            lowAccuracyIndex.clear();
            lowAccuracyIndex = null;
        }

        if(beaconIndex != null) {
            beaconIndex.clear();
            beaconIndex = null;
        }

        if(zonePersistence != null) {
            zonePersistence.release();
        }

        instance = null;
    }

    @Override
    public void onLocationUpdate(Location location) {

        DebugLog.log("EE onLocationChanged()", "sdk", this.context, false, false);

        // lastLocation is set before evaluating because processZoneHits reads it as the event
        // location.
        TrackedLocation tl = new TrackedLocation(location);

        lastLocation = tl;

        // Entries are evaluated first, then the checkout manager is asked whether any checked-in
        // zone has been left.
        evaluateLocation(tl, true);
        evaluateZoneHits(tl, true);
    }

    /**
     * Updates the matching zone info and saves it, then records the override in the store so the
     * next setRuleSet applies it again; an unknown id changes no zone info but is still stored.
     */
    void setZoneDisabledByApplication(String zoneId, boolean disabled) {

        for(ZoneInfo zoneInfo : zoneInfos) {
            if(zoneId.equals(zoneInfo.getZoneId())) {
                if(disabled) {
                    zoneInfo.disableZone();
                } else {
                    zoneInfo.enableZone();
                }
                ZonePersistence.getInstance(this.context).save();
                break;
            }
        }

        if(context != null) {
            try {
                if(disabled) {
                    ZoneOverrideStore.getInstance(context).addDisabledZone(zoneId);
                } else {
                    ZoneOverrideStore.getInstance(context).removeDisabledZone(zoneId);
                }
            } catch (ZoneStoreException zse) {
                // Store failures are only logged, so the in-memory state and the store can differ.
                android.util.Log.e(TAG, "setZoneDisableByApplication(): " + zse);
            }
        }
    }

    @Override
    public void onBeaconsDiscovered(Collection<BeaconSighting> beaconSightings, Location location) {

        DebugLog.log("EE onBeaconsDiscovered(): hB=" + beaconSightings.size(), "sdk", this.context, true, true);

        // Beacon events use the location that came with the sightings, and its time becomes the
        // evaluation time.
        lastLocation = new TrackedLocation(location);

        evaluateBeacons(beaconSightings, location.getTime(), true);
    }

    /**
     * Replaces all rule state: copies the rules, rebuilds the geometry map and indexes, attaches
     * listeners, rebuilds zone infos with stored overrides, notifies listeners and refreshes
     * checkout times.
     */
    void setRuleSet(Set<Rule> rules) {

        ArrayList<String> zoneIds = new ArrayList<String>();

        DebugLog.log("EE setRuleSet()", "sdk", this.context, false, false);

        synchronized(lock) {

            ruleSet = new HashSet<Rule>(rules);

            hasBeaconZones = false;
            // The indexes are cleared in place rather than replaced, since they keep this engine
            // as their rule.
            geometryIndex = new GeometryIndex();
            highAccuracyIndex.clear();
            lowAccuracyIndex.clear();
            beaconIndex.clear();

            SpatialStats stats = new SpatialStats();
            // Without a context the device is assumed to support Bluetooth LE, so beacon elements
            // are kept.
            boolean isBLEDevice = true;

            if (context != null) {
                isBLEDevice = LocationEngine2.getInstance(context).isBluetoothLeAvailable();
            }

            // Iterates a copy because beacon-only rules are removed from ruleSet inside the loop.
            for (Rule currentRule : new ArrayList<Rule>(ruleSet)) {
                RuleCondition ruleRoot = currentRule.getCondition();

                if(!isBLEDevice) {

                    // A rule whose root is a beacon element has nothing left without beacons, so
                    // it is dropped; others keep their non-beacon conditions.
                    if(ruleRoot instanceof BeaconRuleElement) {
                        ruleSet.remove(currentRule);
                        continue;
                    } else {
                        removeBeaconElements(ruleRoot);
                    }
                }

                attachListeners(currentRule.getCondition());
                Set<RuleElement> ruleElements = ZoneUtils.getRuleElements(currentRule);
                // Every rule is registered in the geometry map, even when its zone's geometries
                // were already indexed.
                registerGeometries(ruleElements, currentRule);

                String zoneId = ZoneUtils.getZoneId(currentRule);

                // Geometries are added to the spatial indexes only for the first rule seen with
                // each zone id; later rules of that zone rely on the geometry map alone.
                if (!zoneIds.contains(zoneId)) {

                    for(RuleElement ruleElement: ruleElements) {
                        if(ruleElement instanceof FenceRuleElement) {
                            Fence fence = ((FenceRuleElement) ruleElement).getFence();

                            Geometry geometry = fence.getGeometry();

                            // Unset accuracy is treated as High; any other accuracy value is not
                            // indexed.
                            if (fence.getAccuracy() == Fence.Accuracy.High ||
                                fence.getAccuracy() == null) {
                                highAccuracyIndex.add(geometry);
                            } else if (fence.getAccuracy() == Fence.Accuracy.Low) {
                                lowAccuracyIndex.add(geometry);
                            }

                            DebugLog.log("EE setRuleSet(): geometry=" + GeometryFormatter.format(geometry, currentRule.getName()), "sdk", this.context, false, true);

                        } else if(ruleElement instanceof BeaconRuleElement) {
                            // Beacon geometries are indexed only on devices with Bluetooth LE.
                            if(isBLEDevice) {
                                Beacon beacon = ((BeaconRuleElement) ruleElement).getBeacon();

                                Geometry geometry = beacon.getGeometry();

                                beaconIndex.add(geometry);
                            }
                        }
                    }

                    zoneIds.add(zoneId);
                }
            }


            ArrayList<String> disabledZones = null;
            if(context != null) {
                disabledZones = ZoneOverrideStore.getInstance(context).getDisabledZones();
            } else {
                disabledZones = new ArrayList<String>();
            }

            zoneInfos.clear();

            for (Rule currentRule : ruleSet) {

                ZoneDefinition zoneDef = ZoneUtils.getZoneDefinition(currentRule);
                ZoneInfo newZone = new ZoneInfo(zoneDef.getZoneId());
                // The contains check on a zone info built from the id alone keeps one entry per
                // zone, as ZoneInfo equality defines it.
                if(!zoneInfos.contains(newZone)) {
                    newZone.setZoneName(zoneDef.getZoneName());
                    newZone.setDescription(zoneDef.getDescription());
                    newZone.setCheckOut(zoneDef.getCheckOut());

                    Set<RuleElement> ruleElements = ZoneUtils.getRuleElements(currentRule);

                    for(RuleElement ruleElement: ruleElements) {
                        if(ruleElement instanceof FenceRuleElement) {
                            Fence fence = ((FenceRuleElement) ruleElement).getFence();
                            newZone.addFence(fence);
                        } else if(ruleElement instanceof BeaconRuleElement) {
                            Beacon beacon = ((BeaconRuleElement) ruleElement).getBeacon();
                            // Beacons without a MAC address are left out of the zone info and
                            // don't set hasBeaconZones.
                            if(beacon.getMacAddress() != null && beacon.getMacAddress().length() > 0) {
                                newZone.addBeacon(ZoneUtils.toBeaconInfo(beacon));
                                hasBeaconZones = true;
                            }
                        }
                    }

                    // Overrides from the store are reapplied here, since zone infos are rebuilt
                    // from scratch.
                    if(disabledZones.contains(zoneDef.getZoneId())) {
                        newZone.disableZone();
                    }

                    zoneInfos.add(newZone);
                }
            }

            if(context != null) {

                ServiceManager.getInstance(context).setZoneInfos(zoneInfos);

                for (ServiceStatusListener listener: ServiceManager.getInstance(context).getServiceStatusListeners()) {
                    listener.onRuleUpdate(zoneInfos);
                }
            }

            // The checkout manager gets the live expiry map, so its changes are seen by this
            // engine.
            checkoutManager.updateCheckoutTimes(ruleSet, zoneEnterTimes);

            DebugLog.log("EE setRuleSet(): rules=" + ruleSet.size() + " fencesHigh=" + highAccuracyIndex.size() + " fencesLow=" + lowAccuracyIndex.size(), "sdk", this.context, true, true);
        }
    }

    /**
     * Suspending unregisters both callbacks; resuming registers them again, prunes persisted data
     * before the last fix's time and re-evaluates that fix at once.
     */
    synchronized void setSuspended(boolean suspend) {
        if (suspend) {
            LocationEngine2.getInstance(context).removeListener(this);
            if(LocationEngine2.getInstance(context).isBluetoothLeAvailable()) {
                LocationEngine2.getInstance(context).removeBeaconListener(this);
            }
        } else {
            LocationEngine2.getInstance(context).addListener(this);
            if(LocationEngine2.getInstance(context).isBluetoothLeAvailable()) {
                LocationEngine2.getInstance(context).addBeaconListener(this);
            }
            if (lastLocation != null) {
                zonePersistence.removeBefore(lastLocation.getTimestamp());
                evaluateLocation(lastLocation, true);
            }
        }
    }

    @Override
    public boolean hasHitZone(Geometry geometry) {

        // Called by the fence indexes through the SpatialRule link set in the constructor.
        boolean hitZones = true;
        ArrayList<Geometry> hitGeometries = new ArrayList<Geometry>();
        hitGeometries.add(geometry);
        // Looks up zones without checking conditions; the loop below applies blocking, conditions
        // and enabled state per rule.
        ArrayList<ZoneHit> zoneHits = findZonesForGeometries(hitGeometries, false);

        if(zoneHits != null && zoneHits.size() > 0) {

            boolean blocked;
            boolean rulesSatisfied;
            boolean zoneEnabled;

            Set<Rule> hitRules = new HashSet<Rule>();
            for (ZoneHit zoneHit : zoneHits) {
                hitRules.addAll(zoneHit.getRules());
            }
            Iterator<Rule> iter = hitRules.iterator();

            while (iter.hasNext()) {
                Rule hitRule = iter.next();
                blocked = zoneEnterTimes.containsKey(ZoneUtils.getZoneId(hitRule));

                // Each test runs only if the previous passed: a blocked rule is not checked for
                // conditions, and an unsatisfied rule is not checked for enabled state.
                rulesSatisfied = !blocked && areRulesSatisfied(ZoneUtils.getConditions(hitRule));
                zoneEnabled = rulesSatisfied && isZoneEnabled(ZoneUtils.getZoneId(hitRule));

                if(!zoneEnabled) {
                    // This prunes only the fresh set built above.
                    iter.remove();
                }
            }

            // True when at least one rule of the hit zones is unblocked, satisfied and enabled.
            hitZones = hitRules.size() > 0;
        }

        return hitZones;
    }

    /**
     * Returns the distance from the accuracy circle to the nearest high-accuracy fence, or -1.0
     * when that index is empty.
     */
    double distanceToFence(TrackedLocation trackedLocation) {
        double distance = -1.0d;
        synchronized(lock) {

            lastEvaluationTime = trackedLocation.getTimestamp();

            Circle query = new Circle(trackedLocation.getPoint(), trackedLocation.getAccuracy());

            if (highAccuracyIndex.size() != 0) {

                removeExpiredZones(trackedLocation.getTimestamp());

                Geometry nearestGeometry = highAccuracyIndex.findNearest(query);
                DistanceCalculator calculator = new DistanceCalculator();

                distance = calculator.distance(query, nearestGeometry);
            }
        }
        return distance;
    }

    /**
     * Asks the checkout manager which checked-in zones were left and blocks each for its rule
     * timeout from the fix time; for example a 60 s timeout and a fix at 500000 block the zone
     * until 560000.
     */
    ArrayList<Rule> evaluateZoneHits(TrackedLocation trackedLocation, boolean firstHits) {

        ArrayList<Rule> checkedOutRules = null;

        if(checkoutManager != null) {
            checkedOutRules = checkoutManager.verifyCheckOut(trackedLocation, firstHits);
        }

        if(checkedOutRules != null && checkedOutRules.size() > 0) {

            for(Rule rule: checkedOutRules) {
                long timeout = (long)(1000.0 * ZoneUtils.getTimeoutSeconds(rule));

                long entryTime = trackedLocation.getTimestamp() + timeout;
                zoneEnterTimes.put(ZoneUtils.getZoneId(rule), entryTime);
            }
            zonePersistence.save();
        }

        return checkedOutRules;
    }

    @Override
    public void onBeaconsLost(Collection<BeaconSighting> exitSightings, Location location) {

        // The same blocking as evaluateZoneHits, timed from the location that came with the lost
        // sightings.
        ArrayList<Rule> lostZones = checkoutManager.onBeaconsLost(exitSightings, location, true);

        if(lostZones != null && lostZones.size() > 0) {

            for(Rule rule: lostZones) {
                long timeout = (long)(1000.0 * ZoneUtils.getTimeoutSeconds(rule));

                long entryTime = location.getTime() + timeout;
                zoneEnterTimes.put(ZoneUtils.getZoneId(rule), entryTime);
            }
            zonePersistence.save();
        }

    }

    boolean hasBeaconZones() {
        return hasBeaconZones;
    }

    /**
     * Returns the live map, so callers see and affect the engine's blocking state.
     */
    public Map<String, Long> getZoneEnterTimes() {
        return zoneEnterTimes;
    }

    /**
     * Returns the working set, which may lack beacon-only rules on devices without Bluetooth LE.
     */
    Set<Rule> getRuleSet() {
        return ruleSet;
    }
}
