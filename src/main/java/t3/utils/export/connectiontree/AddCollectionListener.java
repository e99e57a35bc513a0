/*
 * Forwards a click on the toolbar's add-collection item to addCollection of the owning
 * ConnectionTreeComposite. The event itself is ignored.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Toolbar "Add collection" of the connection tree.
 */
class AddCollectionListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    AddCollectionListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.addCollection();
    }
}
