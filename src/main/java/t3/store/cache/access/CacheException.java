/*
 * A checked exception thrown by CacheManager that wraps the I/O, crypto or JSON error that stopped
 * a cache read or write.
 */
package t3.store.cache.access;

/**
 * The database cache could not be read or written.
 */
public class CacheException extends Exception {

    public CacheException(String message, Throwable cause) {
        super(message, cause);
    }
}
