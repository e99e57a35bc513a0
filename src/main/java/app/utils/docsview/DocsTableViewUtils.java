/*
 * Static helpers for table sections. One re-applies the view state until every column is marked
 * expanded, one clears that state and rebuilds, and one walks nested sections breadth first to
 * gather their columns.
 */
package app.utils.docsview;

import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import t3.utils.docsview.tableview.DocsColumn;
import t3.utils.docsview.tableview.DocsRow;
import t3.utils.docsview.tableview.DocsTableViewState;
import t3.utils.docsview.tableview.SortColumn;
import t3.utils.docsview.tableview.TableSection;
import app.utils.document.FieldNode;
import app.utils.document.FieldType;

public final class DocsTableViewUtils {
  private DocsTableViewUtils() {}

  // Re-applies the view state until no column changes its expanded flag.
  public static TableSection applyUntilStable(TableSection section) {
    DocsTableViewState state = section.getTableView().getViewState();
    // With no view state on the table view, a fresh empty state is used for the loop.
    if (state == null) {
      state = new DocsTableViewState();
    }
    boolean changed;
    do {
      changed = false;
      section = section.applyState(state);
      for (final DocsColumn column : section.getColumns()) {
        // A column not yet marked expanded sets changed, which forces another pass over the
        // section returned by the next applyState. A pass in which all columns were already marked
        // ends the loop.
        changed |= !state.isExpanded(section, column);
        state.setExpanded(section, column, true);
      }
    } while (changed);
    return section;
  }

  public static TableSection resetTableView(TableSection section) {
    // Unlike applyUntilStable, this calls clear directly, so the table view must already hold a
    // view state.
    section.getTableView().getViewState().clear();
    section = section.rebuild();
    return section;
  }

  public static List collectAllColumns(final TableSection section) {
    final List columns = new ArrayList();
    final Deque<TableSection> queue = new LinkedList<>();
    // Row nodes of the object and array sections already taken; the third pass uses them to skip
    // sections whose rows are all covered.
    final Set<FieldNode> added = new HashSet<>();
    queue.add(section);
    while (!queue.isEmpty()) {
      final TableSection current = queue.removeFirst();
      for (final DocsColumn column : current.getColumns()) {
        final TableSection nested = current.getNested(column, FieldType.OBJECT);
        // A result identical to current is treated as having no nested section.
        if (nested != current) {
          if (!nested.getColumns().stream()
              .anyMatch(nestedColumn -> nestedColumn.getSortColumn() == SortColumn.Data)) {
            // An object section is taken only if some column sorts as Data.
            continue;
          }
          columns.addAll(nested.getColumns());
          queue.add(nested);
          nested.getRows().forEach(row -> added.add(row.getNode()));
        }
      }
      for (final DocsColumn column : current.getColumns()) {
        final TableSection nested2 = current.getNested(column, FieldType.ARRAY);
        if (nested2 != current) {
          // An array section also qualifies through an ArrayValue column.
          if (!nested2.getColumns().stream()
              .anyMatch(nestedColumn -> (nestedColumn.getSortColumn() == SortColumn.Data)
                  || (nestedColumn.getSortColumn() == SortColumn.ArrayValue))) {
            continue;
          }
          columns.addAll(nested2.getColumns());
          queue.add(nested2);
          nested2.getRows().forEach(row -> added.add(row.getNode()));
        }
      }
      for (final DocsColumn column : current.getColumns()) {
        for (final DocsRow row : current.getRows()) {
          final FieldNode fieldNode = (FieldNode) column.getValue(row)
              .orElse(null);
          if (fieldNode != null) {
            final TableSection nested3 = current.getNestedFor(fieldNode);
            if (nested3 == current) {
              continue;
            }
            if (!nested3.getColumns().stream()
                .anyMatch(nestedColumn -> (nestedColumn.getSortColumn() == SortColumn.Data)
                    || (nestedColumn.getSortColumn() == SortColumn.ArrayValue))) {
              continue;
            }
            // Since allMatch is true on an empty stream, a nested section with no rows is always
            // skipped here. Unlike the first two passes, this one does not record its rows in
            // added.
            if (nested3.getRows().stream().allMatch(r -> added.contains(r.getNode()))) {
              continue;
            }
            columns.addAll(nested3.getColumns());
            queue.add(nested3);
          }
        }
      }
    }
    return columns;
  }
}
