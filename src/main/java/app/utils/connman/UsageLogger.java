/*
 * Writes one info log line per user action in the connection manager, stamped in ISO offset
 * date-time format.
 */
package app.utils.connman;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.pmw.tinylog.Logger;

/**
 * Records what the user did in the connection manager (area, subject, action, outcome): written
 * to the log.
 */
final class UsageLogger {

    private UsageLogger() {
    }

    /**
     * For example, area Connections, action Delete, subject Local and success false give: <time>
     * Connections: Delete "Local" failed.
     */
    static void log(ZonedDateTime time, String area, String subject, String action, boolean success) {
        String entry = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time) + " " + area + ": " + action + " \""
                + subject + "\" " + (success ? "done" : "failed");
        Logger.info("Usage: {}", entry);
    }
}
