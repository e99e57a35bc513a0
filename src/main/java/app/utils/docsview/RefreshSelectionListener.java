/*
 * On selection, asks the collection view to prepare for a refresh and then refreshes it, always in
 * that order.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {

    final CollectionView view;

    RefreshSelectionListener(CollectionView view) {
        this.view = view;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        this.view.prepareRefresh();
        this.view.refresh();
    }
}
