package au.com.melmeren.point.net.engine;

/** The zone overrides could not be written. */
public class ZoneStoreException extends Exception {
    ZoneStoreException(String message) {
        super(message);
    }
}
