package au.com.melmeren.point.net.engine.provider;

import android.location.Location;
import android.location.LocationManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Replays a recorded track in place of the real fixes, for field tests. It is available when the
 * system property au.com.melmeren.point.replay names a readable file of lines
 * "offsetMs,lat,lon,accuracy[,provider]" (as LocationRecorder writes them).
 */
public final class DelayedLocationSource {
    public static final String PROPERTY = "au.com.melmeren.point.replay";
    private final List<String[]> rows = new ArrayList<>();

    public DelayedLocationSource() {
        String path = System.getProperty(PROPERTY);
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String[] row = line.trim().split(",");
                if (row.length >= 4) {
                    rows.add(row);
                }
            }
        } catch (IOException e) {
            rows.clear();
        }
    }

    public static boolean isAvailable() {
        String path = System.getProperty(PROPERTY);
        return path != null && new File(path).canRead();
    }

    /**
     * The track's fix at the given time since the start (the last one not after it), stamped now, or
     * null when the track is empty or unreadable.
     */
    public Location apply(long elapsedMs) {
        String[] chosen = null;
        for (String[] row : rows) {
            if (chosen == null || Long.parseLong(row[0]) <= elapsedMs) {
                chosen = row;
            }
        }
        if (chosen == null) {
            return null;
        }
        Location location = new Location(chosen.length > 4 ? chosen[4] : LocationManager.GPS_PROVIDER);
        location.setLatitude(Double.parseDouble(chosen[1]));
        location.setLongitude(Double.parseDouble(chosen[2]));
        location.setAccuracy(Float.parseFloat(chosen[3]));
        location.setTime(System.currentTimeMillis());
        return location;
    }
}
