package t3.utils.docsview.tableview;

/**
 * The kind of a table column.
 */
public enum SortColumn {
  /** The row label column (document number or array index). */
  Key,
  /** A column showing one field of the rows. */
  Data,
  /** The column showing the rows themselves, when the rows are plain array values. */
  ArrayValue
}
