/*
 * Flips the global toolbar's visibility through GlobalToolBar's static state on every selection.
 * The ViewMenu owner is not consulted.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * View > Show/Hide Global Toolbar.
 */
class GlobalToolbarListener extends SelectionAdapter {

    final ViewMenu owner;

    GlobalToolbarListener(ViewMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        GlobalToolBar.toggleVisibility();
    }
}
