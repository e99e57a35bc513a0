/*
 * Static helper that logs reads and writes of stored files at INFO through tinylog.
 */
package t3.utils.persistence;

import org.pmw.tinylog.Logger;

/**
 * Log channel for reading and writing the program's stored files. The start pins this class to
 * INFO, so what it logs stays in the log at the default WARNING level.
 */
public final class PersistenceLogger {

    private PersistenceLogger() {
    }

    /**
     * Logs that a stored file was read or written.
     */
    public static void logAccess(String action, Object file) {
        // Logs the action and then the file, space-separated; for example "read" and a path give
        // "read <path>".
        Logger.info("{} {}", action, file);
    }
}
