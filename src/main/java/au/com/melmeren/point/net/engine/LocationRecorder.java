package au.com.melmeren.point.net.engine;

import android.location.Location;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Records the accepted fixes to a track file for replay by provider.DelayedLocationSource, when the
 * system property au.com.melmeren.point.record names that file. Each line is
 * "offsetMs,lat,lon,accuracy,provider", the offset counted from the first recorded fix.
 */
final class LocationRecorder {
    static final String PROPERTY = "au.com.melmeren.point.record";
    private static final LocationRecorder instance = new LocationRecorder();
    private long firstTime = -1;

    static LocationRecorder getInstance() { return instance; }

    synchronized void record(Location location) {
        String path = System.getProperty(PROPERTY);
        if (path == null || path.length() == 0) {
            return;
        }
        if (firstTime < 0) {
            firstTime = location.getTime();
        }
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(String.format(Locale.US, "%d,%.7f,%.7f,%.1f,%s%n", location.getTime() - firstTime,
                    location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getProvider()));
        } catch (IOException e) {
            DebugLog.log("LocationRecorder: " + e, "sdk", null, true, false);
        }
    }
}
