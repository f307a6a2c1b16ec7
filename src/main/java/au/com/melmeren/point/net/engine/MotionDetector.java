/*
 * Watches the accelerometer for movement. It compares each reading's magnitude with standard
 * gravity and counts consecutive readings that deviate by more than THRESHOLD. Once READINGS such
 * readings come in a row, it calls the registered listener and restarts the count. start registers
 * for sensor events and stop unregisters them. One shared instance per process is built from the
 * first context passed in.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Detects that the device is moved, from the accelerometer: a few readings in a row whose magnitude
 * differs from gravity by more than THRESHOLD. The listener is told on each detection until stop().
 */
final class MotionDetector implements SensorEventListener {
    static final double THRESHOLD = 0.6;
    static final int READINGS = 2;
    private static MotionDetector instance;
    private final SensorManager sensorManager;
    private final Sensor accelerometer;
    private MotionListener listener;
    private int count;

    private MotionDetector(Context context) {
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager == null ? null : sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    }

    static synchronized MotionDetector getInstance(Context context) {
        if (instance == null) {
            instance = new MotionDetector(context);
        }
        return instance;
    }

    boolean isSupported() { return accelerometer != null; }

    /**
     * Replaces any earlier listener and resets the run count. With no accelerometer nothing is
     * registered, so the listener is never called.
     */
    synchronized void start(MotionListener motionListener) {
        listener = motionListener;
        count = 0;
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    synchronized void stop() {
        listener = null;
        if (accelerometer != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0], y = event.values[1], z = event.values[2];
        // A reading of (0, 0, 10.5) has magnitude 10.5; with gravity about 9.81, the deviation is
        // about 0.69, which is above THRESHOLD.
        double deviation = Math.abs(Math.sqrt(x * x + y * y + z * z) - SensorManager.GRAVITY_EARTH);
        MotionListener toTell = null;
        synchronized (this) {
            // Any reading at or below THRESHOLD resets the run, so only READINGS strong readings
            // in a row count. After firing, the count restarts, so the next report needs a fresh
            // run.
            count = deviation > THRESHOLD ? count + 1 : 0;
            if (count >= READINGS && listener != null) {
                count = 0;
                toTell = listener;
            }
        }
        // The callback runs outside the detector's lock, so a slow listener does not block start
        // or stop on other threads.
        if (toTell != null) {
            toTell.onMotionDetected();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
