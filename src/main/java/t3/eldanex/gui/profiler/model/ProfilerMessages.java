/*
 * Keeps each profiler message as a summary and a longer explanation, which can be read separately
 * or joined into one StyledString. Callers pick a constant by situation; for example,
 * ProfilerStatusFetcher raises UNSUPPORTED, UNABLE_TO_GET_PROFILING_STATUS and NO_PERMISSION, and
 * ProfilerException builds its text from the summary. Format specifiers are kept as they are here,
 * and filling them is up to the caller.
 */
package t3.eldanex.gui.profiler.model;

import org.eclipse.jface.viewers.StyledString;

import t3.utils.swt.StyledStrings;

/**
 * The messages of the query profiler: a short summary (shown in bold) and the full explanation.
 * Some summaries are format strings (a duration, a replica-set member and an error).
 */
public enum ProfilerMessages {
    /**
     * An empty summary makes getStyledFullMessage show only the explanation, with no bold part and
     * no leading space.
     */
    QUERY_PROFILER_INFO_MESSAGE("",
            "The Query Profiler reads the MongoDB Database Profiler's data (the system.profile collection of the "
                    + "database) and groups the slow operations it recorded by exact query or by query shape."),
    SHARDED_NOT_SUPPORTED("The Query Profiler is not supported on sharded clusters.",
            "Connect directly to a shard's replica set to profile its queries."),
    UNABLE_TO_GET_PROFILING_STATUS("Unable to get the profiling status.",
            "The server did not answer the profile command. Check the connection and try again."),
    UNSUPPORTED("The server does not support the database profiler.",
            "The profile command is not available on this server or deployment."),
    NO_PERMISSION("You do not have permission to use the profiler.",
            "Viewing profiler data needs the find action on system.profile, turning the profiler on or off needs "
                    + "the enableProfiler action on the database. Ask your administrator for these privileges."),
    PERMISSION_TO_CONFIGURE_AND_NO_PERMISSION_TO_VIEW("You can turn the profiler on or off but not view its data.",
            "Viewing profiler data needs the find action on the system.profile collection of the database."),
    NO_PERMISSION_TO_TURN_OFF("The profiler is on, but you do not have permission to turn it off.",
            "Turning the profiler off needs the enableProfiler action on the database."),
    NO_PERMISSION_TO_TURN_ON("The profiler is off, and you do not have permission to turn it on.",
            "Turning the profiler on needs the enableProfiler action on the database. You can still view the data "
                    + "that was collected before."),
    /**
     * Formatting the summary with "24 hours" gives "No slow queries were recorded in the last 24
     * hours."; the explanation's 100 milliseconds is the same figure as ProfilerQueries.SLOW_MS,
     * so the two must change together.
     */
    ON_READ_AND_WRITE_NO_SLOW_QUERY_MATCHING_WITH_TIMEFRAME("No slow queries were recorded in the last %s.",
            "The profiler is on and records find and aggregation queries that take longer than 100 milliseconds. "
                    + "Choose a longer period or another collection, or refresh later."),
    /**
     * The summary has no specifiers; the explanation takes the member first and the error text
     * second.
     */
    ERROR_CONNECTING_REPLICA_MEMBER("Error connecting to the replica set member",
            "Could not connect to the replica set member %s: %s");

    private final String shortMessage;
    private final String message;

    ProfilerMessages(String shortMessage, String message) {
        this.shortMessage = shortMessage;
        this.message = message;
    }

    public String getShortMessage() {
        return shortMessage;
    }

    public String getMessage() {
        return message;
    }

    /** The summary in bold followed by the explanation. */
    public StyledString getStyledFullMessage() {
        StyledString styled = new StyledString();
        // The space follows only a non-empty summary, so UNSUPPORTED yields its bold sentence, a
        // space, then the plain explanation.
        if (!shortMessage.isEmpty()) {
            styled.append(shortMessage, StyledStrings.BOLD).append(" ");
        }
        return styled.append(message);
    }
}
