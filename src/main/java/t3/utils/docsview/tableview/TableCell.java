/*
 * Joins a row and a displayed column. The field is not stored; it is looked up through the
 * column's model on each call, so it reflects the current document tree.
 */
package t3.utils.docsview.tableview;

import app.utils.document.FieldNode;

/**
 * A cell of the table view: a row, a column and the field shown there (null for an empty cell).
 */
public class TableCell {

  private final DocsRow row;
  private final TableColumn column;

  public TableCell(DocsRow row, TableColumn column) {
    this.row = row;
    this.column = column;
  }

  public DocsRow getRow() {
    return row;
  }

  public TableColumn getColumn() {
    return column;
  }

  /** The row's field in this column, or null when the row has none. */
  public FieldNode getField() {
    return column.getModel().getValue(row).orElse(null);
  }
}
