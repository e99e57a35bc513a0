package app.utils.connman;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.pmw.tinylog.Logger;

/**
 * Records what the user did in the connection manager (area, subject, action, outcome): written
 * to the log and kept as the most recent entries, e.g. as context for the AI helper.
 */
final class UsageLogger {

    private static final int MAX_ENTRIES = 100;
    private static final Deque<String> ENTRIES = new ArrayDeque<>();

    private UsageLogger() {
    }

    static void log(ZonedDateTime time, String area, String subject, String action, boolean success) {
        String entry = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(time) + " " + area + ": " + action + " \""
                + subject + "\" " + (success ? "done" : "failed");
        Logger.info("Usage: {}", entry);
        synchronized (ENTRIES) {
            ENTRIES.addLast(entry);
            while (ENTRIES.size() > MAX_ENTRIES) {
                ENTRIES.removeFirst();
            }
        }
    }

    /**
     * The recorded entries, oldest first.
     */
    static List<String> getEntries() {
        synchronized (ENTRIES) {
            return new ArrayList<>(ENTRIES);
        }
    }
}
