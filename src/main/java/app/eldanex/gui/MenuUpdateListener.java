/*
 * Recomputes the enabled state of every Database menu item each time the menu opens. It reads the
 * current connection and tree context from the owning DatabaseMenuBuilder's suppliers, then hands
 * each item group to the builder's update methods. The enable rules live in the builder; this
 * class only collects state and fixes the order of the updates. Clipboard state is built
 * separately and passed only to the copy/paste update.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.MenuItem;

import app.utils.gui.AcceleratorWidget;
import t3.utils.swt.SwtUtils;
import t3.utils.ui.model.ConnectionModel;

/**
 * Database menu: when it opens, every item follows the current connection, the tree selection
 * and, for the paste items, what the copy clipboard holds. Items left out for lack of a feature
 * are null and skipped.
 */
class MenuUpdateListener extends MenuAdapter {

    final DatabaseMenuBuilder owner;
    final AcceleratorWidget addDbItem;
    final CopyPasteItems copyPasteItems;
    final AcceleratorWidget dropDbItem;
    final AddItems addItems;
    final UserRoleItems userRoleItems;
    final MenuItem storedFunctionsItem;
    final StatisticsItems statisticsItems;
    final MenuItem opsItem;

    MenuUpdateListener(DatabaseMenuBuilder owner, AcceleratorWidget addDbItem, CopyPasteItems copyPasteItems,
            AcceleratorWidget dropDbItem, AddItems addItems, UserRoleItems userRoleItems, MenuItem storedFunctionsItem,
            StatisticsItems statisticsItems, MenuItem opsItem) {
        this.owner = owner;
        this.addDbItem = addDbItem;
        this.copyPasteItems = copyPasteItems;
        this.dropDbItem = dropDbItem;
        this.addItems = addItems;
        this.userRoleItems = userRoleItems;
        this.storedFunctionsItem = storedFunctionsItem;
        this.statisticsItems = statisticsItems;
        this.opsItem = opsItem;
    }

    @Override
    public void menuShown(MenuEvent e) {
        ConnectionModel connection = owner.connectionSupplier.get();
        // A null connection counts as disconnected, so every connection-dependent item is disabled
        // instead of the update failing.
        boolean connected = connection != null && connection.isConnected();
        ContextMenuState ctx = owner.contextSupplier.get();
        // A missing context is replaced by a fresh ContextMenuState, so the update calls below
        // never receive null.
        if (ctx == null) {
            ctx = new ContextMenuState();
        }

        SwtUtils.setEnabled(addDbItem, connected);
        DatabaseMenuBuilder.updateDropItem(dropDbItem, ctx, connected);
        owner.updateCopyPasteItems(copyPasteItems, connected, ctx, clipboardState());
        DatabaseMenuBuilder.clearAccelerators(copyPasteItems, dropDbItem);
        owner.updateAddItems(addItems, connected, ctx);
        owner.updateUserRoleItems(userRoleItems, connected, ctx);
        SwtUtils.setEnabled(storedFunctionsItem, connected && ctx.hasSelection);
        owner.updateStatisticsItems(statisticsItems, connected, ctx);
        owner.updateEnabled(opsItem, ctx);
    }

    /** Databases can be pasted while the copy clipboard holds any. */
    private ContextMenuState clipboardState() {
        ContextMenuState state = new ContextMenuState();
        var clipboard = owner.appWindow.getTreePanel().getClipboard();
        // A null clipboard, or one with no items, leaves pasting off; only canPasteDatabase is
        // set, and every other flag of this state keeps its default.
        state.canPasteDatabase = clipboard != null && !clipboard.items.isEmpty();
        return state;
    }
}
