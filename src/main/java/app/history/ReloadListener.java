/*
 * Button handler that asks the collection history tab to reload itself and turns any failure into
 * a dialog on the tab's shell. A tab that isn't ready gets an info hint; any other failure gets
 * the throwable dialog.
 */
package app.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The "Reload Collection History" button shown on a tab restored from a saved session: builds the full page.
 */
class ReloadListener extends SelectionAdapter {

    final CollectionHistoryTab tab;

    ReloadListener(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        try {
            tab.reload();
        } catch (IllegalStateException notReady) {
            t3.utils.gui.dialogs.MessageDialogs.showInfoMessage(tab.getShell(), "Collection History",
                    "The connection of this tab is not open yet. Open the connection and try again.");
        } catch (Exception failure) {
            t3.utils.gui.dialogs.MessageDialogs.showThrowableDialog(tab.getShell(), "Error", failure);
        }
    }
}
