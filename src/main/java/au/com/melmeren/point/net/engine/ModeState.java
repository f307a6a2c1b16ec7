/*
 * Keeps PointService's current subscription level in a volatile field, so other threads see each
 * write; it starts at SUBSCRIBED_TO_NONE.
 */
package au.com.melmeren.point.net.engine;

/** The subscription level PointService currently holds. */
final class ModeState {
    private volatile SubscriptionLevel mode = SubscriptionLevel.SUBSCRIBED_TO_NONE;

    void setMode(SubscriptionLevel mode) { this.mode = mode; }
    SubscriptionLevel getMode() { return mode; }
    boolean isMode(SubscriptionLevel level) { return mode == level; }
}
