/*
 * Builds the pop-up menu for a history or bookmark table and fills it only when it is shown.
 * createContextMenu attaches an empty SWT menu to the table and registers a HistoryMenuListener.
 * When the menu appears, that listener calls addMenuItems for a single entry or
 * addReducedMenuItems otherwise. Each item forwards to the HistorySubTab, so every action works on
 * that sub tab's current selection. Which optional items appear depends on the tab type and on
 * whether the sub tab is a QueryHistoryTab or a QueryBookmarkTab.
 */
package t3.utils.bookmarks;

import java.util.List;
import java.util.Objects;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;

import app.eldanex.gui.MenuUtils;
import app.utils.QueryTypeLabels;
import app.utils.gui.AcceleratorWidget;
import t3.utils.gui.icons.IconKey;
import t3.utils.gui.icons.IconRegistry;
import t3.utils.keybinding.ShortcutUtils;
import t3.utils.keybinding.ShortcutAction;

public class HistoryContextMenu {

    private final HistorySubTab subTab;
    /**
     * Package-visible so HistoryMenuListener can pass it back into addMenuItems.
     */
    final QueryTabType tab;
    private final Table table;
    private final QueryTypeLabels queryType;

    HistoryContextMenu(QueryTabType tab, HistorySubTab subTab, Table table) {
        this.subTab = Objects.requireNonNull(subTab, "Missing sub tab");
        this.tab = Objects.requireNonNull(tab, "Missing parent tab");
        this.table = Objects.requireNonNull(table, "Missing table");
        // Resolved once from the tab and used to build the item labels.
        this.queryType = QueryTabType.getQueryType(tab);
    }

    public Menu createContextMenu(List items) {
        // Null or empty input yields no menu at all, so callers must handle a null return.
        if (items == null || items.isEmpty()) {
            return null;
        }

        var menu = new Menu(table.getShell(), SWT.POP_UP);
        // Ties the menu's lifetime to the table, so the pop-up is disposed together with the
        // table.
        table.addDisposeListener(event -> menu.dispose());
        table.setMenu(menu);
        // Items are not added here; the listener adds them on menuShown, choosing the full or
        // reduced set from the size of items.
        menu.addMenuListener(new HistoryMenuListener(this, items, menu));
        menu.setVisible(true);
        return menu;
    }

    /**
     * Full set, in display order: select, set default (collection tab only), save as (history sub
     * tab only), edit (bookmark sub tab only), remove, then a separator and clear all.
     */
    final void addMenuItems(Menu menu, QueryTabType tab) {
        if (menu == null) {
            return;
        }
        addSelectItem(menu);
        addSetDefaultItem(menu, tab);
        addSaveAsItem(menu);
        addEditItem(menu);
        addRemoveItem(menu);
        addClearItem(menu);
    }

    /**
     * Set used when there is more than one entry: only remove and clear all, which do not depend
     * on a single entry.
     */
    final void addReducedMenuItems(Menu menu) {
        if (menu == null) {
            return;
        }
        addRemoveItem(menu);
        addClearItem(menu);
    }

    private void addSelectItem(Menu menu) {
        var item = AcceleratorWidget.createMenuItem("Select Item", menu, event -> subTab.applySelectedEntry());
        // Enter is bound as the accelerator, so it triggers the same apply action as clicking the
        // item.
        item.setAccelerator(SWT.CR);
    }

    private void addEditItem(Menu menu) {
        // Only a bookmark sub tab gets an edit item; its label includes the query type's display
        // name.
        if (subTab instanceof QueryBookmarkTab bookmarkTab) {
            var item = AcceleratorWidget.createMenuItem(String.format("Edit %s", queryType.getDisplayName()), menu, event -> bookmarkTab.openBookmarkEditor());
            ShortcutUtils.applyAccelerator(item, ShortcutAction.HISTORY_BOOKMARK_MANAGER_EDIT_BOOKMARK);
        }
    }

    private void addSetDefaultItem(Menu menu, QueryTabType tab) {
        // Only the collection tab offers a default; the check uses the tab argument rather than
        // the field.
        if (!QueryTabType.COLLECTION_TAB.equals(tab)) {
            return;
        }
        var item = (MenuItem) AcceleratorWidget.create(
                String.format("Set default %s", queryType), menu, (Listener) event -> subTab.applyDefaultEntry());
        item.setImage(IconRegistry.getImage(IconKey.SetDefault));
    }

    private void addRemoveItem(Menu menu) {
        var item = AcceleratorWidget.create("Remove selected", menu, (Listener) event -> subTab.removeSelectedEntries());
        ShortcutUtils.applyAccelerator(item, ShortcutAction.GENERAL_REMOVE_ITEM);
        item.setImage(IconRegistry.getImage(IconKey.Delete));
    }

    private void addSaveAsItem(Menu menu) {
        // Save as exists only on the history sub tab and forwards the menu-specific action
        // constant.
        if (subTab instanceof QueryHistoryTab historyTab) {
            MenuItem saveAs = (MenuItem) AcceleratorWidget.create(String.format("Save as %s", queryType), menu,
                    (Listener) event -> historyTab.handleHistoryAction(HistoryAction.QUERY_HISTORY_SAVE_MENU));
            saveAs.setImage(IconRegistry.getImage(IconKey.Save));
        }
    }

    private void addClearItem(Menu menu) {
        // The separator sets the clear-all item apart from the items above it.
        MenuUtils.addSeparator(menu);
        var item = AcceleratorWidget.createMenuItem("Clear all", menu, event -> subTab.clearAllEntries());
        ShortcutUtils.applyAccelerator(item, ShortcutAction.HISTORY_BOOKMARK_MANAGER_CLEAR_ALL_ENTRIES);
        item.setImage(IconRegistry.getImage(IconKey.BroomMultiple));
    }

}
