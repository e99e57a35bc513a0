/*
 * Builds one drill-down level of the documents table. The constructor numbers the given nodes as
 * rows. rebuild or applyState then derive the columns: they count each child field's types over
 * the rows, recurse into object columns that the DocsTableViewState marks expanded, reorder by the
 * view's column hints and re-add user-created pending columns. getNested and getNestedFor step
 * down by gathering objects or array elements into a new child section whose path key extends this
 * one's. The child section's rows hold the very nodes of the parent, not copies.
 */
package t3.utils.docsview.tableview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.utils.docsview.DocsTableView;
import app.utils.document.ArrayField;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;
import app.utils.document.ObjectField;
import t3.utils.docsview.PathSegment;

/**
 * One level of the table view: its rows (the documents, or values found inside them after
 * stepping into a column or cell) and the columns those rows have. Object columns that the view
 * state marks expanded are replaced by columns for their embedded fields.
 */
public class TableSection {

  private final DocsTableView tableView;
  private final TableSection parent;
  private final String pathKey;
  private final List<DocsRow> rows = new ArrayList<>();
  private final List<DocsColumn> columns = new ArrayList<>();
  /**
   * Kept apart from columns because applyState clears columns; pending columns are appended again
   * after every rebuild.
   */
  private List<DocsColumn> pendingColumns = new ArrayList<>();

  private TableSection(DocsTableView tableView, TableSection parent, String pathKey, List<FieldNode> nodes) {
    this.tableView = tableView;
    this.parent = parent;
    this.pathKey = pathKey;
    for (FieldNode node : nodes) {
      rows.add(new DocsRow(node, rows.size()));
    }
  }

  /** The top section, whose rows are the given documents. */
  public static TableSection root(DocsTableView tableView, List<FieldNode> documents) {
    // An empty path key and no parent mark the top section; rebuild fills in the columns before
    // the section is returned.
    TableSection section = new TableSection(tableView, null, "", documents);
    return section.rebuild();
  }

  public DocsTableView getTableView() {
    return tableView;
  }

  /** The section this one was stepped into from, or null for the top section. */
  public TableSection getParent() {
    return parent;
  }

  /** Where the section lies, e.g. "" for the documents or ".address" after stepping into address. */
  public String getPathKey() {
    return pathKey;
  }

  public List<DocsRow> getRows() {
    return rows;
  }

  public List<DocsColumn> getColumns() {
    return columns;
  }

  /** Adds a column the user created for a field no row has yet. */
  public DocsColumn addPendingColumn(String name, FieldType type) {
    DocsColumn column = new DocsColumn(new ColumnKey(List.of(new PathSegment(name, type))), type, SortColumn.Data);
    pendingColumns.add(column);
    columns.add(column);
    return column;
  }

  /** Recomputes the columns with the table view's current state. */
  public TableSection rebuild() {
    // With no view or no stored state, a fresh state expands nothing.
    DocsTableViewState state = tableView == null ? null : tableView.getViewState();
    return applyState(state == null ? new DocsTableViewState() : state);
  }

  /** Recomputes the columns, expanding the object columns the state marks expanded. */
  public TableSection applyState(DocsTableViewState state) {
    columns.clear();
    // If any row is a non-object value, a leading ArrayValue column shows the row itself; null
    // rows don't count.
    boolean plainValues = rows.stream().anyMatch(r -> r.getNode() != null && !(r.getNode() instanceof ObjectField));
    if (plainValues) {
      columns.add(new DocsColumn(new ColumnKey(List.of()), null, SortColumn.ArrayValue));
    }
    // The path walk starts at the rows themselves, with an empty prefix.
    addColumns(new ArrayList<>(), state);
    List<String> hints = tableView == null ? List.of() : tableView.getColumnHints();
    if (!hints.isEmpty()) {
      List<DocsColumn> ordered = new ArrayList<>();
      // Each hint pulls in the column it names and the columns below it, while unhinted columns
      // keep their order at the end. For example, hints name and address with columns age,
      // address.city and name give name, address.city, age.
      for (String hint : hints) {
        columns.stream().filter(c -> c.getPath().dotted().equals(hint) || c.getPath().dotted().startsWith(hint + "."))
            .filter(c -> !ordered.contains(c)).forEach(ordered::add);
      }
      columns.stream().filter(c -> !ordered.contains(c)).forEach(ordered::add);
      columns.clear();
      columns.addAll(ordered);
    }
    for (DocsColumn pending : pendingColumns) {
      // A pending column is left out while a real column has the same dotted path, so it
      // disappears once the field exists in some row.
      if (columns.stream().noneMatch(c -> c.getPath().dotted().equals(pending.getPath().dotted()))) {
        columns.add(pending);
      }
    }
    return this;
  }

  /** Adds the columns found at the given path below the rows, expanding marked object columns. */
  private void addColumns(List<PathSegment> prefix, DocsTableViewState state) {
    // Maps each field name to its counts per type, in first-seen order, so the columns follow the
    // order in which fields appear in the rows.
    Map<String, Map<FieldType, Integer>> types = new LinkedHashMap<>();
    for (DocsRow row : rows) {
      FieldNode node = resolve(row.getNode(), prefix);
      // Rows where the prefix does not reach an object add nothing.
      if (node instanceof ObjectField object) {
        for (FieldNode child : (List<FieldNode>) object.getChildren()) {
          types.computeIfAbsent(child.getName(), k -> new HashMap<>()).merge(child.getFieldType(), 1, Integer::sum);
        }
      }
    }
    for (Map.Entry<String, Map<FieldType, Integer>> entry : types.entrySet()) {
      // The column type is the one most rows have: a field that is a string in three rows and an
      // object in one becomes a string column. On a tie, the type the HashMap yields first wins.
      FieldType type = entry.getValue().entrySet().stream().max(Map.Entry.comparingByValue()).map(Map.Entry::getKey)
          .orElse(null);
      List<PathSegment> path = new ArrayList<>(prefix);
      path.add(new PathSegment(entry.getKey(), type));
      DocsColumn column = new DocsColumn(new ColumnKey(path), type, SortColumn.Data);
      // An expanded object column is not added itself; its children's columns take its place,
      // found by recursing with the longer prefix.
      if (type == FieldType.OBJECT && state.isExpanded(this, column)) {
        addColumns(path, state);
      } else {
        columns.add(column);
      }
    }
  }

  /**
   * Only object children are followed, and anything else along the path gives null; an empty path
   * returns the node unchanged.
   */
  private static FieldNode resolve(FieldNode node, List<PathSegment> path) {
    for (PathSegment segment : path) {
      if (node instanceof ObjectField object) {
        node = object.getChild(segment.getName());
      } else {
        return null;
      }
    }
    return node;
  }

  /**
   * The section of the column's values of the given type (OBJECT: the objects, ARRAY: the array
   * elements); this section when the column holds no such values.
   */
  public TableSection getNested(DocsColumn column, FieldType type) {
    List<FieldNode> nested = new ArrayList<>();
    for (DocsRow row : rows) {
      column.getValue(row).ifPresent(value -> {
        // OBJECT keeps each row's object. ARRAY flattens the elements of all the rows' arrays into
        // one row list and drops null elements.
        if (type == FieldType.OBJECT && value instanceof ObjectField) {
          nested.add(value);
        } else if (type == FieldType.ARRAY && value instanceof ArrayField array) {
          ((List<FieldNode>) array.getChildList()).stream().filter(Objects::nonNull).forEach(nested::add);
        }
      });
    }
    if (nested.isEmpty()) {
      // Returning this tells the caller there is nothing to step into.
      return this;
    }
    // For example, stepping into address from the top section gives the path key ".address".
    return new TableSection(tableView, this, pathKey + "." + column.getPath().dotted(), nested).rebuild();
  }

  /** The section of one cell's object or array; this section for a plain value. */
  public TableSection getNestedFor(FieldNode node) {
    List<FieldNode> nested = new ArrayList<>();
    if (node instanceof ArrayField array) {
      ((List<FieldNode>) array.getChildList()).stream().filter(Objects::nonNull).forEach(nested::add);
    } else if (node instanceof ObjectField) {
      nested.add(node);
    }
    if (nested.isEmpty()) {
      return this;
    }
    // The new key appends the node's own path rather than a column path.
    return new TableSection(tableView, this, pathKey + "." + node.getPath(), nested).rebuild();
  }
}
