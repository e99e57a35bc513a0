/*
 * Forwards the context menu's add-database item to addDatabase of the owning composite, the same
 * call the toolbar listener makes.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Context menu "Add database" of the connection tree.
 */
class AddDatabaseMenuListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    AddDatabaseMenuListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addDatabase();
    }
}
