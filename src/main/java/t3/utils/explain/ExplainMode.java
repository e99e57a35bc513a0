/*
 * Lists explain verbosities, each carrying the exact string sent as the explain command's
 * verbosity field.
 */
package t3.utils.explain;

/**
 * The verbosity of an explain: the planner's choice only, or with execution statistics. The
 * value is the verbosity name the server expects.
 */
public enum ExplainMode {
    QUERY_PLANNER("queryPlanner"),
    EXECUTION_STATS("executionStats");

    private final String verbosity;

    ExplainMode(String verbosity) {
        this.verbosity = verbosity;
    }

    public String getVerbosity() {
        return verbosity;
    }
}
