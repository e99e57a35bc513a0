/*
 * Opens the IntelliShell editor in the current tab folder when the item is chosen, passing
 * MainMenu.shellMenuId as the source of the request.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * File > Open IntelliShell: opens IntelliShell for the selection in the current tab folder.
 */
class IntelliShellListener extends SelectionAdapter {

    final MainMenu owner;

    IntelliShellListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.openCodeInCurrentTab(MainMenu.shellMenuId);
    }
}
