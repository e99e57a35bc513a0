/*
 * Toolbar selection handler that runs the action it was built with on every selection; the action
 * must be non-null, since it is run without a check.
 */
package app.utils.connman;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Tool item of the connection manager's toolbar: runs the item's action when it is selected.
 */
class TooltipOwner extends SelectionAdapter {
    final ConnectionManagerWindow window;
    final Runnable action;

    TooltipOwner(ConnectionManagerWindow window, Runnable action) {
        this.window = window;
        this.action = action;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        action.run();
    }
}
