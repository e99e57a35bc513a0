/*
 * Column label provider whose text is a key-value row's key. Any element that is not a KeyValueRow
 * fails the cast.
 */
package app.compare.ui;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.diff.row.KeyValueRow;

class KeyLabelProvider extends ColumnLabelProvider {

    KeyLabelProvider(final CompareResultsView results)
    {
        this.view = results;
    }

    final CompareResultsView view;

    @Override
    public String getText(final Object element)
    {
        return ((KeyValueRow)element).getKey();
    }

}
