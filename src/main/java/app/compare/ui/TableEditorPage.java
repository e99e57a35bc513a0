/*
 * Rebuilds the comparison table's pop-up menu from the current selection every time the menu
 * opens. It offers Configure and Remove items whose actions are delegated to the comparison tab
 * view.
 */
package app.compare.ui;

import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.MenuItem;

import app.diff.row.TreeDiffRow;
import app.utils.gui.AcceleratorWidget;

/**
 * Rebuilds the comparison table's pop-up menu each time it opens: Configure (for a row with both
 * ends) and Remove for the selected rows.
 */
class TableEditorPage extends MenuAdapter {
    final ComparisonTabView view;

    TableEditorPage(final ComparisonTabView view) {
        this.view = view;
    }

    @Override
    public void menuShown(final MenuEvent e) {
        // Items from the previous opening are disposed first; without this, every opening would
        // add another set of items.
        for (MenuItem item : view.tableMenu.getItems()) {
            item.dispose();
        }

        final IStructuredSelection selection = view.comparisonViewer.getStructuredSelection();
        // With nothing selected the menu is left with no items at all.
        if (selection.isEmpty()) {
            return;
        }

        final Object first = selection.getFirstElement();
        final var configure = new AcceleratorWidget(view.tableMenu, SWT.NONE);
        configure.setText("&Configure...");
        // Only the first selected element is checked, so Configure is enabled only when that
        // element is a TreeDiffRow with both items, whatever the other selected rows are.
        configure.setEnabled(first instanceof TreeDiffRow && ((TreeDiffRow) first).hasBothItems());
        // Configure is wired to the view's removeSelectedRow, the same call a double click makes.
        configure.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> view.removeSelectedRow()));
        new MenuItem(view.tableMenu, SWT.SEPARATOR);
        final var remove = new AcceleratorWidget(view.tableMenu, SWT.NONE);
        remove.setText("R&emove from comparison list");
        // Remove acts on every selected row through removeSelectedComparisons, not only the first
        // one.
        remove.addSelectionListener(SelectionListener.widgetSelectedAdapter(event -> view.removeSelectedComparisons()));
        view.tableMenu.setDefaultItem(configure);
    }
}
