/*
 * Drives rule downloads from the device's location. Each fix reaching onLocationUpdate is measured
 * against the current geofence circle, and a fix at or beyond 80% of its radius starts a
 * RuleDownloadTask on the executor, with a timeout task armed beside it. A successful download
 * sets the new geofence, may schedule a timed refresh and hands the rules to ZoneRuleEngine. It
 * may also start another download at once, based on circles listed in the response headers.
 * Between downloads, fixes recompute the distance to the fence when warranted, and that distance
 * picks a subscription level that is pushed to every BeaconEventListener. The single instance is
 * created by getInstance, fed by start and torn down by stop.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.geometry.operations.checks.GeometryChecker;
import au.com.melmeren.network.rules.task.result.RuleDownloadResult;
import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.model.geo.Geometry;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.RuleDownloadError;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.rules.model.rule.Rule;
import au.com.melmeren.rules.model.data.RuleSpec;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class LocationEngine implements RuleDownloadListener, EngineListener {

    /**
     * Created lazily. stop resets it to null, so the next getInstance builds a fresh engine with a
     * new executor.
     */
    private static LocationEngine instance;
    /**
     * The fix from which distanceToGeofence was last computed. New satellite fixes are compared
     * with it against the GPS threshold.
     */
    private TrackedLocation lastFix = null;
    /**
     * The fix at which nearby beacons were last evaluated. New satellite fixes are compared with
     * it against the balanced threshold.
     */
    private TrackedLocation lastRecalcFix = null;
    /**
     * -1 means no distance is known. selectMode maps it to the low-power level.
     */
    private double distanceToGeofence = -1;

    private final long ruleRefreshIntervalMs;
    /**
     * While false, shouldReloadRules returns false, so fixes alone never start a download.
     * Downloads then come only from a timed refresh, onNetworkAvailable or
     * checkGeofenceAndRefresh.
     */
    private boolean geofenceActive = true;
    /**
     * Updated only when a fix triggers a reload. Timed refreshes, retries and header-driven
     * refreshes download rules for this position.
     */
    private TrackedLocation currentFix = null;
    /**
     * Starts null while geofenceActive is true, so the very first fix always triggers a download.
     * That first download also sets lastFix and lastRecalcFix, which onLocationUpdate reads
     * afterwards.
     */
    private Circle geofence = null;
    /**
     * Set on failure and cleared by onNetworkAvailable, which retries once per failure.
     */
    private boolean lastRuleDownloadFailed = false;
    private Context appContext;

    /**
     * Kept so RuleDownloadTimeoutTask can remove it from the executor when the timeout fires.
     */
    Thread ruleDownloadTask;
    ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(7);

    /**
     * Ensures the started-successfully broadcast is sent only after the first successful rule
     * download.
     */
    private boolean firstStart = false;
    ZoneRuleEngine zoneRuleEngine = null;
    private CopyOnWriteArrayList<BeaconEventListener> beaconListeners;
    private DeviceStore deviceStore;

    /**
     * The Context is used to build the shared singletons. maxAccuracy comes from LocationCache, or
     * falls back to a fixed 256 when no context is given.
     */
    private LocationEngine(Context context) {
        ruleRefreshIntervalMs = 21600000L;
        zoneRuleEngine = ZoneRuleEngine.getInstance(context);
        beaconListeners = new CopyOnWriteArrayList<>();
        deviceStore = DeviceStore.getInstance(context);
        firstStart = true;
        if(context != null) {
            appContext = context.getApplicationContext();
            maxAccuracy = LocationCache.getInstance(context).getMaxAccuracy();
        }
        else {
            maxAccuracy = 256;
        }
    }

    /**
     * Maps a fence distance to a level, with t the GPS threshold. For t = 100: d = 50 gives GPS, d
     * = 150 gives balanced accuracy, and d = 250 or d = -1 gives balanced power. A negative d
     * other than -1, such as -5, matches no branch and returns NONE.
     */
    private SubscriptionLevel selectMode(double d) {

        SubscriptionLevel mode = SubscriptionLevel.SUBSCRIBED_TO_NONE;

        double thresholdDistance = getGpsThreshold();

        if(  d > thresholdDistance &&  d <= 2.0 * thresholdDistance) {
            // SDK_Mode_Medium
            // close to interest area, but not too close
            mode = SubscriptionLevel.SUBSCRIBED_TO_GPS_BALANCED_ACCURACY;
        } else if (d == -1 || d > (2.0 * thresholdDistance)) {
            // Low Power Mode
            // Far from interest areas, or unbound from region
            mode = SubscriptionLevel.SUBSCRIBED_TO_BALANCED_POWER;
        } else if (d >= 0 && d <= thresholdDistance) {
            // SDK_Mode_High
            // close to interest area
            mode = SubscriptionLevel.SUBSCRIBED_TO_GPS;
        }

        return mode;
    }

    /**
     * The context matters only on the first call; later calls return the existing engine
     * unchanged.
     */
    protected static LocationEngine getInstance(Context context) {
        if(instance == null) {
            instance = new LocationEngine(context);
        }
        return instance;
    }
    private final int maxAccuracy;

    private RunnableScheduledFuture<?> scheduledRuleDownload;
    /**
     * Non-positive delays are ignored. Any pending timed download is replaced, so at most one
     * waits at a time. The task captures currentFix at scheduling time, not when it runs.
     */
    private void scheduleRuleDownload(long dueTimeMs) {
        DebugLog.log("PE scheduleRuleDownload()", "sdk", appContext, true, true);
        // cancel any existing rule downloads
        if (dueTimeMs > 0) {
            // Recording the time at scheduling makes checkGeofenceAndRefresh's one-minute spacing
            // count from now. That suppresses an immediate header-driven download right after a
            // refresh has been scheduled.
            lastDownloadTime = new Date().getTime();
            // note the existing rule set, and schedule a rule refetch
            if (scheduledRuleDownload == null) {
                scheduledRuleDownload = (RunnableScheduledFuture)executor.schedule(
                        new RuleDownloadTask(appContext,
                                this,
                                currentFix,
                                -1,
                                maxAccuracy
                        ),
                        dueTimeMs, TimeUnit.MILLISECONDS);
            } else {

              // Removing the cancelled future keeps it from lingering in the executor's queue.
              scheduledRuleDownload.cancel(true);
              executor.remove(scheduledRuleDownload);

              scheduledRuleDownload = (RunnableScheduledFuture)executor.schedule(
                      new RuleDownloadTask(appContext,
                              this,
                              currentFix,
                              -1,
                              maxAccuracy
                      ),
                      dueTimeMs, TimeUnit.MILLISECONDS);

            }
        }
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in the same process get the
     * error extra.
     */
    private void broadcastError(BDError error){
        Intent intent = new Intent("bluedot_point_service_error");
        intent.putExtra("bluedot_error",
                error);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
    }

    /**
     * setSuspended(true) brackets the rule swap, distance calculation and beacon notification, and
     * is switched off again at the end. The distance uses lastFix while beacons use lastRecalcFix.
     */
    private void startTracking(Set<Rule> rules) {
        zoneRuleEngine.setSuspended(true);
        zoneRuleEngine.setRuleSet(rules);
        // Resubscribes location updates, because startRuleDownload stopped them before the
        // download began.
        PointService.getInstance(appContext).applyLocationMode();
        if(firstStart) {
            // start service successful
            firstStart = false;
            Intent intent = new Intent("bluedot_point_service_started_successful");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
        distanceToGeofence = calculateDistance(lastFix);
        // The BLE service is bound only when the new rule set contains beacon zones.
        if (zoneRuleEngine.hasBeaconZones()) {
            PointService.getInstance(appContext).bindBleService(appContext);
        }
        notifyBeaconDistances(lastRecalcFix);
        zoneRuleEngine.setSuspended(false);
    }

    protected void addBeaconListener(BeaconEventListener beaconListener) {
        this.beaconListeners.add(beaconListener);
    }
    private long lastDownloadTime = 0;
    private static final long MIN_DOWNLOAD_INTERVAL = 60 * 1000;
    private static final long DOWNLOAD_TIMEOUT = 2*60 * 1000;

    /**
     * Stops at the first circle that intersects the current geofence, and returns false for an
     * empty list. Its caller checks geofenceActive first, so geofence has just been set from the
     * response.
     */
    private boolean isInsideAnyCircle(ArrayList<Circle> geofenceCircles) {
        boolean inside = false;
        for(Circle circle: geofenceCircles) {

            inside = new GeometryChecker().intersects(circle,  geofence);

            if(inside) break;
        }
        return inside;
    }

    /**
     * Reads up to ten circles from the keys meanLat0..9, meanLon0..9 and radius0..9, but only when
     * the identifier header matches the expected value. An index with any key missing or
     * unparsable is skipped, because parseDouble throws and the catch clears isCircle. For
     * example, headers for indices 0 and 2 give two circles. The method returns null, not an empty
     * list, when no circle is found.
     */
    private ArrayList<Circle> parseCircles(Map<String, String> internalHeaders) {

        ArrayList<Circle> geofenceCircles = null;

        // parse geofence circles if they exist
        boolean haveCircles = false;
        if(internalHeaders.containsKey("identifier") && internalHeaders.get("identifier").equals("io.bluedot"))
            haveCircles = true;

        if (haveCircles) {
            for(int i = 0;i < 10;i++) {
                boolean isCircle = true;
                double meanLat = 0;
                double meanLon = 0;
                double radius = 0;
                try {
                    meanLat = Double.parseDouble(internalHeaders.get("meanLat" + i));
                    meanLon = Double.parseDouble(internalHeaders.get("meanLon" + i));
                    radius = Double.parseDouble(internalHeaders.get("radius" + i));
                } catch (Exception e) {
                    isCircle = false;
                }
                if(isCircle) {
                    Circle circle = new Circle(meanLat, meanLon, radius);
                    if(geofenceCircles == null) {
                        geofenceCircles = new ArrayList<>();
                    }
                    geofenceCircles.add(circle);
                }
            }
        }

        return geofenceCircles;
    }

    /**
     * Delegates to ZoneRuleEngine. The result is stored in distanceToGeofence and drives
     * selectMode.
     */
    private double calculateDistance(TrackedLocation loc) {
        return ZoneRuleEngine.getInstance(appContext).distanceToFence(loc);

    }

    /**
     * Runs when there is no appContext or Bluetooth LE is available. Each nearby beacon is sent to
     * every listener, so three beacons and two listeners make six calls.
     */
    private void notifyBeaconDistances(TrackedLocation loc) {
        if (appContext == null || LocationEngine2.getInstance(appContext).isBluetoothLeAvailable()) {
            HashSet<Beacon> nearbyBeaconEntries = ZoneRuleEngine.getInstance(appContext).findNearbyBeacons(loc);

            if (nearbyBeaconEntries != null && nearbyBeaconEntries.size() > 0) {
                for (Beacon be : nearbyBeaconEntries) {
                    for (BeaconEventListener beaconListener : beaconListeners) {
                        DebugLog.log("PE calculateDistanceToBeacons() adding " + be.getID(), "sdk", appContext, true, true);
                        beaconListener.onBeaconDiscovered(be);
                    }
                }
            }
        }
    }


    private RunnableScheduledFuture<?> scheduledTimeout;

    /**
     * Does nothing without appContext. Location tracking stops while rules download; startTracking
     * on success or applyLocationMode on failure resumes it. The pending timed refresh is
     * cancelled, since this download supersedes it.
     */
    private void startRuleDownload(TrackedLocation loc) {
        if(appContext != null ) {
            DebugLog.log("PE startRuleDownload()", "sdk", appContext, true, true);
            lastDownloadTime = new Date().getTime();
            PointService.getInstance(appContext).stopLocationTracking();
            // cancel any outstanding rule downloads
            cancelScheduledRuleDownload();

            // get rules from the server
            ruleDownloadTask = new RuleDownloadTask(appContext, this, loc, -1, maxAccuracy);
            // Arming the timeout before submitting the task means a download that finishes at once
            // still finds a timeout for cancelTimeout to cancel.
            scheduleTimeout();
            executor.schedule(ruleDownloadTask,0,TimeUnit.MILLISECONDS);
        }
    }

    private void cancelScheduledRuleDownload() {
        // cancel any outstanding rule downloads

        if (scheduledRuleDownload != null) {
            scheduledRuleDownload.cancel(true);
            executor.remove(scheduledRuleDownload);
        }
    }

    /**
     * Read from the user config on every call, so a config change applies from the next fix.
     */
    private double getGpsThreshold() {
        return  LocationEngine2.getInstance(appContext).getUserConfig().getGpsThreshold();
    }

    private double getBalancedThreshold() {
        return LocationEngine2.getInstance(appContext).getUserConfig().getBalancedThreshold();
    }

    /**
     * The same Runnable is reused for every timeout that scheduleTimeout arms.
     */
    private Runnable timeoutTask = new RuleDownloadTimeoutTask(this);

    /**
     * Seeds the engine with a starting fix, then registers with LocationEngine2 for later updates.
     * If the LocationManager service is unavailable, it reports error 9906 and does not register.
     */
    void start(){
        LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        if(manager != null)
        {
            LocationCache locationCache = LocationCache.getInstance(appContext);
            Location lastLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            TrackedLocation cachedLocation = locationCache.getLastLocation();
            if(lastLocation != null)
            {
                // Picks the more recent fix. A passive fix at 1000 ms beats a cached one at 900
                // ms; on a tie the cached fix wins.
                if(lastLocation.getTime() > cachedLocation.getTimestamp()) {
                    onLocationUpdate(lastLocation);
                }
                else {
                    onLocationUpdate(cachedLocation);
                }
            }else {
                onLocationUpdate(cachedLocation);
            }
            LocationEngine2.getInstance(appContext).addListener(this);
        }
        else {
            LocationEngine2.getInstance(appContext).handleError(new BDNetworkError("Unable to start location engine Error#9906",true));
        }
    }


    // - - - interface methods

    @Override
    public void onLocationUpdate(Location aLocation) {
        // Wraps the platform fix so the TrackedLocation path below handles it.
        onLocationUpdate(new TrackedLocation(aLocation));
    }

    @Override
    public void onRuleUpdatedSuccess(RuleDownloadResult data) {
        DebugLog.log("PE onRuleUpdatedSuccess()", "sdk", appContext, true, true);

        // Cancelling first stops a pending timeout from reporting failure after this success.
        cancelTimeout();
        lastRuleDownloadFailed = false;


        RuleSpec ruleSpec =  data.getRuleSpec();
        // The rules cover the spec's geofence; shouldReloadRules stays false until the fix nears its edge.
        setGeofence(ruleSpec.getGeofence());

        if (ruleSpec.getRefreshSettings()!= null && ruleSpec.getRefreshSettings().getRefreshInterval()!= null) {
            long dueTimeMs = 0;
            Double refreshCount = ruleSpec.getRefreshSettings().getRefreshInterval();

            if(refreshCount > 0) {
                // get refresh count from server
                dueTimeMs = (long) (refreshCount * 1000);
            }

            if (dueTimeMs > 0) {
                scheduleRuleDownload(dueTimeMs);
            }
        }

        Set<Rule> rules = ruleSpec.getRules();
        startTracking(rules);

        // Runs after startTracking so the new rules are already active if the headers trigger
        // another download.
        checkGeofenceAndRefresh(ruleSpec.getInternalHeaders());

        // A beacon listener carried in the result is registered with LocationEngine2 for later
        // beacon events.
        if(data.getBeaconListener()!=null) {
            LocationEngine2.getInstance(appContext).addBeaconListener(data.getBeaconListener());
        }
    }

    /**
     * Only a Circle is accepted. Any other geometry, or null, deactivates the geofence, stopping
     * fix-driven reloads until a later download sets a circle.
     */
    void setGeofence(Geometry geometry){
        Circle circle = null;

        if (geometry instanceof Circle) {
            circle = (Circle) geometry;
        }

        if (circle == null) {
            geofenceActive = false;
            geofence = null;
        } else {
            geofenceActive = true;
            geofence = circle;
        }
    }
    void onLocationUpdate(TrackedLocation loc) {
        // Determine if we need to refresh the rule set

        if (shouldReloadRules(loc)) {
            DebugLog.log("PE oLC(): reloadPage()=true",
                    "sdk", appContext, true, true);
            // moved too far from geofence reference position, reload the rules
            this.currentFix = loc;
            // A reload resets all reference fixes to this one, so the distance checks below
            // measure zero movement from lastFix and lastRecalcFix.
            lastFix = loc;
            lastRecalcFix = loc;

            startRuleDownload(loc);

            if(appContext != null) {
                LocationCache.getInstance(appContext).setLastLocation(currentFix);
            }
        }

        // select mode based on distance to closest geofence
        SubscriptionLevel mode = SubscriptionLevel.SUBSCRIBED_TO_NONE;


        String debugString = "";

        // When the checkout manager reports the fix should check out, the GPS level is forced
        // below instead of the distance-based choice.
        boolean initialFixForCurrentEnclosingExit =
                CheckoutManager.getInstance(appContext).shouldCheckOut(loc);

        boolean initialFenceSetCurrentEnclosing = deviceStore.isStale(loc.getTimestamp());

        // Any network fix, current or reference, forces a distance recalculation, because network
        // fixes skip the movement test.
        boolean fixIsFromNetwork = lastFix.getProvider().equals( LocationManager.NETWORK_PROVIDER)
                || loc.getProvider().equals( LocationManager.NETWORK_PROVIDER);

        boolean movedFarFromFix = false;
        // Only non-network fixes are tested for movement. With a GPS threshold of 100 m, a fix 120
        // m from lastFix triggers a recalculation.
        if(!loc.getProvider().equals( LocationManager.NETWORK_PROVIDER)) {
            // this fix comes from a satellite
            movedFarFromFix = lastFix.distanceTo(loc) >= getGpsThreshold();

        }

        if(    initialFenceSetCurrentEnclosing
                || fixIsFromNetwork
                || movedFarFromFix
                ) {
            debugString += "PE oLC(): iFSCE="+initialFenceSetCurrentEnclosing+" aNU="+ fixIsFromNetwork +" mAFF="+movedFarFromFix;
            // recalculate because we moved to a new enclosing zone
            debugString += " ";
            // lastFix moves only when the distance is recomputed, so movement is measured from the
            // last recalculation point, not from the previous fix.
            lastFix = loc;
            distanceToGeofence = calculateDistance(loc);


            debugString +="d="+String.format("%.2f", distanceToGeofence) + " ";

        }
        else {
            debugString += "PE oLC(): " + "no d recalc ";
        }

        // determine the appropriate mode
        if (initialFixForCurrentEnclosingExit) {
            // force switch to SDK_Mode_High
            mode = SubscriptionLevel.SUBSCRIBED_TO_GPS;
            debugString += "iGRFCF="+ initialFixForCurrentEnclosingExit;
        } else {
            // Without a recalculation, the stored distance from an earlier fix decides the level.
            mode = selectMode(distanceToGeofence);
        }

        DebugLog.log(debugString, "sdk", appContext, true, true);

        // update desired mode
        for (BeaconEventListener beaconListener : beaconListeners) {
            beaconListener.onSubscriptionChanged(mode);
        }
        // start ble zone processing
        if(ZoneRuleEngine.getInstance(appContext).hasBeaconZones()) {
            // Beacons are re-evaluated only when the rules contain beacon zones. The distance is
            // measured from the last beacon evaluation.
            double dd = lastRecalcFix.distanceTo(loc);
            boolean needToForceBeaconUpdate = false;

            String beaconDebugMsg = "PE oLC(): iFSCE="+ initialFenceSetCurrentEnclosing
                    +" aNU="+ fixIsFromNetwork;
            if(loc.getProvider().equals( LocationManager.NETWORK_PROVIDER)) {
                // ignore network updates when determining threshold crossings

            } else {
                // this fix comes from a satellite

                needToForceBeaconUpdate = dd >= getBalancedThreshold();
            }
            beaconDebugMsg += " tFEOG="+ needToForceBeaconUpdate;
            beaconDebugMsg += "(d="+dd+")";


            DebugLog.log(beaconDebugMsg, "sdk", appContext, true, true);

            if(initialFenceSetCurrentEnclosing
                    || fixIsFromNetwork
                    || needToForceBeaconUpdate
                    ) {

                // lastRecalcFix moves only when beacons are re-notified.
                lastRecalcFix = loc;
                notifyBeaconDistances(loc);
            }
        }
    }

    @Override
    public void onRuleUpdatedFailure(String aMessage) {
        DebugLog.log("PE onRuleUpdatedFailure()", "sdk", appContext, true, true);
        cancelTimeout();
        lastRuleDownloadFailed = true;
        geofenceActive = false;
        broadcastError(new RuleDownloadError(aMessage));
        PointService.getInstance(appContext).applyLocationMode();
    }

    /**
     * A refresh is wanted when the headers list circles and either the geofence is inactive or any
     * circle intersects it. Downloads are throttled to one per minute since lastDownloadTime: 30 s
     * after the last download nothing happens, while after 90 s a download starts for currentFix.
     */
    void checkGeofenceAndRefresh(Map<String, String> internalHeaders) {
        ArrayList<Circle> geofenceCircles = parseCircles(internalHeaders);
        boolean needToRefresh = false;
        // now determine if we need to refresh the rules server side
        if (geofenceCircles != null && geofenceCircles.size() > 0) {
            if (!geofenceActive ||
                    isInsideAnyCircle(geofenceCircles)) {
                needToRefresh = true;
            }
        }
        if(needToRefresh) {
            Date date =  new Date();
            long timeDiff = date.getTime()-lastDownloadTime;
            if(timeDiff > MIN_DOWNLOAD_INTERVAL) {
                // we don't need to download now because we have recently downloaded
                // so only download if the response says to download or a minute has elapsed
                startRuleDownload(currentFix);
            }
        }
    }

    /**
     * Unregisters from LocationEngine2 and cancels any timed refresh, then shuts down the executor
     * and clears the singleton.
     */
    protected void stop() {
        if (appContext != null) {
            LocationEngine2.getInstance(appContext).removeListener(this);
            cancelScheduledRuleDownload();
        }
        executor.shutdown();
        instance = null;
    }

    /**
     * Returns false while the geofence is inactive, and true for a null geofence. Otherwise it
     * measures from the circle's centre: for a 500 m radius, a fix 400 m or more away triggers a
     * reload.
     */
    boolean shouldReloadRules(TrackedLocation loc) {
        // moved too far from geofence reference position, reload the rules
        return geofenceActive &&
                (geofence == null || (new TrackedLocation(0, geofence.getCenter().getLatitude(), geofence.getCenter().getLongitude(),0,null).distanceTo(loc)
                        >= geofence.getRadius() * 0.8
                 )
                );
    }

    void onNetworkAvailable() {
        // if last rules download failed, try again
        DebugLog.log("PE onNetworkConnectionAvailable() lastRuleDownloadFail="+lastRuleDownloadFailed, "sdk", appContext, true, true);

        // The flag is cleared before starting, so repeated network-available events start only one
        // retry per failure.
        if (lastRuleDownloadFailed) {
            lastRuleDownloadFailed = false;
            startRuleDownload(currentFix);
        }

    }

    /**
     * Replaces any earlier timeout, leaving one pending. It fires after DOWNLOAD_TIMEOUT, which is
     * two minutes.
     */
    void scheduleTimeout() {
        cancelTimeout();
        scheduledTimeout = (RunnableScheduledFuture)executor.schedule(timeoutTask,DOWNLOAD_TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * Called on success, on failure and before re-arming, so a stale timeout does not fire.
     */
    void cancelTimeout() {
        if(scheduledTimeout != null) {
            scheduledTimeout.cancel(true);
            executor.remove(timeoutTask);
        }
    }

}
