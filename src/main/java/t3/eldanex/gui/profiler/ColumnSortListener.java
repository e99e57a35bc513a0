/*
 * Re-sorts the results table when a column header is clicked, using the owner's table, viewer and
 * row list. It asks the owner for the next sort direction. It then either restores the stored row
 * order or sorts the table items' documents by the clicked column's field. Finally it sets the
 * sort indicator and feeds the array to the viewer.
 */
package t3.eldanex.gui.profiler;

import java.util.Arrays;
import java.util.Date;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.TableColumn;

import t3.eldanex.gui.profiler.query.ResultFields;
import app.utils.document.DocumentField;

/**
 * Listens for clicking on a column header, to sort the table by that column.
 */
class ColumnSortListener extends SelectionAdapter {

  final QueryResultsPanel owner;

  ColumnSortListener(QueryResultsPanel owner) {
    this.owner = owner;
  }

  @Override
  public void widgetSelected(SelectionEvent event) {
    TableColumn column = (TableColumn) event.getSource();
    // The direction is derived from the table's current one, so repeated clicks step through
    // whatever cycle nextSortDirection defines.
    int direction = owner.nextSortDirection(owner.table.getSortDirection());
    String fieldName = ResultFields.getFieldName(column.getText());
    DocumentField[] documents;
    // Direction 0 with stored rows shows them in their stored order. If rows is empty, the else
    // branch runs even for 0, and the comparator treats every direction other than UP as
    // descending.
    if (direction == 0 && CollectionUtils.isNotEmpty(owner.rows)) {
      documents = owner.rows.toArray(DocumentField[]::new);
    } else {
      documents = Arrays.stream(owner.table.getItems())
          .map(item -> (DocumentField) item.getData())
          .toList()
          .toArray(DocumentField[]::new);
      if (documents.length > 0) {
        Arrays.sort(documents, (doc1, doc2) -> {
          Object value1 = doc1.getFieldValue(fieldName);
          Object value2 = doc2.getFieldValue(fieldName);
          // Nulls go first when ascending and last otherwise; two nulls compare equal.
          if (value1 == null || value2 == null) {
            if (value1 == null && value2 == null) {
              return 0;
            }
            if (value1 == null) {
              return (direction == SWT.UP) ? -1 : 1;
            } else if (value2 == null) {
              return (direction == SWT.UP) ? 1 : -1;
            }
          }
          if ((value1 instanceof Double) && (value2 instanceof Double)) {
            Double d1 = (Double) value1;
            Double d2 = (Double) value2;
            return direction == SWT.UP ? Double.compare(d1, d2) : Double.compare(d2, d1);
          }
          if ((value1 instanceof String) && (value2 instanceof String)) {
            String s1 = (String) value1;
            String s2 = (String) value2;
            return direction == SWT.UP ? StringUtils.compare(s1, s2) : StringUtils.compare(s2, s1);
          }
          if ((value1 instanceof Integer) && (value2 instanceof Integer)) {
            Integer i1 = (Integer) value1;
            Integer i2 = (Integer) value2;
            return direction == SWT.UP ? Integer.compare(i1, i2) : Integer.compare(i2, i1);
          }
          if ((value1 instanceof Date) && (value2 instanceof Date)) {
            Date date1 = (Date) value1;
            Date date2 = (Date) value2;
            return (direction == SWT.UP) ? date1.compareTo(date2) : date2.compareTo(date1);
          }
          // Values of different types are ordered by class name. For example, a Double against a
          // String compares "java.lang.Double" with "java.lang.String", so numbers come first when
          // ascending. Comparables of the same class then use their own compareTo.
          int byType = value1.getClass().getName().compareTo(value2.getClass().getName());
          if (byType == 0 && value1 instanceof Comparable) {
            byType = ((Comparable<Object>) value1).compareTo(value2);
          }
          // Integer.compare(0, byType) reverses the sign for descending order, yielding -1, 0 or
          // 1.
          return direction == SWT.UP ? byType : Integer.compare(0, byType);
        });
      }
    }
    owner.table.setSortColumn(column);
    owner.table.setSortDirection(direction);
    owner.tableViewer.setInput(Arrays.asList(documents));
    owner.tableViewer.refresh();
    owner.table.layout(true, true);
  }
}
