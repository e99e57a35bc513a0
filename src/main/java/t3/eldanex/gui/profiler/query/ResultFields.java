/*
 * Describes every column of the two profiler tables: the document field a cell reads, the column
 * title and the tooltip. The two column maps give the order and width weight of each table's
 * columns, and the static getFieldName maps a title back to its field, so a column can be found
 * from its heading. The group-by table uses the aggregated fields and the results table uses the
 * fields of single profile entries; PLAN_SUMMARY is shared by both.
 */
package t3.eldanex.gui.profiler.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The columns of the profiler's tables: the field of the row each shows, its title and tooltip. Rows of the
 * group-by table come from the grouping stages of {@link ProfilerQueries}, rows of the results table are
 * system.profile entries.
 */
public enum ResultFields {
    /**
     * Each constant holds, in order, the field name in the row document, the column title and the
     * tooltip; the titles are all different, which the title lookup relies on.
     */
    NAMESPACE("ns", "Namespace", "The database and collection the operation ran on"),
    OPERATION("op", "Operation", "The kind of operation: query, command, update, remove..."),
    QUERY_HASH("queryHash", "Query shape", "The hash of the query shape: queries that differ only in their values share it"),
    GENERATED_COMMAND("generatedCommand", "Query", "The filter, sort, projection or pipeline of the operation"),
    COUNT("count", "Count", "How many times the query was recorded"),
    AVG_MILLIS("avgMillis", "Avg. ms", "Average duration in milliseconds"),
    MAX_MILLIS("maxMillis", "Max. ms", "Longest duration in milliseconds"),
    AVG_DOCS_EXAMINED("avgDocsExamined", "Avg. docs examined", "Average number of documents read"),
    AVG_KEYS_EXAMINED("avgKeysExamined", "Avg. keys examined", "Average number of index keys read"),
    AVG_RETURNED("avgReturned", "Avg. returned", "Average number of documents returned"),
    LAST_RUN("lastRun", "Last run", "When the query ran last"),
    TIMESTAMP("ts", "Time", "When the operation ran"),
    MILLIS("millis", "Duration (ms)", "Duration in milliseconds"),
    DOCS_EXAMINED("docsExamined", "Docs examined", "Documents read"),
    KEYS_EXAMINED("keysExamined", "Keys examined", "Index keys read"),
    RETURNED("nreturned", "Returned", "Documents returned"),
    PLAN_SUMMARY("planSummary", "Plan", "COLLSCAN reads the whole collection, IXSCAN uses the named index"),
    CLIENT("client", "Client", "The address of the client that sent the operation");

    private final String fieldName;
    private final String displayName;
    private final String toolTipText;

    ResultFields(String fieldName, String displayName, String toolTipText) {
        this.fieldName = fieldName;
        this.displayName = displayName;
        this.toolTipText = toolTipText;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getToolTipText() {
        return toolTipText;
    }

    /** The field shown in the column with the given title, or the title itself when no column has it. */
    public static String getFieldName(String displayName) {
        for (ResultFields field : values()) {
            if (field.displayName.equals(displayName)) {
                return field.fieldName;
            }
        }
        return displayName;
    }

    /** The columns of the group-by table with their width weights; grouping by shape adds the shape hash. */
    public static Map<ResultFields, Integer> getGroupByTableColumns(boolean groupByQueryHash) {
        // A LinkedHashMap keeps insertion order, which is the order the columns appear in.
        Map<ResultFields, Integer> columns = new LinkedHashMap<>();
        columns.put(NAMESPACE, 12);
        columns.put(OPERATION, 6);
        // The shape hash column sits between Operation and Query only when grouping by shape.
        // Without it the weights add up to 100; with it they add up to 108.
        if (groupByQueryHash) {
            columns.put(QUERY_HASH, 8);
        }
        columns.put(GENERATED_COMMAND, 24);
        columns.put(COUNT, 5);
        columns.put(AVG_MILLIS, 6);
        columns.put(MAX_MILLIS, 6);
        columns.put(AVG_DOCS_EXAMINED, 7);
        columns.put(AVG_KEYS_EXAMINED, 7);
        columns.put(AVG_RETURNED, 6);
        columns.put(PLAN_SUMMARY, 10);
        columns.put(LAST_RUN, 11);
        return columns;
    }

    /** The columns of the table of single profiled operations. */
    public static Map<ResultFields, Integer> getResultsTableColumns() {
        // Same insertion-ordered map; these seven weights add up to 53, so each column's share is
        // its weight out of 53.
        Map<ResultFields, Integer> columns = new LinkedHashMap<>();
        columns.put(TIMESTAMP, 11);
        columns.put(MILLIS, 6);
        columns.put(DOCS_EXAMINED, 6);
        columns.put(KEYS_EXAMINED, 6);
        columns.put(RETURNED, 6);
        columns.put(PLAN_SUMMARY, 10);
        columns.put(CLIENT, 8);
        return columns;
    }
}
