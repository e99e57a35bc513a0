/*
 * Handles a check box click in the context dialog's tree by notifying the owner's callbacks, then
 * syncing the box with the owner's checked state.
 */
package t3.eldanex.gui.chatGPT.aihelper;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.TreeItem;

/**
 * Listens for tree item selections in the context dialog.
 */
class TreeCheckListener extends SelectionAdapter {

    final TreeItem treeItem;
    final ContextNode node;
    final Button checkBox;
    final MenuState owner;

    TreeCheckListener(MenuState dialog, TreeItem item, ContextNode node, Button checkBox) {
        this.owner = dialog;
        this.treeItem = item;
        this.node = node;
        this.checkBox = checkBox;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The item is reported as selected before its node is toggled.
        owner.callbacks.onItemSelected().accept(treeItem);
        owner.callbacks.onNodeToggled().accept(node);
        // The box is set from the owner's predicate for the node key rather than from the click.
        // It therefore shows the state that holds after the toggle, even when the toggle did not
        // change it.
        checkBox.setSelection(owner.checkedPredicate.test(node.key()));
    }
}
