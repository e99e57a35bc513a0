/*
 * Hands every double click on the comparison table to the tab's removeSelectedRow. The pop-up
 * menu's Configure item makes the same call.
 */
package app.compare.ui;

import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;

/**
 * A double click on a row of the comparison table opens the configure dialog of its pair.
 */
class TableMouseListener extends MouseAdapter {

    final ComparisonTabView tab;
    TableMouseListener(final ComparisonTabView tab) {
        this.tab = tab;
    }

    @Override
    public void mouseDoubleClick(final MouseEvent e) {
        tab.removeSelectedRow();
    }
}
