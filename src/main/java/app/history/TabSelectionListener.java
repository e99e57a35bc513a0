/*
 * Panel switch handler that applies the table selection again and refreshes the tab's buttons.
 */
package app.history;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Switching between the lower panels of the collection history tab shows the selected entry in the panel now in front.
 */
class TabSelectionListener extends SelectionAdapter {

    final CollectionHistoryTab tab;

    TabSelectionListener(CollectionHistoryTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Setting the viewer's current selection again makes JFace fire selection-changed, so the
        // panel now in front picks up the selected entry.
        tab.tableViewer.setSelection(tab.tableViewer.getSelection());
        tab.updateButtons();
    }
}
