/*
 * Owns the platform location subscription and motion detection behind the engine. The request
 * methods and applyLocationMode subscribe either the LocationManager or a FallbackLocationProvider
 * at a chosen level, record that level in modeState, and arm the MotionDetector plus a periodic
 * MotionCheckTask. Fixes arrive in onLocationChanged, may be replaced by a DelayedLocationSource,
 * and are filtered, persisted and recorded before reaching LocationEngine2's engine listeners.
 * Beacon sightings from the bound BLE service are relayed to LocationEngine2's beacon listeners
 * together with a location. The single instance registers its receivers in the constructor;
 * destroy unregisters them, shuts down the scheduler and clears the instance.
 */
package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.beacon.BeaconSighting;
import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.point.beacon.BlueDotBLEService;
import au.com.melmeren.point.net.engine.filter.LocationFilter;
import au.com.melmeren.point.net.engine.filter.LocationQuality;
import au.com.melmeren.point.net.engine.filter.ThresholdFilter;
import au.com.melmeren.point.net.engine.filter.TrackedLocation;
import au.com.melmeren.point.net.engine.provider.DelayedLocationSource;
import au.com.melmeren.point.net.engine.provider.FallbackLocationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class PointService implements LocationListener, BeaconListener, MotionListener {
    private static PointService instance;

    /**
     * Null until the BLE service is bound. Until then addBeacon queues beacons in pendingBeacons.
     */
    BlueDotBLEService bleService;
    private ServiceConnection serviceConnection;
    /**
     * Created on the first beacon added before the BLE service is bound.
     */
    ArrayList<Beacon> pendingBeacons;

    private static final String tag = PointService.class.getSimpleName();

    /**
     * Set only when LocationCache does not select the fallback provider; otherwise
     * fallbackProvider is set instead. Every subscription method tries locationManager first.
     */
    private LocationManager locationManager;
    Context appContext;

    /* Location Engine fields */

    private long startTimeMillis;
    /**
     * When non-null, its output replaces every incoming fix.
     */
    private DelayedLocationSource delayedSource = null;
    private ScheduledThreadPoolExecutor  scheduler = new ScheduledThreadPoolExecutor(7);
    /**
     * Holds the current level. The request methods skip resubscribing when it already matches.
     */
    private ModeState modeState;

    /* Motion Detector fields */

    private MotionDetector motionDetector;
    /**
     * Keeps startDetectingMotion from starting the detector twice.
     */
    private boolean motionDetectionActive;
    /**
     * -1 while detection is armed. Set to the current time in milliseconds when motion is seen.
     */
    long lastMotionTime = -1;

    /* Filter */
    private LocationFilter locationFilter;

    /**
     * Cleared by stopLocationTracking and set by most subscription paths. onMotionDetected
     * reapplies the mode only while it is false.
     */
    private boolean motionDetected;
    /**
     * -1 after any stop or non-GPS subscription. High accuracy copies lastLocationTime into it.
     */
    private long lastSpeedUpdateTime;
    /**
     * Time of the latest fix not rated as a bounce. Only those fixes update it.
     */
    private long lastLocationTime;
    private boolean discoveryPaused = false;

    private DiscoveryController discoveryController;
    private RunnableScheduledFuture<?> scheduledNetworkCheck;
    private RunnableScheduledFuture<?> scheduledMotionCheck;
    private DeviceIdleReceiver deviceIdleReceiver;

    private BroadcastReceiver broadcastReceiver;
    private FallbackLocationProvider fallbackProvider;


    /**
     * The receivers and service connection are built before registration. The provider choice
     * comes from LocationCache.
     */
    private PointService(Context context){
        deviceIdleReceiver = new DeviceIdleReceiver(this);
        broadcastReceiver = new BatteryReceiver(this);
        serviceConnection = new BleServiceConnection(this);
        this.appContext = context;


        if(!LocationCache.getInstance(context).useFallbackProvider()) {
            locationManager = (LocationManager)appContext.getSystemService(Context.LOCATION_SERVICE);
        }
        else {
            fallbackProvider = new FallbackLocationProvider(appContext, this);
            fallbackProvider.configure(LocationCache.getInstance(appContext).getProviderSettings());
        }

        // startTimeMillis is set only here, together with delayedSource, so getElapsedSinceStart
        // is meaningful only while a delayed source exists.
        if(DelayedLocationSource.isAvailable()) {
            startTimeMillis = System.currentTimeMillis();
            delayedSource = new DelayedLocationSource();
        }

        // starting with no modes activated

        modeState = new ModeState();
        // Starting at NONE means the first request for any level subscribes.
        modeState.setMode(SubscriptionLevel.SUBSCRIBED_TO_NONE);

        motionDetector = MotionDetector.getInstance(appContext);

        // The battery receiver is registered on every version.
        appContext.registerReceiver(this.broadcastReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        locationFilter = new ThresholdFilter();

        // The idle receiver is registered only from API 23, matching the version check in destroy
        // that unregisters it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

            appContext.registerReceiver(deviceIdleReceiver, filter);
        }
    }

    /**
     * The context is used only when the instance is first created.
     */
    protected static PointService getInstance(Context appContext) {
        if (instance == null) {
            instance = new PointService(appContext);
        }
        return instance;
    }

    private long getElapsedSinceStart(){

        return System.currentTimeMillis()-startTimeMillis;
    }

    /**
     * Cancels the pending network check; cancelScheduledMotionCheck cancels the motion check.
     */
    private void cancelScheduledNetworkCheck() {
        // cancel any scheduled network check
        if (scheduledNetworkCheck != null) {
            scheduledNetworkCheck.cancel(true);
            scheduler.remove(scheduledNetworkCheck);
        }
    }

    /**
     * Starts only when motion is supported and detection is not already running, resetting
     * lastMotionTime to -1.
     */
    final void startDetectingMotion() {
        DebugLog.log("PS startDetectingMotion()", "sdk", appContext, true, true);
        if (motionDetector.isSupported() && (!motionDetectionActive) && motionDetector != null) {
            lastMotionTime = -1;

            motionDetector.start(this);
            motionDetectionActive = true;
        }
    }

    /**
     * Replaces any existing periodic check, so only one runs: first 30 s after scheduling, then
     * every 30 s.
     */
    private void scheduleMotionCheck() {
        if (scheduledMotionCheck == null) {
            scheduledMotionCheck = (RunnableScheduledFuture) scheduler.scheduleAtFixedRate(new MotionCheckTask(this),
                    30000L,
                    30000L,
                    TimeUnit.MILLISECONDS);
        }
        else {
            scheduledMotionCheck.cancel(true);
            scheduler.remove(scheduledMotionCheck);
            scheduledMotionCheck = (RunnableScheduledFuture) scheduler.scheduleAtFixedRate(new MotionCheckTask(this),
                    30000L,
                    30000L,
                    TimeUnit.MILLISECONDS);
        }
    }

    private void stopMotionDetection() {

        if (motionDetector != null) {
            motionDetector.stop();
        }
        motionDetectionActive = false;
    }

    private void cancelScheduledMotionCheck() {

        // cancel any scheduled motion check
        if (scheduledMotionCheck != null) {
            scheduledMotionCheck.cancel(true);
            scheduler.remove(scheduledMotionCheck);
        }
    }

    /**
     * Read from the user config on each fix.
     */
    private boolean isLocationEnabled() {
        return  LocationEngine2.getInstance(appContext).getUserConfig().isLocationEnabled();
    }

    /**
     * True when the fallback provider is in use, or when the platform manager is in use together
     * with a delayed source.
     */
    final boolean isProviderActive() {
        return  ((locationManager == null) && (fallbackProvider != null)) ||
                ((locationManager != null) && (delayedSource != null));
    }

    /**
     * The detector is one-shot: it stops on the first motion. Only when motionDetected is false,
     * after a stop or the low-power path, does it reapply the mode and resume BLE discovery, and
     * applyLocationMode restarts detection.
     */
    @Override
    public void onMotionDetected() {
        DebugLog.log("PS onMotionDetected()", "sdk", appContext, true, true);
        stopMotionDetection();
        lastMotionTime = System.currentTimeMillis();

        if (!motionDetected) {
            applyLocationMode();
            if( LocationEngine2.getInstance(appContext).isBluetoothLeAvailable()) {
                resumeBleDiscovery();
            }
        }
    }

    /**
     * Binds only on API 18 and later, and only while no service is bound. The binding uses
     * appContext.
     */
    void bindBleService(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(bleService == null) {
                Intent intent = new Intent(appContext, BlueDotBLEService.class);
                appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Once bound, the beacon goes straight to the service and discovery resumes. Before that it
     * waits in pendingBeacons.
     */
    void addBeacon(Beacon beacon) {

        if(bleService != null) {
            bleService.addBeacon(beacon);
            if(discoveryController!= null) discoveryController.resume() ;
        } else {
            if(pendingBeacons == null) pendingBeacons = new ArrayList<>();
            pendingBeacons.add(beacon);
        }
    }

    @Override
    public void onBeaconsDiscovered(Collection<BeaconSighting> beacons, Location location) {
        CopyOnWriteArrayList<BeaconListener> beaconListeners =  LocationEngine2.getInstance(appContext).getBeaconListeners();
        // send latest known location to beacon listeners
        if(location == null) {
            // Falls back to the last known location from whichever provider is in use.
            location = locationManager != null ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    : fallbackProvider.getLastKnownLocation();
        }
        // When no location can be found, listeners are not told of discovered beacons.
        // onBeaconsLost, by contrast, notifies them even with a null location.
        if(location != null) {
            for (BeaconListener list : beaconListeners) {
                list.onBeaconsDiscovered(beacons, location);
            }
        }
    }

    /**
     * Stops tracking first. BLE discovery is stopped and the service unbound only when Bluetooth
     * LE is available and a service is bound.
     */
    protected void destroy() {
        stopLocationTracking();
        if( LocationEngine2.getInstance(appContext).isBluetoothLeAvailable()) {
            stopBleDiscovery();
            if(bleService != null ) {
                appContext.unbindService(serviceConnection);
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            appContext.unregisterReceiver(deviceIdleReceiver);
        }

        appContext.unregisterReceiver(this.broadcastReceiver);
        scheduler.shutdown();

        instance = null;
    }



    @Override
    public void onBeaconsLost(Collection<BeaconSighting> beacons, Location location) {
        CopyOnWriteArrayList<BeaconListener> beaconListeners =  LocationEngine2.getInstance(appContext).getBeaconListeners();
        if(location == null) {
            location = locationManager != null ? locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)
                    : fallbackProvider.getLastKnownLocation();
        }
        for (BeaconListener list : beaconListeners) {
            list.onBeaconsLost(beacons,location);
        }
    }

    /**
     * Removes the subscription from whichever provider is in use, resets the speed time and
     * motionDetected, and stops motion detection and its checks. modeState is left unchanged, so a
     * later request for the same level returns without subscribing; applyLocationMode is the way
     * to resume.
     */
    void stopLocationTracking() {
        DebugLog.log("PS stopLocationTracking()", "sdk", appContext, true, true);

        if(locationManager != null)
        {
            locationManager.removeUpdates(this);
        }
        if(fallbackProvider!= null ) {
            fallbackProvider.stop();
        }
        lastSpeedUpdateTime = -1;
        motionDetected = false;
        stopMotionDetection();
        cancelScheduledMotionCheck();
        cancelScheduledNetworkCheck();

    }

    /**
     * Does nothing when already at the GPS level. Otherwise it subscribes with fine-accuracy
     * criteria that need bearing and speed, at 1 s intervals and 0 m distance, on the main looper.
     */
    void requestHighAccuracy() {

        DebugLog.log("SDK_Mode_High", "sdk", appContext, true, true);

        if (!modeState.isMode(SubscriptionLevel.SUBSCRIBED_TO_GPS)) {

            stopLocationTracking();
            if(locationManager != null) {
                Criteria crit = new Criteria();
                crit.setAccuracy(Criteria.ACCURACY_FINE);
                crit.setBearingRequired(true);
                crit.setSpeedRequired(true);
                crit.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                locationManager.requestLocationUpdates(1000L, 0, crit, this,
                        appContext.getMainLooper());
            } else if(fallbackProvider != null) {
                fallbackProvider.start(LocationManager.GPS_PROVIDER);
            }
            modeState.setMode(SubscriptionLevel.SUBSCRIBED_TO_GPS);
            // Copying the last fix time starts speed tracking from the latest accepted fix.
            lastSpeedUpdateTime = lastLocationTime;
            motionDetected = true;
            scheduleMotionCheck();
            startDetectingMotion();
        }
    }

    /**
     * Does nothing when already at this level. It takes network fixes every 1 s, plus GPS fixes at
     * most every 30 s or 50 m, on the main looper.
     */
    void requestMediumAccuracy() {

        DebugLog.log("SDK_Mode_Medium", "sdk", appContext, true, true);

        if (!modeState.isMode(SubscriptionLevel.SUBSCRIBED_TO_GPS_BALANCED_ACCURACY)) {


            stopLocationTracking();

            if(locationManager != null) {
                // use network information in order to determine when
                // you cross the geofence circle boundary
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000L,
                        0,
                        this,
                        appContext.getMainLooper());

                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        30000L,
                        50.0F,
                        this,
                        appContext.getMainLooper());
            } else if(fallbackProvider != null) {
                fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
            }

            modeState.setMode(SubscriptionLevel.SUBSCRIBED_TO_GPS_BALANCED_ACCURACY);
            lastSpeedUpdateTime = -1;
            motionDetected = true;
            scheduleMotionCheck();
            startDetectingMotion();
        }
    }

    /**
     * Does nothing when already at this level. It takes network fixes only, every 1 s.
     */
    void requestLowPower() {

        DebugLog.log("SDK_Mode_Low", "sdk", appContext, true, true);

        if (!modeState.isMode(SubscriptionLevel.SUBSCRIBED_TO_BALANCED_POWER)) {

            // use network information , as geofences far away from us not of use
            // so network accuracy is enough

            stopLocationTracking();

            if(locationManager != null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        1000L,
                        0,
                        this,
                        appContext.getMainLooper());
            } else if(fallbackProvider!= null) {
                fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
            }

            // Unlike the other levels, motionDetected is left false by stopLocationTracking here,
            // so the next onMotionDetected calls applyLocationMode.
            modeState.setMode(SubscriptionLevel.SUBSCRIBED_TO_BALANCED_POWER);
            lastSpeedUpdateTime = -1;
            scheduleMotionCheck();
            startDetectingMotion();

        }
    }

    /**
     * Requests a single network fix. The level's subscription is dropped, so modeState becomes NONE
     * and the next level request subscribes again.
     */
    void requestNetworkSingleUpdate(){
        DebugLog.log("PS startNetworkLocationUpdate()", "sdk", appContext, true, true);
        stopLocationTracking();
        modeState.setMode(SubscriptionLevel.SUBSCRIBED_TO_NONE);
        if(locationManager != null) {
            locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER
                    , this
                    , appContext.getMainLooper());
        }else if(fallbackProvider!= null) {
            fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
        }
        // Unlike the level requests, no motion check or detection is armed here.
        lastSpeedUpdateTime = -1;
    }

    /**
     * Resubscribes for the current level without calling stopLocationTracking or changing
     * modeState, unlike the request methods. The NONE case subscribes to network updates but
     * schedules no motion check.
     */
    void applyLocationMode() {

        switch (modeState.getMode()) {


            // Mirrors requestHighAccuracy, but without stopping first or changing modeState.
            case SUBSCRIBED_TO_GPS:
                DebugLog.log("SDK_Mode_High", "sdk", appContext, true, true);
                // switch on GPS location - resume
                if(locationManager != null) {
                    Criteria crit = new Criteria();
                    crit.setAccuracy(Criteria.ACCURACY_FINE);
                    crit.setBearingRequired(true);
                    crit.setSpeedRequired(true);
                    crit.setBearingAccuracy(Criteria.ACCURACY_HIGH);
                    locationManager.requestLocationUpdates(1000L, 0, crit, this,
                            appContext.getMainLooper());
                } else if(fallbackProvider != null ) {
                    fallbackProvider.start(LocationManager.GPS_PROVIDER);
                }

                lastSpeedUpdateTime = lastLocationTime;
                motionDetected = true;
                scheduleMotionCheck();
                startDetectingMotion();

                break;
            case SUBSCRIBED_TO_GPS_BALANCED_ACCURACY:
                DebugLog.log("SDK_Mode_Medium", "sdk", appContext, true, true);
                // setup for medium accuracy
                if(locationManager != null) {
                    // use network information in order to determine when
                    // you cross the geofence circle boundary
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            1000L,
                            0,
                            this,
                            appContext.getMainLooper());

                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            30000L,
                            50.0F,
                            this,
                            appContext.getMainLooper());
                } else if(fallbackProvider != null) {
                    fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
                }
                lastSpeedUpdateTime = -1;
                motionDetected = true;
                scheduleMotionCheck();
                startDetectingMotion();

                break;
            case SUBSCRIBED_TO_BALANCED_POWER:
                DebugLog.log("SDK_Mode_Low", "sdk", appContext, true, true);
                // setup for low power
                if(locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            1000L,
                            0,
                            this,
                            appContext.getMainLooper());
                } else if(fallbackProvider != null ) {
                    fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
                }
                lastSpeedUpdateTime = -1;
                motionDetected = true;
                scheduleMotionCheck();
                startDetectingMotion();

                break;
            // Leaves lastSpeedUpdateTime and the motion detector as they are. Setting
            // motionDetected keeps onMotionDetected from reapplying the mode.
            case SUBSCRIBED_TO_NONE:
                if(locationManager != null) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                            1000L,
                            0,
                            this,
                            appContext.getMainLooper());
                }else if(fallbackProvider!= null) {
                    fallbackProvider.start(LocationManager.NETWORK_PROVIDER);
                }
                motionDetected = true;
        }
    }

    /**
     * Has no effect until the BLE service is bound. resumeBleDiscovery behaves the same way.
     */
    void stopBleDiscovery() {
        if(bleService!= null ) {
            bleService.stopDiscovery();
            if(discoveryController!=null) discoveryController.pause();
        }
    }

    void resumeBleDiscovery() {
        if(bleService!= null ) {
            bleService.resumeDiscovery();
            if(discoveryController!=null) discoveryController.resume();
        }
    }

    public long getLastSpeedUpdateTime() {
        return this.lastSpeedUpdateTime;
    }

    @Override
    public void onLocationChanged(Location location) {

        if(delayedSource != null) {
            // The delayed source's output for the time elapsed since construction replaces the
            // incoming fix. A null result drops the fix.
            location = delayedSource.apply(getElapsedSinceStart());
        }
        if(location != null)
        {
            TrackedLocation loc = new TrackedLocation(location);
            // The filter runs only at the GPS level while location is enabled in the user config.
            if(isLocationEnabled() && modeState.isMode(SubscriptionLevel.SUBSCRIBED_TO_GPS)) {

                this.locationFilter.accept(loc);
            }

            DebugLog.log("SDK_Location_Update, "
                            + String.format("%.6f, %.6f, %.2f, ",
                            location.getLatitude(),
                            location.getLongitude(),
                            location.getAccuracy())
                            + location.getProvider() + ", "
                            + loc.getQuality()+ ", "
                            + loc.getLabel() + ", "
                            + (location.hasBearing() ? String.format("%.2f", location.getBearing()) : "") + ", "
                            + (location.hasSpeed() ? String.format("%.2f", location.getSpeed()) : "")
                    ,
                    "sdk", appContext, true, true);

            // Fixes rated HighAccuracyBounce are logged but not saved, recorded or forwarded, and
            // do not update lastLocationTime.
            if(loc.getQuality() != LocationQuality.HighAccuracyBounce) {

                lastLocationTime = location.getTime();

                CopyOnWriteArrayList<EngineListener> engineListeners = LocationEngine2.getInstance(appContext).getEngineListeners();

                ZonePersistence.getInstance(appContext).save(location);
                LocationRecorder.getInstance().record(location);

                // Listeners receive the platform Location; LocationEngine wraps it into a
                // TrackedLocation.
                for(EngineListener listener:engineListeners) {
                    listener.onLocationUpdate(location);
                }
            }
        }

    }

    /**
     * Required by LocationListener. Provider status and enable or disable events are ignored.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
