/*
 * Tool item listener that removes the selected rows from history through the tab's removeSelected;
 * it keeps no state besides the tab.
 */
package app.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Remove from history" tool item of the collection history tab.
 */
class DeleteListener extends SelectionAdapter {

    final CollectionHistoryTab tab;

    DeleteListener(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        tab.removeSelected();
    }
}
