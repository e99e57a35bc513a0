/*
 * Forwards the context menu's add-collection item to addCollection of the owning composite, the
 * same call the toolbar listener makes.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Context menu "Add collection" of the connection tree.
 */
class AddCollectionMenuListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    AddCollectionMenuListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addCollection();
    }
}
