/*
 * Forwards each event it receives to the tab's colorTreeItem for the source tree, so the tab's own
 * colouring code handles the source side.
 */
package app.compare.ui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Colours the source tree's items by their pairs as they are erased (native look).
 */
class SourcePlainPaintListener implements Listener {

    final ComparisonTabView tab;

    SourcePlainPaintListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void handleEvent(final Event event) {
        tab.colorTreeItem(TreeSide.SourceTree, event);
    }
}
