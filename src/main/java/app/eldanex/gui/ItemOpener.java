/*
 * Static helpers for opening tree items. openItems runs each item through one
 * TreeNodeActionHandler built for the window's tree panel. openTabFromItem brings an already open
 * document tab to the front.
 */
package app.eldanex.gui;

import java.util.List;

import org.eclipse.swt.custom.CTabFolder;

import app.utils.OpenContext;
import t3.utils.model.GridFsNode;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;

/**
 * Opens items of the connection tree: each item gets its default open action (see
 * {@link TreeNodeActionHandler}), and an already open tab is brought to the front.
 */
final class ItemOpener {

    private ItemOpener() {
    }

    /** Opens each item in turn, as a double-click on it would. */
    static void openItems(AppWindow appWindow, OpenContext context, List items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        TreePanel treePanel = appWindow.getTreePanel();
        // The callback opens a documents tab for a GridFS bucket node; other nodes passed to it do
        // nothing.
        TreeNodeActionHandler handler = new TreeNodeActionHandler(treePanel, appWindow, node -> {
                    if (node instanceof GridFsNode bucket) {
                        appWindow.openDocumentsTab(bucket.getDatabaseName(), bucket.getBucketName(), bucket.getConnection());
                    }
                },
                treePanel.getTreeViewer(), context == null ? "tree" : context.getSource());
        // Items are handled in list order, all by the same handler.
        for (Object item : items) {
            handler.handleAction(item);
        }
    }

    /** Selects the tab showing the content and gives it the focus. */
    static void openTabFromItem(DocumentTab item) {
        if (SwtUtils.isNullOrDisposed(item)) {
            return;
        }
        ClosableTab tab = item.getTabItem();
        // A tab item that is already closed makes the method return quietly instead of selecting a
        // disposed tab.
        if (tab == null || tab.isDisposed()) {
            return;
        }
        CTabFolder folder = tab.getTabFolder();
        folder.setSelection(tab);
        // Activates the shell so a window in the background comes forward before the content takes
        // focus.
        SwtUtils.activate(folder.getShell());
        item.setFocus();
    }
}
