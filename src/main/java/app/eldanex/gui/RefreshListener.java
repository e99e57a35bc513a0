/*
 * Forwards View > Refresh View through the owning View menu to its window, which refreshes
 * whichever tab is active at that moment.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * View > Refresh View: refreshes the active tab.
 */
class RefreshListener extends SelectionAdapter {

    final ViewMenu owner;

    RefreshListener(ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.refreshActiveTab();
    }
}
