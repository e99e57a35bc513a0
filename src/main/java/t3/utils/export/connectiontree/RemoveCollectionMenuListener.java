/*
 * Forwards the context menu's remove-collection item to removeCollection of the owning composite,
 * the same call the toolbar listener makes.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Context menu "Remove collection" of the connection tree.
 */
class RemoveCollectionMenuListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    RemoveCollectionMenuListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.removeCollection();
    }
}
