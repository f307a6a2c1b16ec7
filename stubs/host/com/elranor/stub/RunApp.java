package com.elranor.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import au.com.melmeren.point.net.engine.EndpointConfig;
import au.com.melmeren.point.net.engine.ServiceManager;
import au.com.melmeren.point.net.engine.ssl.BackendSSLSocketFactory;

import java.util.Arrays;

/**
 * Not a test: the README's start command (mvn test -Dtest=RunApp). It starts the API stand-in on
 * 127.0.0.1 (port -Dapi.port, default any free one) and the location engine's backend stand-in
 * (port -Dengine.port, likewise), launches the manifest's launcher activity in Robolectric as the
 * launcher would, allows what a screen asks permission for, as a user would, follows the screens
 * it opens and prints the one that shows: its activity and visible texts; then the zones the
 * location engine got from its backend.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        ApiStubServer api = ApiStubServer.start(Integer.getInteger("api.port", 0));
        System.setProperty("zippy.api.endpoint", api.url());
        System.setProperty("zippy.cdn.endpoint", api.url());
        EngineBackendStub engine = EngineBackendStub.start(Integer.getInteger("engine.port", 0));
        System.setProperty(EndpointConfig.PROPERTY, engine.url());
        System.setProperty(BackendSSLSocketFactory.CERT_PROPERTY, EngineBackendStub.CERT);

        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = start(launch);
        Intent next;
        for (int hops = 0; hops < 10 && (next = shadowOf(activity).getNextStartedActivity()) != null; hops++) {
            // Screens of other apps, such as the permission dialog that start() answers, are passed over.
            if (next.getComponent() != null) {
                activity = start(next);
            }
        }
        System.out.println("Screen: " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
        ServiceManager points = ServiceManager.getInstance(activity);
        for (int wait = 0; wait < 100 && points.getZoneInfos().isEmpty(); wait++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(100);
        }
        System.out.println("Location zones: " + points.getZoneInfos());
        points.stopPointService();
        engine.stop();
        api.stop();
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
