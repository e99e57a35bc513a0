/*
 * Tool item handler that hands the tab's restoreDocuments method, with the tab's shell, to
 * t3.history.BackgroundRunner instead of calling it inside the listener.
 */
package app.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Restore documents" tool item of the collection history tab.
 */
class RestoreListener extends SelectionAdapter {

    final CollectionHistoryTab tab;

    RestoreListener(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        t3.history.BackgroundRunner.run(tab::restoreDocuments, tab.getShell());
    }
}
