/*
 * Enables and disables the Collection menu's document, collection and view items each time the
 * menu opens. menuShown reads the connection state and the docs view from the owning menu. It then
 * counts the collection nodes in the server tree's selection through collectionState. Items that
 * need exactly one collection use the single-selection flag, and the rest use the any-selection
 * flag. Nothing is cached between openings, so the items always match the selection at the moment
 * the menu appears.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.tree.CollectionTarget;
import t3.utils.swt.SwtUtils;

/**
 * Updates the Collection menu when it opens. Document actions need an open documents view;
 * collection actions need collections selected in the tree (rename and duplicate exactly one).
 */
class CollectionMenuListener extends MenuAdapter {

    final MainMenu owner;
    final DocumentMenuItems documentItems;
    final ViewMenuItems viewItems;
    final CollectionMenuItems collectionItems;
    final Menu menu;

    CollectionMenuListener(MainMenu owner, DocumentMenuItems documentItems, ViewMenuItems viewItems,
            CollectionMenuItems collectionItems, Menu menu) {
        this.owner = owner;
        this.documentItems = documentItems;
        this.viewItems = viewItems;
        this.collectionItems = collectionItems;
        this.menu = menu;
    }

    @Override
    public void menuShown(MenuEvent e) {
        boolean connected = owner.isConnected();

        // Short-circuits, so the docs view is looked up only while connected.
        boolean docsView = connected && owner.appWindow.getDocsView(owner.connection) != null;
        SwtUtils.setEnabled(documentItems.insertDocuments(), docsView);
        SwtUtils.setEnabled(documentItems.createUpdate(), docsView);
        SwtUtils.setEnabled(documentItems.createDelete(), docsView);

        ContextMenuState collections = collectionState();
        // Example: two collections and one database selected give a count of 2, so any is true and
        // one is false; rename, duplicate, info, diagram, reschema and the add index, validator
        // and view items stay disabled.
        boolean any = connected && collections.hasSelection;
        boolean one = any && collections.singleSelection;

        SwtUtils.setEnabled(collectionItems.renameCollection(), one);
        SwtUtils.setEnabled(collectionItems.duplicateCollection(), one);
        SwtUtils.setEnabled(collectionItems.clearCollection(), any);
        SwtUtils.setEnabled(collectionItems.dropCollection(), any);

        SwtUtils.setEnabled(viewItems.logQueryProfilerItem(), any);
        SwtUtils.setEnabled(viewItems.collectionInfo(), one);
        SwtUtils.setEnabled(viewItems.maskCollection(), any);
        SwtUtils.setEnabled(viewItems.createDiagram(), one);
        SwtUtils.setEnabled(viewItems.reschema(), one);
        SwtUtils.setEnabled(viewItems.compare(), any);

        SwtUtils.setEnabled(owner.exportItem, any);
        // Import needs only a connection, not a selected collection.
        SwtUtils.setEnabled(owner.importItem, connected);
        SwtUtils.setEnabled(owner.addIndexItem, one);
        SwtUtils.setEnabled(owner.addValidatorItem, one);
        SwtUtils.setEnabled(owner.addViewItem, one);

        // The remaining arguments are new states with every flag false.
        owner.updateCopyCollection(collections, new ContextMenuState(), any, new ContextMenuState());
    }

    /** Counts the collections among the tree's selected items. */
    private ContextMenuState collectionState() {
        // Returned unchanged, with all flags false, when the tree is disposed, which disables
        // every collection item.
        ContextMenuState state = new ContextMenuState();
        Tree tree = owner.appWindow.getTreePanel().getTree();
        if (SwtUtils.isDisposed(tree)) {
            return state;
        }
        TreeItem[] selection = tree.getSelection();
        int count = 0;
        for (TreeItem item : selection) {
            if (item.getData() instanceof CollectionTarget) {
                count++;
            }
        }
        state.hasSelection = count > 0;
        state.singleSelection = count == 1;
        state.singular = count == 1;
        // True only when every selected item is a collection, e.g. 2 of 2 but not 2 of 3.
        state.soleSelection = count > 0 && count == selection.length;
        state.hasActiveCollection = count > 0;
        return state;
    }
}
