package com.elranor;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;

import com.urbanairship.UrbanAirshipProvider;

import au.com.melmeren.point.net.engine.BlueDotPointService;

import de.greenrobot.event.EventBus;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Stands in for the device around ZippyApp in Robolectric, which uses it in its place: before
 * the app starts, as a phone would, the Play services app is installed and the manifest's content
 * provider is created. A phone starts the app in a new process, but Robolectric keeps static fields
 * from test to test: the singletons that hold the previous test's application are cleared first.
 */
public class TestZippyApp extends ZippyApp {

    private static final String ENGINE = "au.com.melmeren.point.net.engine.";
    private static final String[] SINGLETONS = {"com.elranor.ZippyBluedotAdapter", ENGINE + "ServiceManager",
            ENGINE + "LocationEngine2", ENGINE + "LocationEngine", ENGINE + "ZoneRuleEngine", ENGINE + "PointService",
            ENGINE + "CheckoutManager", ENGINE + "CheckoutRecorder", ENGINE + "CheckoutStore", ENGINE + "CrashReporter",
            ENGINE + "DeviceStore", ENGINE + "EndpointConfig", ENGINE + "EngineScheduler", ENGINE + "LocationCache",
            ENGINE + "MotionDetector", ENGINE + "ZoneOverrideStore", ENGINE + "ZonePersistence"};

    @Override
    public void onCreate() {
        try {
            clear(LocalBroadcastManager.class, "mInstance");
            // Screens of earlier tests stay subscribed to the process-wide EventBus.
            clear(EventBus.class, "defaultInstance");
            for (String name : SINGLETONS) {
                clear(Class.forName(name), "instance");
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        BlueDotPointService.isStarted = false;
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(getPackageManager()).installPackage(playServices);
        Robolectric.setupContentProvider(UrbanAirshipProvider.class, "com.elranor.urbanairship.provider");
        super.onCreate();
    }

    private static void clear(Class<?> type, String fieldName) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        field.set(null, null);
    }
}
