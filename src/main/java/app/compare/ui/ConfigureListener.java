/*
 * Context-menu handler that asks the tab to open the configure dialog for the tree row captured
 * when the handler was made; a null row does nothing.
 */
package app.compare.ui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.diff.row.TreeDiffRow;

/**
 * The Configure... item of a tree's context menu: opens the configure dialog of the clicked collection's pair.
 */
class ConfigureListener extends SelectionAdapter {

    final ComparisonTabView tab;
    final TreeDiffRow row;

    /**
     * The row is fixed when the menu item is built, not read at click time.
     */
    ConfigureListener(final ComparisonTabView tab, final TreeDiffRow row) {
        this.tab = tab;
        this.row = row;
    }

    @Override
    public void widgetSelected(final SelectionEvent e) {
        if (row != null) {
            tab.openConfigure(row);
        }
    }
}
