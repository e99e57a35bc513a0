/*
 * Forwards the context menu's remove-database item to removeDatabase of the owning composite, the
 * same call the toolbar listener makes.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Context menu "Remove database" of the connection tree.
 */
class RemoveDatabaseMenuListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    RemoveDatabaseMenuListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.removeDatabase();
    }
}
