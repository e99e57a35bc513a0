/*
 * Single-constant enum of the filter kinds a documents view supports.
 */
package t3.eldanex.gui.filter;

/**
 * What a documents view filter matches: any text of a row (field names and values).
 */
public enum FilterKind {
    TEXT
}
