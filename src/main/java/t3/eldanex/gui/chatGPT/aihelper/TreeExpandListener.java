/*
 * Both expansion events queue the popup's treeNavigator.refreshExpansion on the default Display.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.swt.widgets.Display;

/**
 * Rebuilds the context picker's row widgets after a group is expanded or collapsed.
 */
class TreeExpandListener implements ITreeViewerListener {
    final ContextSelectorPopup popup;

    TreeExpandListener(ContextSelectorPopup popup) {
        this.popup = popup;
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        // asyncExec delays the rebuild until the current event is done; the method reference reads
        // popup.treeNavigator here, at the moment the work is queued.
        Display.getDefault().asyncExec(popup.treeNavigator::refreshExpansion);
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
        Display.getDefault().asyncExec(popup.treeNavigator::refreshExpansion);
    }
}
