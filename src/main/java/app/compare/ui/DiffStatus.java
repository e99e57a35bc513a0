/*
 * Outcomes a comparison can report for a pair of items.
 */
package app.compare.ui;

public enum DiffStatus {
    DIFFERING,
    SOURCE_ONLY,
    TARGET_ONLY,
    MATCH_FIELDS,
    FIELDS_EXCLUDED,
    NO_DIFF;
}
