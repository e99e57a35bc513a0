/*
 * Sets the Index menu's six items each time it opens, from the number of IndexNode items selected
 * in the window's tree. Single-index actions need a count of exactly one; multi-index actions need
 * any positive count.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.MenuAdapter;
import org.eclipse.swt.events.MenuEvent;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

import t3.utils.swt.SwtUtils;
import t3.utils.tree.IndexNode;

/**
 * Index menu: when it opens, its items follow the indexes selected in the connection tree. Edit,
 * view details and copy take exactly one index; drop, hide and unhide take one or more.
 */
class IndexMenuListener extends MenuAdapter {

    final MainMenu owner;
    final MenuItem edit;
    final MenuItem viewDetails;
    final MenuItem copy;
    final MenuItem drop;
    final MenuItem hide;
    final MenuItem unhide;

    IndexMenuListener(MainMenu owner, MenuItem edit, MenuItem viewDetails, MenuItem copy, MenuItem drop,
            MenuItem hide, MenuItem unhide) {
        this.owner = owner;
        this.edit = edit;
        this.viewDetails = viewDetails;
        this.copy = copy;
        this.drop = drop;
        this.hide = hide;
        this.unhide = unhide;
    }

    @Override
    public void menuShown(MenuEvent e) {
        // Without a connection the count is 0, which disables every item whatever is selected.
        int indexes = owner.isConnected() ? countSelectedIndexes() : 0;
        // E.g. two selected indexes disable edit, view details and copy but enable drop, hide and
        // unhide.
        SwtUtils.setEnabled(edit, indexes == 1);
        SwtUtils.setEnabled(viewDetails, indexes == 1);
        SwtUtils.setEnabled(copy, indexes == 1);
        SwtUtils.setEnabled(drop, indexes > 0);
        SwtUtils.setEnabled(hide, indexes > 0);
        SwtUtils.setEnabled(unhide, indexes > 0);
    }

    private int countSelectedIndexes() {
        Tree tree = owner.appWindow.getTreePanel().getTree();
        if (SwtUtils.isDisposed(tree)) {
            return 0;
        }
        int count = 0;
        // Other node kinds in a mixed selection are ignored, so a collection plus one index still
        // counts as one.
        for (TreeItem item : tree.getSelection()) {
            if (item.getData() instanceof IndexNode) {
                count++;
            }
        }
        return count;
    }
}
