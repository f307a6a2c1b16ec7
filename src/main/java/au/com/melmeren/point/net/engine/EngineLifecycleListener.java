package au.com.melmeren.point.net.engine;

import au.com.melmeren.point.BDAuthenticationError;

/**
 * The outcome of StartupTask: started, or the backend could not be reached (error) or refused
 * (failed).
 */
interface EngineLifecycleListener {
    void onStart();

    void onAuthenticationError(BDAuthenticationError error);

    void onAuthenticationFailed(BDAuthenticationError error);
}
