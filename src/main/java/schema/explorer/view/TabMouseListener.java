/*
 * Handles double clicks on the panel's tab folder. When the selected tab's control is the comments
 * tab and the comment text widget is not disposed, that widget gets the keyboard focus.
 */
package schema.explorer.view;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A double click on the Comments tab header puts the cursor into the comment field of the node shown.
 */
class TabMouseListener extends MouseAdapter {

    final SchemaExplorerPanel panel;
    final SchemaExplorerListener listener;

    TabMouseListener(SchemaExplorerPanel panel, SchemaExplorerListener listener) {
        this.panel = panel;
        this.listener = listener;
    }

    @Override
    public void mouseDoubleClick(MouseEvent e) {
        // The disposed check matters because SWT throws when setFocus is called on a disposed
        // widget.
        if (panel.tabs.getSelection() != null && panel.tabs.getSelection().getControl() == panel.commentsTab
                && !panel.commentText.isDisposed()) {
            panel.commentText.setFocus();
        }
    }
}
