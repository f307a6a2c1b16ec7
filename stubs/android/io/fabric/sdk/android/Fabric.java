// Stand-in for the Fabric SDK's Fabric: starts the given kits once each.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class Fabric {

    private static final List<Class<?>> sInitialised = new ArrayList<>();

    /** A kit of a class already started is skipped. */
    public static synchronized void with(Context context, Kit... kits) {
        Context appContext = context.getApplicationContext();
        for (Kit kit : kits) {
            if (sInitialised.contains(kit.getClass())) {
                continue;
            }
            kit.onInit(appContext != null ? appContext : context);
            sInitialised.add(kit.getClass());
            Log.i("Fabric", "Initialised kit " + kit.getClass().getName());
        }
    }
}
