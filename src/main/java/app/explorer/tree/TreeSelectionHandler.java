/*
 * Listens to the resource tree's selection. Every change refreshes the panel's selection state and
 * then runs the optional owner callback. A default selection on a leaf fills a new menu for that
 * node and fires the menu's default entry.
 */
package app.explorer.tree;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Keeps the resource tree panel's selection state current and tells the owner about every
 * selection change; a double-click (default selection) runs the default entry of the node's
 * context menu (for example opening a saved query).
 */
class TreeSelectionHandler extends SelectionAdapter {

    private final ResourceTreePanel panel;
    /**
     * May be null; selection changes then only update the panel.
     */
    private final Runnable onSelectionChanged;

    TreeSelectionHandler(ResourceTreePanel panel, Runnable onSelectionChanged) {
        this.panel = panel;
        this.onSelectionChanged = onSelectionChanged;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        panel.updateSelection();
        if (onSelectionChanged != null) {
            onSelectionChanged.run();
        }
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        panel.updateSelection();
        // The selection is updated first in every case, then anything that is not a ResourceItem,
        // or that has children, stops here.
        if (!(e.item != null && e.item.getData() instanceof ResourceItem item) || !item.getChildren().isEmpty()) {
            return;
        }
        Menu menu = new Menu(panel.getShell());
        try {
            panel.populateMenu(menu, item);
            MenuItem defaultItem = menu.getDefaultItem();
            // A missing or disabled default entry does nothing; otherwise a synthetic Selection
            // event runs its listeners as if it had been clicked.
            if (defaultItem != null && defaultItem.isEnabled()) {
                defaultItem.notifyListeners(org.eclipse.swt.SWT.Selection, new org.eclipse.swt.widgets.Event());
            }
        } finally {
            // The menu is disposed after its listeners ran, so actions that run later keep no
            // reference to it.
            panel.getDisplay().asyncExec(menu::dispose);
        }
    }
}
