/*
 * Forwards each menu-shown event to ComparisonTabView.buildContextMenu with the source side, so
 * the menu's contents are produced there on demand.
 */
package app.compare.ui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;

/**
 * Builds the source tree's context menu each time it opens, for the collection selected at that moment.
 */
class SourceMenuListener extends MenuAdapter {

    final ComparisonTabView tab;

    SourceMenuListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void menuShown(final MenuEvent e) {
        tab.buildContextMenu(TreeSide.SourceTree);
    }
}
