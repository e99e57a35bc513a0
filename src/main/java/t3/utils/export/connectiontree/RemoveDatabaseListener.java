/*
 * Forwards a click on the toolbar's remove-database item to removeDatabase of the owning
 * ConnectionTreeComposite. The event itself is ignored.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Toolbar "Remove database" of the connection tree.
 */
class RemoveDatabaseListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    RemoveDatabaseListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.removeDatabase();
    }
}
