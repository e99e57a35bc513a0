/*
 * Calls fillContextMenu on the owner every time the menu is shown, so the entries are rebuilt for
 * the selection at that moment.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Fills the context menu of the connection tree each time it opens, for the node selected then.
 */
class ContextMenuListener extends MenuAdapter {

    final ConnectionTreeComposite owner;

    ContextMenuListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void menuShown(MenuEvent e) {
        owner.fillContextMenu();
    }
}
