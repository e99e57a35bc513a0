/*
 * Menu selection listener that passes the owning MainMenu's window and the workspace of its
 * connection to AiHelperMenus.closeAiHelperIn.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Collection > Show/Hide AI Helper (legacy, tab-bound helper): toggles the helper of the active tab
 * of the menu's connection.
 */
class AiHelperListener extends SelectionAdapter {

    final MainMenu owner;

    AiHelperListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // With no connection on the menu owner there is no workspace to pass, so the selection is
        // ignored.
        if (owner.connection == null) {
            return;
        }
        AiHelperMenus.closeAiHelperIn(owner.appWindow, owner.connection.getWorkspace());
    }
}
