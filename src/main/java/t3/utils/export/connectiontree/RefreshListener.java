/*
 * Forwards a click on the toolbar's refresh item to refresh of the owning ConnectionTreeComposite.
 * The event itself is ignored.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Toolbar "Refresh" of the connection tree: reloads it.
 */
class RefreshListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    RefreshListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.refresh();
    }
}
