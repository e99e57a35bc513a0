/*
 * Opens the query history when the View menu item is chosen, reaching the active workspace through
 * the owner's supplier.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Control;

import t3.eldanex.gui.bookmark.QueryTabEditor;
import t3.utils.swt.tabs.TabWorkspace;

/**
 * View > History Manager...: opens the query history of the active query tab.
 */
class HistoryListener extends SelectionAdapter {

    final ViewMenu owner;

    HistoryListener(ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The supplier's value is cast to TabWorkspace. A null workspace means no tab area is
        // active, and nothing happens.
        TabWorkspace workspace = (TabWorkspace) owner.activeSupplier.get();
        if (workspace == null) {
            return;
        }
        Control active = workspace.getActiveControl();
        // An active control that is not a QueryTabEditor ignores the item.
        if (active instanceof QueryTabEditor editor) {
            editor.openHistory();
        }
    }
}
