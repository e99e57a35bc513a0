package t3.utils.docsview;

/**
 * The order in which the tree view lists the fields of an object.
 */
public enum SortOrder {
  /** As stored in the document. */
  Natural,
  /** By field name. */
  Alphabetical
}
