/*
 * Lists the four choices for what happens when a collection in the connection tree is opened.
 */
package t3.utils.settings;

/**
 * What opening a collection in the connection tree does: a collection tab, IntelliShell, the
 * aggregation editor or a SQL query tab.
 */
public enum CollectionOpenMode {
    COLLECTION_TAB,
    INTELLISHELL,
    AGGREGATION_BUILDER,
    SQL
}
