/*
 * Forwards a click on the toolbar's add-database item to addDatabase of the owning
 * ConnectionTreeComposite. The event itself is ignored.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Toolbar "Add database" of the connection tree.
 */
class AddDatabaseListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    AddDatabaseListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addDatabase();
    }
}
