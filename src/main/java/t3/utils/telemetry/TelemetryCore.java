/*
 * Gives each run one random session id and writes a single sessionStarted line with the app name,
 * OS text and Java version. Later initialize calls change nothing, and getSessionId stays null
 * until the first call.
 */
package t3.utils.telemetry;

import java.util.UUID;

import org.pmw.tinylog.Logger;

import app.utils.AppRuntime;
import app.utils.Platform;

/**
 * Starts the telemetry of one run: gives the run an id and records the start with the program
 * and system it runs on (locally, in the log, like every telemetry event).
 */
public final class TelemetryCore {

    public static final TelemetryCore INSTANCE = new TelemetryCore();

    private volatile String sessionId;

    private TelemetryCore() {
    }

    /**
     * Synchronized together with the null check, so two threads starting at once still create only
     * one id and one start line.
     */
    public synchronized void initialize() {
        if (sessionId != null) {
            return;
        }
        sessionId = UUID.randomUUID().toString();
        Logger.info("Telemetry: sessionStarted sessionId={} app={} os={} java={}", sessionId,
                AppRuntime.getDisplayName(), Platform.getOSInfoText(), System.getProperty("java.version"));
    }

    /**
     * The id of this run, or null before {@link #initialize()}.
     */
    public String getSessionId() {
        return sessionId;
    }
}
