/*
 * Names the four scopes an export can cover, from an entire collection down to the selected
 * documents.
 */
package t3.utils.export.options;

public enum ExportScope {
    ENTIRE_COLLECTION,
    CURRENT_QUERY,
    CURRENT_QUERY_RESULT,
    SELECTED_DOCUMENTS
}
