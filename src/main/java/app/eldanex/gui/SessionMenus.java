/*
 * Builds the Database menu by handing the window, the menu bar and the connection supplier to
 * DatabaseMenuBuilder. It also passes selectionState as a callback, which the builder can call to
 * read the current tree selection and the connected flag. Each call works out, from that selection
 * and the connected flag, which Database menu actions are allowed.
 */
package app.eldanex.gui;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Menu;

import t3.utils.swt.tabs.Connection;
import t3.utils.tree.CollectionTarget;
import t3.utils.tree.ConnectionTab;
import t3.utils.tree.ContainerNode;

/**
 * Builds the Database menu of the menu bar (add and drop databases, copy and paste, users and
 * roles, statistics, current operations) for the database selected in the server tree.
 */
class SessionMenus {

    final AppWindow appWindow;
    private final Menu menuBar;
    final Supplier<Connection> connectionSupplier;
    private final BooleanSupplier connected;

    SessionMenus(AppWindow appWindow, Menu menuBar, Supplier<Connection> connectionSupplier, BooleanSupplier connected) {
        this.appWindow = appWindow;
        this.menuBar = menuBar;
        this.connectionSupplier = connectionSupplier;
        this.connected = connected;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    void buildSessionMenu() {
        new DatabaseMenuBuilder(appWindow, menuBar, (Supplier) connectionSupplier, this::selectionState)
                .buildDatabaseMenu();
    }

    /** What the tree selection allows the Database menu to do. */
    ContextMenuState selectionState() {
        // An all-default state is returned while the tree is missing or disposed.
        ContextMenuState state = new ContextMenuState();
        TreePanel tree = appWindow.getTreePanel();
        if (tree == null || tree.getTree().isDisposed()) {
            return state;
        }
        List<ConnectionTab> nodes = tree.getSelectedNodes();
        boolean on = connected.getAsBoolean();
        ContainerNode database = tree.getSelectedDatabase();
        // True only when at least one node is selected and every selected node is a database
        // container; an empty selection gives false.
        boolean databasesOnly = !nodes.isEmpty() && nodes.stream().allMatch(ContainerNode.class::isInstance);
        boolean collection = !tree.getSelectedCollections().isEmpty();

        state.hasSelection = !nodes.isEmpty();
        state.singleSelection = nodes.size() == 1;
        // Set only for exactly one selected node that is a collection target reporting itself as a
        // view.
        state.soleSelection = nodes.size() == 1 && nodes.get(0) instanceof CollectionTarget target && target.isView();
        // Unlike singleSelection, this is also true when nothing is selected.
        state.singular = nodes.size() <= 1;
        state.hasActiveCollection = collection;
        state.canDropDatabase = on && databasesOnly;
        state.canCopyAll = on && database != null;
        // The clipboard's first item decides. A collection always fits a selected database, while
        // an index also needs a selected collection. For example, copied index plus selected
        // database but no collection gives false; copied collection in the same case gives true.
        state.canPasteCollection = on && database != null && !tree.getClipboard().items.isEmpty()
                && (tree.getClipboard().items.get(0) instanceof CollectionTarget
                        || tree.getClipboard().items.get(0) instanceof t3.utils.tree.IndexNode && collection);
        // Pasting a database needs no selected database, only a connection and a database
        // container as the first item on the clipboard.
        state.canPasteDatabase = on && !tree.getClipboard().items.isEmpty()
                && tree.getClipboard().items.get(0) instanceof ContainerNode;
        state.canExport = on && database != null;
        state.canImport = on && database != null;
        state.canCopyConnection = on && databasesOnly;
        state.canAddCollection = on && database != null;
        state.canAddView = on && database != null;
        state.canManageUsers = on && database != null;
        state.canManageRoles = on && database != null;
        state.canShowDbStats = on && database != null;
        state.canShowProfiler = on && database != null;
        state.canShowCollStats = on && database != null;
        return state;
    }
}
