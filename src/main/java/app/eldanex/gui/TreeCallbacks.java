/*
 * Handles selection of the Connect tool item: a click on its drop-down arrow shows the
 * recent-connections menu through GlobalToolBar, and any other click opens the connection manager
 * through the window's AppConnections.
 */
package app.eldanex.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The toolbar's Connect button: its arrow lists the recent connections, the button itself opens the
 * connection manager.
 */
class TreeCallbacks extends SelectionAdapter {

    final ToolItem item;

    TreeCallbacks(ToolItem item) {
        this.item = item;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // SWT reports a click on a drop-down item's arrow with detail ARROW, and the early return
        // keeps that click from also opening the manager.
        if (e.detail == SWT.ARROW) {
            GlobalToolBar.showRecentMenu(item);
            return;
        }
        AppWindow appWindow = GlobalToolBar.appWindow;
        // Before the connections are set up at start there is nothing to manage yet.
        if (appWindow == null || appWindow.getMongoApp() == null) {
            return;
        }
        appWindow.getMongoApp().openConnectionManager(true);
    }
}
