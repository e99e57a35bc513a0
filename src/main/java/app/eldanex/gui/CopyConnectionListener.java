/*
 * Menu action that first asks for the copy-tree-items feature and, only when that prompt allows
 * it, tells the tree panel's copy helper to copy the selected databases.
 */
package app.eldanex.gui;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.utils.AppRuntime;
import app.utils.Feature;

/**
 * Database menu "Copy Database(s)": puts the databases selected in the tree on the tree's
 * clipboard, to be pasted onto another connection.
 */
class CopyConnectionListener extends SelectionAdapter {

    final DatabaseMenuBuilder owner;

    CopyConnectionListener(DatabaseMenuBuilder owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!AppRuntime.promptForFeature(AppWindow.getShell(), Feature.COPY_CONNECTION_TREE_ITEMS)) {
            return;
        }
        owner.appWindow.getTreePanel().copyHelper.copyDatabases();
    }
}
