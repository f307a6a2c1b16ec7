// Stand-in for Sentry's Android entry point: reads the DSN from the manifest and hands events to
// the raven core library.
package com.getsentry.raven.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.getsentry.raven.RavenFactory;
import com.getsentry.raven.dsn.Dsn;
import com.getsentry.raven.event.Event;

public final class Raven {

    public static final String DSN_META_KEY = "com.getsentry.raven.android.DSN";

    private static com.getsentry.raven.Raven sRaven;

    private Raven() {
    }

    /** Builds the core Raven for the manifest's DSN; throws NullPointerException if none is set. */
    public static synchronized void init(Context context) {
        String dsn = null;
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            Object value = metaData == null ? null : metaData.get(DSN_META_KEY);
            if (value instanceof Integer) {
                dsn = context.getString((Integer) value);
            } else if (value != null) {
                dsn = value.toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Raven", "Cannot read the application meta-data", e);
        }
        if (dsn == null || dsn.trim().isEmpty()) {
            throw new NullPointerException("Raven DSN is not set");
        }
        if (sRaven != null) {
            sRaven.closeConnection();
        }
        sRaven = RavenFactory.ravenInstance(new Dsn(dsn.trim()));
    }

    /** Sends the event through the core Raven; dropped with a warning before init. */
    public static void capture(Event event) {
        com.getsentry.raven.Raven raven;
        synchronized (Raven.class) {
            raven = sRaven;
        }
        if (raven == null) {
            Log.w("Raven", "Raven.init was not called; event dropped: " + event.getMessage());
            return;
        }
        raven.sendEvent(event);
    }
}
