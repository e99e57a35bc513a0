/*
 * Menu selection listener that calls the window's openNamedTab with MainMenu.shellMenuId. It
 * reaches the window through the MainMenu that owns it.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Collection > Open Aggregation Editor: opens the editor for the tree selection, like the toolbar's
 * Aggregate button, with the shell menu as telemetry source.
 */
class AggregationListener extends SelectionAdapter {

    final MainMenu owner;

    AggregationListener(MainMenu owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.appWindow.openNamedTab(MainMenu.shellMenuId);
    }
}
