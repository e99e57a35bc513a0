/*
 * Forwards each event to the tab's paintTreeItem with the source tree side; how the item is
 * painted is decided there.
 */
package app.compare.ui;

import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Colours the source tree's items by their pairs as they are erased, when the theme draws the tree itself.
 */
class ResultsPanel2 implements Listener {

    final ComparisonTabView tab;

    ResultsPanel2(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void handleEvent(final Event event) {
        tab.paintTreeItem(TreeSide.SourceTree, event);
    }
}
