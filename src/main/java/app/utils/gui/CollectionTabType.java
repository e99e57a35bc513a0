/*
 * Three constants naming the pages; the enum carries no data or behaviour of its own.
 */
package app.utils.gui;

/**
 * The result page a collection tab shows.
 */
public enum CollectionTabType {
    RESULTS_TAB,
    QUERY_CODE_TAB,
    EXPLAIN_TAB
}
