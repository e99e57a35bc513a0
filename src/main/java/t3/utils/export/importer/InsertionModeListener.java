/*
 * Maps the combo's chosen text back to an insertion mode by matching long descriptions, stores
 * that mode on the tab, then marks the tab dirty and refreshes it.
 */
package t3.utils.export.importer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import t3.utils.export.InsertionMode;

/**
 * The insertion mode combo of the collection import tab: sets the chosen mode and marks the tab
 * changed.
 */
class InsertionModeListener extends SelectionAdapter {

    final CollectionImportTab tab;

    InsertionModeListener(CollectionImportTab tab) {
        this.tab = tab;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        String text = tab.insertModeCombo.getText();
        // Text that matches no mode leaves the tab's previous mode unchanged, but the tab is still
        // marked dirty.
        for (InsertionMode mode : InsertionMode.values()) {
            if (mode.toLongDescription().equals(text)) {
                tab.insertMode = mode;
                break;
            }
        }
        tab.markDirtyAndRefresh();
    }
}
