/*
 * Classifies each incoming location against the previous one it kept, and accepts or rejects it. A
 * location with poor accuracy is marked LowAccuracy and never becomes the reference. The first one
 * otherwise seen is marked as a bounce. Later ones pass only if time gap, distance, speed,
 * acceleration and turn change all stay within limits. accept rejects only bounces, so LowAccuracy
 * locations return true.
 */
package au.com.melmeren.point.net.engine.filter;

/**
 * filters out low accuracy points and runs noise detection algorithm based on threshold quantities
 * e.g. max Speed, max Acceleration etc
 */
public class ThresholdFilter implements LocationFilter {

    /**
     * Metres per second, since speed is distance over seconds; 41.66 m/s is about 150 km/h.
     */
    private double maxSpeed = 41.66;
    private double maxAcceleration = 10.0;
    private double maxTurnAngle = 90.0;
    private double maxAccuracy = 30.0;
    /**
     * Seconds; compared against millisecond gaps after multiplying by 1000.
     */
    private double maxTimeGap = 15.0;
    /**
     * Metres between consecutive locations.
     */
    private double maxDistance = 77.0;

    /**
     * Reference for the next comparison; holds both reliable and bounce locations.
     */
    private TrackedLocation lastLocation;

    /**
     * Returns the smaller way round the circle, from 0 to 180. For 350 and 10: s1 = 340, s2 = 20,
     * result 20. For -170 and 170: s1 = 20, s2 = 340, result 20.
     */
    private double angleDiff(double a1, double a2) {
        double diff = a1 - a2;
        if (diff < 0) {
            diff += 360.0;
        }
        double s1 = diff;
        diff = a2 - a1;
        if (diff < 0) {
            diff += 360.0;
        }
        double s2 = diff;
        diff = Math.min(s1, s2);
        return diff;
    }

    private boolean passesChecks(TrackedLocation cl, TrackedLocation pl) {

        // Recomputes cl's derived values from pl; each check below is skipped when its value is
        // still the not-computed marker.
        cl.updateFrom(pl);

        double turnAngle1;
        double diffTurnAngle;
        double speed1;
        double acceleration1;
        double dist;
        double timeDiff;

        turnAngle1 = cl.getTurnAngle();

        double turnAngle0 = pl.getTurnAngle();
        diffTurnAngle = angleDiff(turnAngle1, turnAngle0);

        speed1 = cl.getCalculatedSpeed();
        acceleration1 = cl.getAcceleration();

        dist = cl.getDistance();

        timeDiff = cl.getTimeDiff();
        int timeOK = 1;
        if (timeDiff != -1.0) {
            // A gap must be strictly positive, so equal timestamps fail; 15000 ms passes and 15001
            // fails.
            timeOK = (timeDiff > 0.0 && timeDiff <= maxTimeGap * 1000.0 ? 1 : 0);
        }

        int distOK = 1;
        if (dist != -1.0) {
            distOK = (dist <= maxDistance ? 1 : 0);
        }

        int speedOK = 1;
        if (speed1 != -1.0) {
            speedOK = ((speed1 <= maxSpeed) ? 1 : 0);
        }

        int accOK = 1;
        // -1000 marks acceleration as not computed, since negative values are real decelerations.
        if (acceleration1 != -1000.0) {
            accOK = ((Math.abs(acceleration1) <= maxAcceleration) ? 1 : 0);
        }

        int bearingOK = 1;
        if ((turnAngle0 != -1) && (turnAngle1 != -1)) {
            bearingOK = ((diffTurnAngle <= maxTurnAngle) ? 1 : 0);
        }

        long pl_ms = pl.getTimestamp();

        // A timestamp of 1234567890123 keeps 90123. A speed failure then gives the label
        // "90123>__S__".
        int reduced_pl_ms = (int) (pl_ms - (pl_ms / 100000) * 100000); // keep last 5 digits
        String custom_label = "" + String.format("%05d", reduced_pl_ms) + ">";
        custom_label += (timeOK != 0 ? "_" : "T");
        custom_label += (distOK != 0 ? "_" : "D");
        custom_label += (speedOK != 0 ? "_" : "S");
        custom_label += (accOK != 0 ? "_" : "A");
        // angleOK
        custom_label += (bearingOK != 0 ? "_" : "B");
        cl.setLabel(custom_label);

        if ((timeOK == 0) || (distOK == 0) || (speedOK == 0) || (accOK == 0) || (bearingOK == 0)) {
            return false;
        }
        return true;
    }

    private void applyFilter(TrackedLocation trackedLocation) {
        // Returning here skips the lastLocation update, so the previous reference stays.
        if (trackedLocation.getAccuracy() > maxAccuracy) {
            trackedLocation.setQuality(LocationQuality.LowAccuracy);
            trackedLocation.reset();
            // low accuracy locations are never kept as the last location
            return;
        } else if (lastLocation == null) {
            // no previous values reliable to compare to.
            // so treat as unreliable
            trackedLocation.setQuality(LocationQuality.HighAccuracyBounce);
            trackedLocation.setLabel("noLAL");
            trackedLocation.reset();
        } else if (passesChecks(trackedLocation, lastLocation)) {
            trackedLocation.setQuality(LocationQuality.HighAccuracyReliable);
            // Clearing the derived values makes the next location's acceleration and turn checks
            // skip. Its updateFrom then sees pl's calculated speed and turn angle as -1.
            if (lastLocation.getQuality() != LocationQuality.HighAccuracyReliable) {
                trackedLocation.reset();
            }
        } else {
            trackedLocation.setQuality(LocationQuality.HighAccuracyBounce);
            trackedLocation.reset();
        }

        lastLocation = trackedLocation;
    }

    /**
     * Whether the given location is accepted by this filter
     * @param trackedLocation location to verify.
     * @return true if the given location is accepted by the filter.
     */
    @Override
    public boolean accept(TrackedLocation trackedLocation) {
        applyFilter(trackedLocation);
        return (trackedLocation.getQuality() != LocationQuality.HighAccuracyBounce);
    }
}
