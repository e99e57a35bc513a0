/*
 * Refreshes the File menu's items each time it opens, from the owner MainMenu's connection state,
 * the tree selection and the active tab. The database and server items follow isConnected. The
 * connection list is rebuilt only when a connection node is selected. The save query state follows
 * the kind of the active tab. The owner's tree panel, connection and server items are all read
 * here, so they must exist before the menu first opens.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import app.utils.gui.AcceleratorWidget;
import t3.eldanex.gui.bookmark.QueryTabEditor;
import t3.eldanex.gui.intellishell.IntelliShellTab;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.DocumentTab;
import t3.utils.tree.ConnectionTab;

/**
 * Updates the File menu when it opens: the database and server items need a connection, and the
 * server items are laid out per server when the selected connection has several.
 */
class FileMenuListener extends MenuAdapter {

    final MainMenu owner;
    final AcceleratorWidget addDatabase;
    final Menu fileMenu;
    final AcceleratorWidget manageConnections;

    FileMenuListener(MainMenu owner, AcceleratorWidget addDatabase, Menu fileMenu, AcceleratorWidget manageConnections) {
        this.owner = owner;
        this.addDatabase = addDatabase;
        this.fileMenu = fileMenu;
        this.manageConnections = manageConnections;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Read once per opening and reused for the database and server items below.
        boolean connected = owner.isConnected();
        SwtUtils.setEnabled(addDatabase, connected);
        // Managing SQL connections needs no MongoDB connection; the item is null without the feature.
        SwtUtils.setEnabled(manageConnections, true);

        // populateConnections needs a selected connection node, see its precondition.
        Tree tree = owner.appWindow.getTreePanel().getTree();
        // A disposed tree counts as an empty selection, so no connection list is built.
        TreeItem[] selection = SwtUtils.isDisposed(tree) ? new TreeItem[0] : tree.getSelection();
        // Only the first selected item decides. A selection that starts with a database node skips
        // the rebuild even if a connection node follows.
        if (selection.length > 0 && selection[0].getData() instanceof ConnectionTab) {
            owner.populateConnections(fileMenu, new ConnectionTree(tree));
        }

        // Save query acts on the active query tab; an IntelliShell tab saves a script.
        DocumentTab active = owner.connection.getTabManager().getActiveTab();
        owner.setSaveQueryState(active instanceof QueryTabEditor, active instanceof IntelliShellTab);

        SwtUtils.setEnabled(owner.serverChartsItem, connected);
        SwtUtils.setEnabled(owner.serverStatusItem, connected);
        SwtUtils.setEnabled(owner.serverBuildInfoItem, connected);
    }
}
