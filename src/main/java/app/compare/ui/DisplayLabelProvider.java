/*
 * Column label provider that shows a key-value row's value as styled text. Any element that is not
 * a KeyValueRow fails the cast.
 */
package app.compare.ui;

import org.eclipse.jface.viewers.StyledString;

import app.diff.row.KeyValueRow;

class DisplayLabelProvider extends t3.utils.swt.StyledLabelProvider {

    DisplayLabelProvider(final CompareResultsView results)
    {
        this.view = results;
    }

    final CompareResultsView view;

    public StyledString getStyledText(final Object element)
    {
        return ((KeyValueRow)element).getValue();
    }

}
