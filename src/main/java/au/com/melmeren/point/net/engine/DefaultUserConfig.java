package au.com.melmeren.point.net.engine;

import au.com.melmeren.application.model.config.UserConfig;

/**
 * The engine's default settings. There is no default backend URL: set one with EndpointConfig or in
 * the start-up config.
 */
final class DefaultUserConfig extends UserConfig {
    DefaultUserConfig() {
        locationEnabled = true;
        backendUrl = null;
        gpsThreshold = 100;
        balancedThreshold = 200;
        accuracyLimit = 30;
        highAccuracyLimit = 50;
        accuracyThreshold = 30;
        fenceRadiusFactor = 2;
        maxFenceRadius = 100;
        minCheckoutDistance = 100;
        checkoutTimeoutSeconds = 60;
    }
}
