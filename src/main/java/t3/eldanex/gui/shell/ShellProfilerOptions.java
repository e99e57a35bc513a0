/*
 * Names where a query code panel sits; the panel leaves out its open-in buttons for SQL_TAB and
 * gives the constant's name as the source of the tabs it opens.
 */
package t3.eldanex.gui.shell;

/**
 * Where a query code panel is shown: in a collection tab, in the query profiler or in the SQL tab.
 * The panel offers the "open in" actions that fit its place.
 */
public enum ShellProfilerOptions {
    COLLECTION_TAB,
    QUERY_PROFILER,
    SQL_TAB
}
