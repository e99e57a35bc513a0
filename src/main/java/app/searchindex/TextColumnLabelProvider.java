/*
 * Shows a column's text by applying the column spec's value function to each IndexDescriptor row;
 * any other element gets an empty string.
 */
package app.searchindex;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jface.viewers.ColumnLabelProvider;

class TextColumnLabelProvider extends ColumnLabelProvider
{
  final TableColumnSpec textSource;

  TextColumnLabelProvider(TableColumnSpec textSource)
  {
    this.textSource = textSource;
  }

  @Override
  public String getText(Object element)
  {
    return (element instanceof IndexDescriptor) ? textSource.valueFunction.apply((IndexDescriptor)element) : StringUtils.EMPTY;
  }
}
