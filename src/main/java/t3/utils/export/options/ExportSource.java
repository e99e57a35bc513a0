/*
 * Lists four sources of exported documents: the whole collection, a query, a query's results or
 * the selected documents.
 */
package t3.utils.export.options;

public enum ExportSource {
  ENTIRE_COLLECTION,
  QUERY,
  QUERY_RESULTS,
  SELECTED_DOCS
}
