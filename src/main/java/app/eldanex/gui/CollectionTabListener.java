/*
 * Menu action that passes the shell menu's id to the main window's openTabByName, which opens the
 * tab; the owner is kept only to reach the window.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Collection > Open Collection Tab: opens a collection tab for the tree selection, like the
 * toolbar's Collection button, with the shell menu as telemetry source.
 */
class CollectionTabListener extends SelectionAdapter {

    final MainMenu owner;

    CollectionTabListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.openTabByName(MainMenu.shellMenuId);
    }
}
