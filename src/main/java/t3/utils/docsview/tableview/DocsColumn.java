/*
 * Describes one table column: its ColumnKey path, its SortColumn kind and a field type that can
 * change later. getValue walks a row's node along the path to find the cell's field, stepping into
 * object children by name and into array elements by the segment's name. The pending fields hold
 * values added to the column before they exist in the documents.
 */
package t3.utils.docsview.tableview;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import app.utils.document.ArrayField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.utils.docsview.PathSegment;

/**
 * A column of the table model: a field path below the rows, the type most of its values have,
 * and fields the user added to the column that are not stored yet.
 */
public class DocsColumn {

  private final ColumnKey path;
  private final SortColumn kind;
  private FieldType fieldType;
  private final List<FieldNode> pendingFields = new ArrayList<>();

  public DocsColumn(ColumnKey path, FieldType fieldType, SortColumn kind) {
    this.path = path;
    this.fieldType = fieldType;
    this.kind = kind;
  }

  public ColumnKey getPath() {
    return path;
  }

  public String getName() {
    // The ArrayValue column has no path, so it gets a fixed label.
    return kind == SortColumn.ArrayValue ? "(value)" : path.dotted();
  }

  public SortColumn getSortColumn() {
    return kind;
  }

  public FieldType getFieldType() {
    return fieldType;
  }

  /**
   * Package-private, so only table model code can retype a column.
   */
  void setFieldType(FieldType fieldType) {
    this.fieldType = fieldType;
  }

  /** Fields added to this column in the view and not yet in the documents. */
  public List<FieldNode> getPendingFields() {
    // The live list is returned, so callers add to it directly.
    return pendingFields;
  }

  /** The row's field at this column's path, if the row has one. */
  public Optional<FieldNode> getValue(DocsRow row) {
    FieldNode node = row.getNode();
    if (kind == SortColumn.ArrayValue) {
      // For plain array values, the row node itself is the cell value.
      return Optional.ofNullable(node);
    }
    for (PathSegment segment : path.getSegments()) {
      if (node instanceof ObjectField object) {
        node = object.getChild(segment.getName());
      } else if (node instanceof ArrayField array) {
        node = array.getByIndex(segment.getName());
      } else {
        // A scalar midway along the path has no children, so the walk ends there with no value.
        node = null;
      }
      if (node == null) {
        return Optional.empty();
      }
    }
    return Optional.ofNullable(node);
  }

  @Override
  public String toString() {
    return getName();
  }
}
