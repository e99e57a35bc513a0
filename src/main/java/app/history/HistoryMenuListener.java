/*
 * Rebuilds the history table's context menu every time it opens. The old items are disposed, then
 * push items are added that run the same tab actions as the toolbar, each enabled exactly when its
 * toolbar counterpart is.
 */
package app.history;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

import t3.history.BackgroundRunner;

/**
 * The context menu of the collection history table, rebuilt each time it opens with the toolbar's
 * actions and their enabled state.
 */
class HistoryMenuListener extends MenuAdapter {

    final CollectionHistoryTab tab;
    final Menu menu;

    HistoryMenuListener(CollectionHistoryTab tab, Menu menu) {
        this.tab = tab;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Disposing first keeps entries from piling up across openings.
        for (MenuItem item : menu.getItems()) {
            item.dispose();
        }
        // Restore and Remove both follow the restore tool item's enabled state.
        boolean canRestore = tab.restoreItem.getEnabled();
        // Only Restore goes through BackgroundRunner with the tab's shell; the other actions run
        // directly in the menu's selection listener.
        add("Restore documents", canRestore, () -> BackgroundRunner.run(tab::restoreDocuments, tab.getShell()));
        add("Remove from history", canRestore, tab::removeSelected);
        new MenuItem(menu, SWT.SEPARATOR);
        add("Empty history for this collection", tab.emptyItem.getEnabled(), tab::emptyHistory);
        add("Refresh", tab.refreshItem.getEnabled(), tab::refreshAll);
    }

    private void add(String text, boolean enabled, Runnable action) {
        MenuItem item = new MenuItem(menu, SWT.PUSH);
        item.setText(text);
        item.setEnabled(enabled);
        item.addListener(SWT.Selection, event -> action.run());
    }
}
