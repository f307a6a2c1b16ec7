package au.com.melmeren.point.net.engine;

/** The location subscription PointService holds, from none to GPS. */
enum SubscriptionLevel {
    SUBSCRIBED_TO_NONE, SUBSCRIBED_TO_GPS, SUBSCRIBED_TO_GPS_BALANCED_ACCURACY, SUBSCRIBED_TO_BALANCED_POWER
}
