/*
 * Lists the three places an explain panel is created for.
 */
package t3.utils.explain.view;

/**
 * Where an explain panel sits, which decides the header it shows.
 */
public enum ExplainPanelType {
    COLLECTION_TAB_BASE,
    QUERY_PROFILER,
    SQL_TAB
}
