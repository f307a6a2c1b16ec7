package au.com.melmeren.point.net.engine;

/** Process-wide state of the engine: isStarted is true from the engine's start until it stops. */
public final class BlueDotPointService {
    public static final String TAG = "PointService";
    public static volatile boolean isStarted;

    private BlueDotPointService() {
    }
}
