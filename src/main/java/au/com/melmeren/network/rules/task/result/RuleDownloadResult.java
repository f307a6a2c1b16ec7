package au.com.melmeren.network.rules.task.result;

import au.com.melmeren.point.beacon.BeaconListener;
import au.com.melmeren.rules.model.data.RuleSpec;

/**
 * The outcome of a successful rule download: the rule set, and optionally a listener that wants the
 * beacon sightings for it.
 */
public class RuleDownloadResult {
    private final RuleSpec ruleSpec;
    private final BeaconListener beaconListener;

    public RuleDownloadResult(RuleSpec ruleSpec, BeaconListener beaconListener) {
        this.ruleSpec = ruleSpec;
        this.beaconListener = beaconListener;
    }

    public RuleSpec getRuleSpec() { return ruleSpec; }
    public BeaconListener getBeaconListener() { return beaconListener; }
}
