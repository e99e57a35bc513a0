/*
 * Pairs a model DocsColumn with its index among the table control's columns and forwards path,
 * type and name queries to the model, so the model stays the single source of those values.
 */
package t3.utils.docsview.tableview;

import app.utils.document.FieldType;

/**
 * A column shown in the table view, backed by its model column.
 */
public class TableColumn {

  private final DocsColumn model;
  private final int index;

  /**
   * @param model the model column
   * @param index the column's position among the table control's columns
   */
  public TableColumn(DocsColumn model, int index) {
    this.model = model;
    this.index = index;
  }

  public DocsColumn getModel() {
    return model;
  }

  public int getIndex() {
    return index;
  }

  public ColumnKey getPath() {
    return model.getPath();
  }

  public FieldType getFieldType() {
    return model.getFieldType();
  }

  public String getName() {
    return model.getName();
  }
}
