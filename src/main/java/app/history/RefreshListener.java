/*
 * Toolbar listener that hands every selection to the tab's refreshAll, with no state besides the
 * owning tab.
 */
package app.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Toolbar "Refresh" of the collection history tab: reloads the entries and the selected view.
 */
class RefreshListener extends SelectionAdapter {

    final CollectionHistoryTab owner;

    RefreshListener(CollectionHistoryTab owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.refreshAll();
    }
}
