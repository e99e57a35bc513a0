/*
 * Tree panel that callers create through a static factory. It can also snapshot the viewer's
 * expanded elements and selection into a TreeState and apply that snapshot again later, for
 * example after the tree's content has been rebuilt.
 */
package app.eldanex.gui;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;

/**
 * The connection tree as placed in the sidebar's main section (beside the AI helper holder when
 * the global AI helper is on). It is the window's tree panel: AppWindow.getTreePanel() returns it.
 */
public class AiHelperContainer extends TreePanel {

    private AiHelperContainer(Composite parent, AppWindow appWindow) {
        super(parent, appWindow);
    }

    /** Builds the tree panel inside the given sidebar area. */
    public static AiHelperContainer create(Composite parent, AppWindow appWindow) {
        return new AiHelperContainer(parent, appWindow);
    }

    /** The tree's open nodes and selection as they are now, to apply again with restore(). */
    public TreeState getState() {
        // Each call makes a new snapshot that keeps a reference to this panel's viewer.
        return new TreeState(getTreeViewer());
    }

    /** Open nodes and selection of the tree, taken when built. */
    public static final class TreeState {
        private final TreeViewer viewer;
        private final Object[] expanded;
        private final ISelection selection;

        TreeState(TreeViewer viewer) {
            this.viewer = viewer;
            // If the control is already gone, the snapshot keeps an empty expansion and no
            // selection, so restore would only clear expansion.
            boolean alive = viewer.getControl() != null && !viewer.getControl().isDisposed();
            expanded = alive ? viewer.getExpandedElements() : new Object[0];
            selection = alive ? viewer.getSelection() : null;
        }

        /** Opens the nodes again and selects what was selected (nodes no longer shown are skipped). */
        public void restore() {
            // If the control has been disposed since the snapshot was taken, restore does nothing.
            if (viewer.getControl() == null || viewer.getControl().isDisposed()) {
                return;
            }
            viewer.setExpandedElements(expanded);
            if (selection != null && !selection.isEmpty()) {
                // Passing true asks the viewer to reveal the restored selection, and an empty
                // selection is not applied at all.
                viewer.setSelection(selection, true);
            }
        }
    }
}
