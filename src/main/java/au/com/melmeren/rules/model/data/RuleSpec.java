package au.com.melmeren.rules.model.data;

import au.com.melmeren.model.geo.Circle;
import au.com.melmeren.rules.model.rule.Rule;

import java.util.Map;
import java.util.Set;

/**
 * A downloaded rule set: the rules, the area (geofence) they cover, when to refresh them and the
 * backend's headers.
 */
public class RuleSpec {
    /** How often the rules are refreshed; the interval is in seconds, null for never. */
    public static class RefreshSettings {
        private final Double refreshInterval;

        public RefreshSettings(Double refreshInterval) {
            this.refreshInterval = refreshInterval;
        }

        public Double getRefreshInterval() {
            return refreshInterval;
        }
    }

    private final Set<Rule> rules;
    private final RefreshSettings refreshSettings;
    private final Map<String, String> internalHeaders;
    private final Circle geofence;

    public RuleSpec(Set<Rule> rules, RefreshSettings refreshSettings, Map<String, String> internalHeaders, Circle geofence) {
        this.rules = rules;
        this.refreshSettings = refreshSettings;
        this.internalHeaders = internalHeaders;
        this.geofence = geofence;
    }

    public Set<Rule> getRules() { return rules; }
    public RefreshSettings getRefreshSettings() { return refreshSettings; }
    public Map<String, String> getInternalHeaders() { return internalHeaders; }

    /** The area the rules cover, or null when the backend sent none. */
    public Circle getGeofence() { return geofence; }
}
