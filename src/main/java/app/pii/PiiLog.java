package app.pii;

import org.pmw.tinylog.Logger;

/** Fixed-format log calls for the scanner lifecycle. */
public final class PiiLog {
    private PiiLog() {
    }

    /** Levels: INFO on success, WARN on an unavailable outcome. */

    static void logReady(String engineVersion, String libraryPath, StartupTimings timings) {
        // One line per successful startup. The timings are whole milliseconds, truncated.
        Logger.info(
                "PII scanner ready: engine {}, library {}, load {} ms, warm-up {} ms, total {} ms, permits {}",
                engineVersion,
                libraryPath,
                timings.loadMillis(),
                timings.warmUpMillis(),
                timings.totalMillis(),
                timings.permits()
        );
    }

    static void logUnavailable(String reason, Throwable cause) {
        // The cause is passed first, so the logger records its stack trace.
        Logger.warn(cause, "PII scanner unavailable: {}", reason);
    }
}
