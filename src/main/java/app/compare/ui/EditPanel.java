/*
 * Drop adapter for a tree viewer that leaves both checking and carrying out a drop to
 * ComparisonTabView.
 */
package app.compare.ui;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerDropAdapter;
import org.eclipse.swt.dnd.TransferData;

/**
 * Drop support of the target tree: connections dropped on it are opened as targets, a source collection (or
 * database) dropped on a target collection (or database) is paired with it.
 */
class EditPanel extends ViewerDropAdapter {

    final ComparisonTabView tab;

    EditPanel(final ComparisonTabView tab, final TreeViewer viewer) {
        super(viewer);
        this.tab = tab;
    }

    @Override
    public boolean performDrop(final Object data) {
        // The dropped data is not passed on; only the element under the pointer is, so the tab
        // decides what to do from the drop target.
        return tab.performDrop(getCurrentTarget());
    }

    @Override
    public boolean validateDrop(final Object target, final int operation, final TransferData transferType) {
        return tab.canDrop(target, operation, transferType);
    }
}
