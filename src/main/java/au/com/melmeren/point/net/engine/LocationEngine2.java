/*
 * Brings the location service up and down and passes its errors on as local broadcasts, kept as
 * one shared instance per process until stop() clears it. initialize() checks location
 * permissions, starts a StartupTask and probes Bluetooth LE, WiFi and the location providers. The
 * onStart() callback then fetches ZoneRuleEngine and PointService before startEngine() runs its
 * one-time setup: beacon listening, connectivity watching, configured services, and replay of
 * persisted checkouts and fence syncs. Other classes read UserConfig through getUserConfig(),
 * which builds it lazily from persisted data.
 */
package au.com.melmeren.point.net.engine;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;

import au.com.melmeren.application.model.beacon.Beacon;
import au.com.melmeren.application.model.checkout.record.CheckoutEntry;
import au.com.melmeren.application.model.config.UserConfig;
import au.com.melmeren.application.model.sync.FenceSyncRecord;
import au.com.melmeren.point.BDAuthenticationError;
import au.com.melmeren.point.BDNetworkError;
import au.com.melmeren.point.BLENotAvailableError;
import au.com.melmeren.point.LocationPermissionNotGrantedError;
import au.com.melmeren.point.LocationServiceNotEnabledError;
import au.com.melmeren.point.beacon.BeaconListener;

import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class LocationEngine2 implements BeaconEventListener, EngineLifecycleListener {
    /**
     * Set to null by stop(), so the next getInstance call builds a fresh engine whose startPending
     * is true again.
     */
    private static LocationEngine2 instance;
    /**
     * True from construction until the first startEngine call, so startEngine's setup runs at most
     * once per instance.
     */
    private boolean startPending;
    /**
     * Stays false until initialize finds the Bluetooth LE feature, so beacons reported before then
     * are dropped by onBeaconDiscovered.
     */
    private boolean bluetoothLeAvailable = false;


    /**
     * Null until onStart assigns it; startEngine and onSubscriptionChanged dereference it, so they
     * depend on onStart having run, while stop() checks it for null.
     */
    private PointService pointService;
    private ZoneRuleEngine zoneRuleEngine;

    private Context context;
    private CopyOnWriteArrayList<EngineListener> engineListeners;
    private CopyOnWriteArrayList<BeaconListener> beaconListeners;
    private UserConfig userConfig;
    private ConnectivityReceiver connectivityReceiver;


    private LocationEngine2(Context context) {
        this.context = context;
        startPending = true;
        engineListeners = new CopyOnWriteArrayList<EngineListener>();
        beaconListeners = new CopyOnWriteArrayList<BeaconListener>();
    }

    /**
     * Not synchronized, and later calls ignore their context argument: the instance keeps the
     * context passed on the first call.
     */
    static LocationEngine2 getInstance(Context context) {
        if (instance == null) {
            instance = new LocationEngine2(context);
        }
        return instance;
    }

    /**
     * Both network and GPS providers must be enabled; if either is off, a
     * LocationServiceNotEnabledError is broadcast and startup continues without stopping the
     * service.
     */
    private void checkLocationProviders(LocationManager locationManager) {
        // check that location services are enabled
        if (!(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))) {
        		/* request from user to enable Location service */
            String msg = "Location services must be enabled to provide full functionality. Please enable both GPS and network location.";
            notifyError(new LocationServiceNotEnabledError(msg, false));

        }
    }

    /**
     * Only receivers registered with LocalBroadcastManager in this process get the error, under
     * the extra key "bluedot_error"; this method never stops the service, handleError adds that
     * for fatal errors.
     */
    private void notifyError(BDError error) {
        Intent pointServiceError = new Intent("bluedot_point_service_error");
        pointServiceError.putExtra("bluedot_error", error);
        LocalBroadcastManager.getInstance(context).sendBroadcast(pointServiceError);
    }

    /**
     * Any exception from ServiceManager is printed and swallowed so error paths that call this
     * cannot throw.
     */
    private void stopPointService() {
        try {
            ServiceManager.getInstance(context).stopPointService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The steps here call pointService.requestNetworkSingleUpdate, so pointService must be set
     * first, as onStart does before calling this.
     */
    private void startEngine() {
        if (startPending) {
            startPending = false;

            LocationEngine.getInstance(context).addBeaconListener(this);
            LocationEngine.getInstance(context).start();
            pointService.requestNetworkSingleUpdate();

            BlueDotPointService.isStarted = true;
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            connectivityReceiver = new ConnectivityReceiver(this);//check for connectivity
            context.registerReceiver(connectivityReceiver, intentFilter);//register for checking connectivity
            startServices();
            // Stored checkouts and fence syncs are replayed only after the connectivity receiver
            // and configured services are started.
            restoreFenceCheckouts();
            restoreSubscriptions();

        }
    }

    /**
     * Each configured class name is resolved by reflection; a name that does not resolve is
     * printed and skipped, and the remaining services are still started.
     */
    private void startServices() {
        Set<String> servicesToStart = ServiceConfig.getInstance(context).getServiceClassNames();
        if (servicesToStart != null) {
            for (String classString : servicesToStart) {
                try {
                    Class<?> serviceClass = Class.forName(classString);
                    Intent serviceIntent = new Intent(context, serviceClass);
                    context.startService(serviceIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Resolves the same configured class names as startServices, so a service whose class cannot
     * be found is skipped here too.
     */
    private void stopServices() {
        Set<String> servicesToStop = ServiceConfig.getInstance(context).getServiceClassNames();
        if (servicesToStop != null) {
            for (String classString : servicesToStop) {
                try {
                    Class<?> serviceClass = Class.forName(classString);
                    Intent serviceIntent = new Intent(context, serviceClass);
                    context.stopService(serviceIntent);
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Checks whether WIFI or SCAN are enabled.
     * <p/>
     * Android API 18 and above can enable ScanAlwaysAvailable.
     * Earlier API levels must use WIFI.
     */
    private void checkWifiState() {
        // Kept as the message if reading the WiFi state throws before a branch reassigns it, so a
        // failed check is still reported.
        String notificationMsg = "Unable to assess WiFi state.";
        try {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // Scan-always mode is only checked from API 18 upward; there either WiFi or
            // scan-always being on is enough, while older devices need WiFi itself.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                if (!(wifiManager.isWifiEnabled() || wifiManager.isScanAlwaysAvailable())) {
                    notificationMsg = "Both WiFi and ScanAlwaysAvailable are disabled.";
                } else {
                    notificationMsg = null;
                }
            } else if (!wifiManager.isWifiEnabled()) {
                notificationMsg = "WiFi is disabled.";
            } else {
                notificationMsg = null; //WIFI is on
            }
        } catch (Exception e) {
        }

        //notify
        if (notificationMsg != null) {
            // A null message means WiFi or scanning is available and nothing is broadcast.
            notificationMsg += " It is recommended to enable WiFi or ScanAlwaysAvailable to improve location accuracy.";
            notifyError(new LocationServiceNotEnabledError(notificationMsg, false));
        }
    }

    /**
     * Below API 23 this returns true without checking; from API 23 both fine and coarse location
     * must be granted, and if the check throws the result stays true.
     */
    private boolean hasLocationPermissions() {
        boolean has = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                int accessLocation = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
                int accessCoarse = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
                has = (accessLocation == PackageManager.PERMISSION_GRANTED && accessCoarse == PackageManager.PERMISSION_GRANTED);

            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return has;
    }

    @Override
    public void onStart() {
        zoneRuleEngine = ZoneRuleEngine.getInstance(context);
        // Both engines are fetched here before startEngine, which depends on pointService being
        // set.
        pointService = PointService.getInstance(context);
        startEngine();
    }

    /**
     * The new config replaces the in-memory one at once and is also saved, so getUserConfig can
     * reload it after a restart.
     */
    void setUserConfig(final UserConfig newConfig) {
        userConfig = newConfig;
        if (context != null) {
            //persist user config data for next application start
            ServiceConfig cfg = new ServiceConfig(context);
            cfg.saveUserConfigData(newConfig.getConfigData());
        }
    }

    /**
     * Passes a discovered beacon to the PointService when Bluetooth LE is available.
     *
     * @param beacon The discovered beacon
     */
    @Override
    public void onBeaconDiscovered(Beacon beacon) {
        // pointService is set in onStart; a beacon reported before then while bluetoothLeAvailable
        // is true would hit a null reference.
        if (bluetoothLeAvailable)
            this.pointService.addBeacon(beacon);
    }


    /**
     * An authentication error is broadcast and then always stops the service, without consulting
     * isFatal.
     */
    @Override
    public void onAuthenticationError(BDAuthenticationError error) {
        notifyError(error);
        stopPointService();
    }

    void addBeaconListener(BeaconListener beaconListener) {
        beaconListeners.add(beaconListener);
    }

    /**
     * Generic error handling for network, location, setup, authentication and other kinds of errors.
     * <p/>
     * If the error is fatal, the point service is stopped.
     *
     * @param error The error to notify app developers about
     */
    void handleError(BDError error) {
        notifyError(error);

        if (error.isFatal()) {
            stopPointService();
        }
    }

    /**
     * When the server changes the subscriptions that are active, notify the PointService object so that
     * it is well informed on when to actually require Location data.
     *
     * @param subscription The active subscription
     */
    @Override
    public void onSubscriptionChanged(SubscriptionLevel subscription) {
        // Maps each subscription level to a PointService request mode, from high accuracy for GPS
        // down to a single network update when nothing is subscribed.
        switch (subscription) {
            case SUBSCRIBED_TO_GPS:
                this.pointService.requestHighAccuracy();
                break;
            case SUBSCRIBED_TO_GPS_BALANCED_ACCURACY:
                this.pointService.requestMediumAccuracy();
                break;
            case SUBSCRIBED_TO_BALANCED_POWER:
                this.pointService.requestLowPower();
                break;
            case SUBSCRIBED_TO_NONE:
                this.pointService.requestNetworkSingleUpdate();
                break;
            default:
                break;

        }

    }

    void addListener(EngineListener listener) {
        engineListeners.add(listener);
    }

    /**
     * The crash reporter is handed the current default handler first. Without location permissions
     * the error is broadcast and the service stopped, and no StartupTask or Bluetooth, WiFi or
     * provider check runs.
     */
    void initialize() { //start up all services

        //pass the current default handler to the crash reporter
        CrashReporter.getInstance(context).setDefaultHandler(Thread.getDefaultUncaughtExceptionHandler());


        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {

            if (!hasLocationPermissions()) {

                notifyError(new LocationPermissionNotGrantedError("Permissions to use location services are not granted. Please check and request for location services permission, before authentication."));

                stopPointService();
            } else {
                new StartupTask(context, this).start();

                //Check whether Bluetooth LE is available
                if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    bluetoothLeAvailable = false;
                    notifyError(new BLENotAvailableError());
                } else {
                    bluetoothLeAvailable = true;
                }
                checkWifiState();
                checkLocationProviders(locationManager);
            }
        } else {
            // A missing LocationManager goes through handleError, which stops the service only if
            // the error reports itself as fatal.
            handleError(new BDNetworkError("Unable to start location engine Error#9912", true));
        }
    }

    @Override
    public void onAuthenticationFailed(BDAuthenticationError error) {
        notifyError(error);
        stopPointService();
    }

    void removeBeaconListener(BeaconListener beaconListener) {
        beaconListeners.remove(beaconListener);
    }

    void removeListener(EngineListener listener) {
        engineListeners.remove(listener);
    }

    /**
     * Each persisted checkout entry is re-sent in its own CheckoutUploadTask; the store is cleared
     * right after the tasks are started, not after they finish.
     */
    void restoreFenceCheckouts() {
        ArrayList<CheckoutEntry> fenceEvents = CheckoutStore.getInstance(context).getCheckoutEntries();
        if (fenceEvents != null && fenceEvents.size() > 0) {
            for (CheckoutEntry oldEntry : fenceEvents) {
                new CheckoutUploadTask(context, oldEntry).start();
            }
            CheckoutStore.getInstance(context).clearCheckoutEntries(); //clears old entries
        }
    }

    /**
     * Pending fence sync records are replayed the same way, one FenceSyncTask each, then cleared
     * from the store.
     */
    void restoreSubscriptions() {
        ArrayList<FenceSyncRecord> fenceRecords = CheckoutStore.getInstance(context).getFenceSyncRecords();
        if (fenceRecords != null && fenceRecords.size() > 0) {
            for (FenceSyncRecord oldRecord : fenceRecords) {
                new FenceSyncTask(context, oldRecord).start();
            }
            CheckoutStore.getInstance(context).clearFenceSyncRecords(); //clear the pending syncs
        }
    }


    /**
     * LocationEngine is stopped and PointService destroyed only when onStart ran. A stopped
     * broadcast and service cleanup follow, and clearing instance lets a later getInstance start
     * over.
     */
    void stop() {
        if (connectivityReceiver != null)
            context.unregisterReceiver(connectivityReceiver);
        if (pointService != null) {
            LocationEngine.getInstance(context).stop();
            this.pointService.destroy();
        }
        if (zoneRuleEngine != null)
            zoneRuleEngine.release();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("bluedot_point_service_stopped"));
        stopServices();
        ServiceManager.serviceManagerClean();
        instance = null;
    }

    CopyOnWriteArrayList<EngineListener> getEngineListeners() {
        return engineListeners;
    }

    boolean isBluetoothLeAvailable() {
        return bluetoothLeAvailable;
    }

    CopyOnWriteArrayList<BeaconListener> getBeaconListeners() {
        return beaconListeners;
    }

    /**
     * The first call builds a DefaultUserConfig and overlays any persisted config data;
     * CheckoutManager reads its accuracy threshold, minimum checkout distance and checkout timeout
     * through this method.
     */
    UserConfig getUserConfig() {
        if (this.userConfig == null) {
            this.userConfig = new DefaultUserConfig();
            if (context != null) {
                //attempt to read user config data
                ServiceConfig cfg = new ServiceConfig(context);
                if (cfg.getUserConfigData() != null) {
                    this.userConfig.loadConfigData(cfg.getUserConfigData());
                }
            }
        }
        return this.userConfig;
    }
}
