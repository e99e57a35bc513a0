/*
 * Forwards the context menu's refresh item to refresh of the owning composite, the same call the
 * toolbar listener makes.
 */
package t3.utils.export.connectiontree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Context menu "Refresh" of the connection tree: reloads it.
 */
class RefreshMenuListener extends SelectionAdapter {

    final ConnectionTreeComposite owner;

    RefreshMenuListener(ConnectionTreeComposite owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        owner.refresh();
    }
}
