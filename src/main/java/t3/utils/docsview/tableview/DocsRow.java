/*
 * Wraps a field node shown as one table row together with its position; TableSection numbers the
 * rows in list order as it creates them.
 */
package t3.utils.docsview.tableview;

import app.utils.document.FieldNode;

/**
 * A table row: a document, or a value inside documents when the table shows a nested level.
 */
public class DocsRow {

  private final FieldNode node;
  private final int index;

  public DocsRow(FieldNode node, int index) {
    this.node = node;
    this.index = index;
  }

  /** The row's document, object or value. */
  public FieldNode getNode() {
    return node;
  }

  /** The row's position in its section, from 0. */
  public int getIndex() {
    return index;
  }
}
