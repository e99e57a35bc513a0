/*
 * Forwards each selection event from the widget it is attached to into the action panel's
 * performAction.
 */
package app.utils.docsview;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class ActionSelectionListener extends SelectionAdapter {

    final ActionPanel panel;

    ActionSelectionListener(ActionPanel panel) {
        this.panel = panel;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.performAction();
    }
}
