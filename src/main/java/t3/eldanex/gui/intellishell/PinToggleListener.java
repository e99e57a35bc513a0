/*
 * Toolbar toggle handler: it copies the tool item's checked state into the controller's pinning
 * default, then runs the panel's pinToggle action.
 */
package t3.eldanex.gui.intellishell;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.ToolItem;

/**
 * The "Pin new results" toggle: new result tabs are kept (pinned) or replaced by the next result.
 */
class PinToggleListener extends SelectionAdapter {

    final IntelliShellPanel panel;
    final ToolItem item;

    PinToggleListener(IntelliShellPanel panel, ToolItem item) {
        this.panel = panel;
        this.item = item;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The default is stored first, so anything pinToggle reads from the controller is already
        // current.
        panel.shellController.setPinnedByDefault(item.getSelection());
        panel.pinToggle.run();
    }
}
