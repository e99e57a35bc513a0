/*
 * Immutable log line that stamps its creation time. It renders itself as the message, followed by
 * the context in parentheses when a context was given.
 */
package t3.eldanex.gui.datamasking.datamaskinggui.datamaskingtab;

import java.time.Instant;

/**
 * A line of a data masking unit's log: when, what was done, and where (e.g. the parent field); the place may be
 * empty.
 */
public final class LogEntry {

    /**
     * Set when the entry is built, not when it is added to a log.
     */
    private final Instant time = Instant.now();
    private final String message;
    private final String context;

    private LogEntry(String message, String context) {
        this.message = message;
        // Null becomes empty so toString can test isEmpty. ("Field added", "address") prints
        // "Field added (in address)", while a message with no context prints alone.
        this.context = context == null ? "" : context;
    }

    /** An entry about a change at a place, e.g. a field added under its parent. */
    public static LogEntry createEntry(String message, String context) {
        return new LogEntry(message, context);
    }

    public static LogEntry createMessage(String message) {
        return new LogEntry(message, null);
    }

    public Instant getTime() {
        return time;
    }

    public String getMessage() {
        return message;
    }

    public String getContext() {
        return context;
    }

    @Override
    public String toString() {
        return context.isEmpty() ? message : message + " (in " + context + ")";
    }
}
