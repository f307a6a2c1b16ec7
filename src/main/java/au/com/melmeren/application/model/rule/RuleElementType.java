package au.com.melmeren.application.model.rule;

/** The kinds of engine listener a rule condition can be given; the name is the listener's key. */
public enum RuleElementType {
    Fences, Beacons, Time, Bearing, Speed
}
