package au.com.melmeren.point.net.engine;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import au.com.melmeren.point.ApplicationNotificationListener;
import au.com.melmeren.point.ServiceStatusListener;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The engine's entry point for the application. startPointService registers the listeners and
 * starts the engine (once: a second call while it runs only adds listeners). The engine's status
 * broadcasts reach the ServiceStatusListeners on the main thread: started (first rules installed),
 * stopped, and errors (with their BDError). The engine needs the location
 * permissions and a backend URL (EndpointConfig).
 */
public final class ServiceManager {
    static final String ACTION_ERROR = "bluedot_point_service_error";
    static final String ACTION_STARTED = "bluedot_point_service_started_successful";
    static final String ACTION_STOPPED = "bluedot_point_service_stopped";

    private static ServiceManager instance;
    private final Context context;
    private final CopyOnWriteArrayList<ApplicationNotificationListener> notificationListeners = new CopyOnWriteArrayList<>();
    private final CopyOnWriteArrayList<ServiceStatusListener> statusListeners = new CopyOnWriteArrayList<>();
    private volatile ArrayList<ZoneInfo> zoneInfos = new ArrayList<>();
    private boolean started;

    private ServiceManager(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter(ACTION_ERROR);
        filter.addAction(ACTION_STARTED);
        filter.addAction(ACTION_STOPPED);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                for (ServiceStatusListener listener : statusListeners) {
                    if (ACTION_ERROR.equals(intent.getAction())) {
                        listener.onPointServiceError((BDError) intent.getSerializableExtra("bluedot_error"));
                    } else if (ACTION_STARTED.equals(intent.getAction())) {
                        listener.onPointServiceStartedSuccess();
                    } else {
                        listener.onPointServiceStop();
                    }
                }
            }
        }, filter);
    }

    public static synchronized ServiceManager getInstance(Context context) {
        if (instance == null) {
            instance = new ServiceManager(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** Adds the listeners (either may be null) and starts the engine unless it runs already. */
    public synchronized void startPointService(ServiceStatusListener statusListener, ApplicationNotificationListener notificationListener) {
        if (statusListener != null) {
            statusListeners.addIfAbsent(statusListener);
        }
        if (notificationListener != null) {
            notificationListeners.addIfAbsent(notificationListener);
        }
        if (!started) {
            started = true;
            LocationEngine2.getInstance(context).initialize();
        }
    }

    /** Stops the engine; the listeners stay registered for a later start. */
    public synchronized void stopPointService() {
        if (started) {
            LocationEngine2.getInstance(context).stop();
        }
    }

    /** Called by the engine once it has stopped. */
    static synchronized void serviceManagerClean() {
        BlueDotPointService.isStarted = false;
        if (instance != null) {
            instance.started = false;
            instance.zoneInfos = new ArrayList<>();
        }
    }

    public CopyOnWriteArrayList<ApplicationNotificationListener> getApplicationNotificationListeners() {
        return notificationListeners;
    }

    public CopyOnWriteArrayList<ServiceStatusListener> getServiceStatusListeners() { return statusListeners; }

    /** The zones of the current rule set. */
    public ArrayList<ZoneInfo> getZoneInfos() { return new ArrayList<>(zoneInfos); }

    void setZoneInfos(ArrayList<ZoneInfo> zoneInfos) {
        this.zoneInfos = new ArrayList<>(zoneInfos);
    }

    /**
     * Disables (or enables again) a zone for this installation; the choice is kept across restarts and
     * rule updates.
     */
    public void setZoneDisableByApplication(String zoneId, boolean disable) {
        if (BlueDotPointService.isStarted) {
            ZoneRuleEngine.getInstance(context).setZoneDisabledByApplication(zoneId, disable);
            return;
        }
        try {
            if (disable) {
                ZoneOverrideStore.getInstance(context).addDisabledZone(zoneId);
            } else {
                ZoneOverrideStore.getInstance(context).removeDisabledZone(zoneId);
            }
        } catch (ZoneStoreException e) {
            DebugLog.log("ServiceManager: " + e.getMessage(), "sdk", context, true, true);
        }
    }
}
