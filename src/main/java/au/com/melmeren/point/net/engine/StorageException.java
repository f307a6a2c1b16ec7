package au.com.melmeren.point.net.engine;

/** Stored data could not be written. */
class StorageException extends Exception {
    StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
