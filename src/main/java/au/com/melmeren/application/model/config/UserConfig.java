package au.com.melmeren.application.model.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's tunable settings. Distances and accuracies are in metres, times in seconds. The
 * config data is a JSON object with the field names as keys; loading it overlays the keys present.
 */
public abstract class UserConfig {
    protected boolean locationEnabled;
    protected String backendUrl;
    protected double gpsThreshold;
    protected double balancedThreshold;
    protected double accuracyLimit;
    protected double highAccuracyLimit;
    protected double accuracyThreshold;
    protected double fenceRadiusFactor;
    protected double maxFenceRadius;
    protected double minCheckoutDistance;
    protected double checkoutTimeoutSeconds;

    public boolean isLocationEnabled() { return locationEnabled; }

    /** The backend URL used when EndpointConfig has none. */
    public String getBackendUrl() { return backendUrl; }

    /** Distance to the nearest zone within which GPS is used (twice it: balanced accuracy). */
    public double getGpsThreshold() { return gpsThreshold; }

    /** Distance moved after which nearby beacons are looked up again. */
    public double getBalancedThreshold() { return balancedThreshold; }

    /** Worst accuracy of a satellite fix that is checked along the path against fences. */
    public double getAccuracyLimit() { return accuracyLimit; }

    /** Worst accuracy of a fix checked at its position when no recent fix moved. */
    public double getHighAccuracyLimit() { return highAccuracyLimit; }

    /** Worst accuracy of a fix that counts towards a fence check-out. */
    public double getAccuracyThreshold() { return accuracyThreshold; }
    public double getFenceRadiusFactor() { return fenceRadiusFactor; }
    public double getMaxFenceRadius() { return maxFenceRadius; }
    public double getMinCheckoutDistance() { return minCheckoutDistance; }
    public double getCheckoutTimeoutSeconds() { return checkoutTimeoutSeconds; }

    public String getConfigData() {
        try {
            return new JSONObject().put("locationEnabled", locationEnabled).put("backendUrl", backendUrl)
                    .put("gpsThreshold", gpsThreshold).put("balancedThreshold", balancedThreshold)
                    .put("accuracyLimit", accuracyLimit).put("highAccuracyLimit", highAccuracyLimit)
                    .put("accuracyThreshold", accuracyThreshold).put("fenceRadiusFactor", fenceRadiusFactor)
                    .put("maxFenceRadius", maxFenceRadius).put("minCheckoutDistance", minCheckoutDistance)
                    .put("checkoutTimeoutSeconds", checkoutTimeoutSeconds).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Invalid data leaves the settings unchanged. */
    public void loadConfigData(String data) {
        try {
            JSONObject json = new JSONObject(data);
            locationEnabled = json.optBoolean("locationEnabled", locationEnabled);
            backendUrl = json.isNull("backendUrl") ? backendUrl : json.getString("backendUrl");
            gpsThreshold = json.optDouble("gpsThreshold", gpsThreshold);
            balancedThreshold = json.optDouble("balancedThreshold", balancedThreshold);
            accuracyLimit = json.optDouble("accuracyLimit", accuracyLimit);
            highAccuracyLimit = json.optDouble("highAccuracyLimit", highAccuracyLimit);
            accuracyThreshold = json.optDouble("accuracyThreshold", accuracyThreshold);
            fenceRadiusFactor = json.optDouble("fenceRadiusFactor", fenceRadiusFactor);
            maxFenceRadius = json.optDouble("maxFenceRadius", maxFenceRadius);
            minCheckoutDistance = json.optDouble("minCheckoutDistance", minCheckoutDistance);
            checkoutTimeoutSeconds = json.optDouble("checkoutTimeoutSeconds", checkoutTimeoutSeconds);
        } catch (JSONException e) {
            // keep the current settings
        }
    }
}
