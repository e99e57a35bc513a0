/*
 * Forwards a click on the toolbar's remove-collection item to removeCollection of the owning
 * ConnectionTreeComposite. The event itself is ignored.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Toolbar "Remove collection" of the connection tree.
 */
class RemoveCollectionListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    RemoveCollectionListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.removeCollection();
    }
}
