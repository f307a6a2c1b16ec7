/*
 * Feeds fixes one at a time through a single ThresholdFilter and reads the grade it sets on each,
 * so every grade depends on the fixes before it. The tests cover the accuracy cut-off, the need
 * for a reliable earlier fix as reference, and jumps, gaps and reversals.
 */
package au.com.melmeren.point.net.engine.filter;

import static au.com.melmeren.point.net.engine.filter.LocationQuality.*;
import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Grading of fixes: {seconds, metres north, metres east, accuracy} each, in order. */
public class ThresholdFilterTest {

    /**
     * A new filter per call limits its history to the fixes passed in.
     */
    private static List<LocationQuality> grade(double[]... fixes) {
        ThresholdFilter filter = new ThresholdFilter();
        List<LocationQuality> grades = new ArrayList<>();
        for (double[] f : fixes) {
            // Metres become degrees using 111195 m per degree north and 98630 m per degree east at
            // this latitude, and seconds become milliseconds.
            TrackedLocation fix = new TrackedLocation((long) (f[0] * 1000), -27.47 + f[1] / 111195.0,
                    153.02 + f[2] / 98630.0, f[3], "gps");
            filter.accept(fix);
            grades.add(fix.getQuality());
        }
        return grades;
    }

    @Test
    public void walkingIsReliableAfterAFirstFixAndInaccurateFixesAreNoReference() {
        // The 31 m and 40 m fixes grade low while 30 m grades high. The first 10 m fix bounces
        // because the only earlier fix was inaccurate, and the 12 s fix is reliable against the 4
        // s one at about 1.4 m/s.
        assertEquals(Arrays.asList(LowAccuracy, HighAccuracyBounce, LowAccuracy, HighAccuracyReliable, HighAccuracyReliable),
                grade(new double[]{0, 0, 0, 31}, new double[]{4, 5.6, 0, 10}, new double[]{8, 11, 0, 40},
                        new double[]{12, 17, 0, 10}, new double[]{16, 22, 0, 30}));
    }

    @Test
    public void jumpsGapsAndTurnsBounce() {
        // Three 8 m fixes 6 m apart every 4 s, a steady 1.5 m/s walk north, form the reference
        // that each final fix is judged against.
        double[] a = {0, 0, 0, 8}, b = {4, 6, 0, 8}, c = {8, 12, 0, 8};
        assertEquals(HighAccuracyBounce, grade(a, b, c, new double[]{12, 92, 0, 8}).get(3));   // 80 m in 4 s
        assertEquals(HighAccuracyBounce, grade(a, b, c, new double[]{9, 62, 0, 8}).get(3));    // 50 m in 1 s
        assertEquals(HighAccuracyBounce, grade(a, b, c, new double[]{24, 18, 0, 8}).get(3));   // 16 s since the last
        assertEquals(HighAccuracyBounce, grade(a, b, c, new double[]{12, 6, 0, 8}).get(3));    // turns back
        assertEquals(HighAccuracyReliable, grade(a, b, c, new double[]{12, 16, 3, 8}).get(3)); // bends a little
    }
}
