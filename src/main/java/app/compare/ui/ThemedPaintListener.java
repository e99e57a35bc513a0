/*
 * Forwards each event it receives to the tab's paintTreeItem for the target tree; the source tree
 * has its own listener that calls colorTreeItem instead.
 */
package app.compare.ui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Colours the target tree's items by their pairs as they are erased, when the theme draws the tree itself.
 */
class ThemedPaintListener implements Listener {

    final ComparisonTabView tab;

    ThemedPaintListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void handleEvent(final Event event) {
        tab.paintTreeItem(TreeSide.TargetTree, event);
    }
}
