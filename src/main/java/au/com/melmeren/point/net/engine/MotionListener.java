/*
 * MotionDetector invokes this after each detected run of strong accelerometer readings.
 */
package au.com.melmeren.point.net.engine;

interface MotionListener {
    void onMotionDetected();
}
