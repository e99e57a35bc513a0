/*
 * Opens role management for the shared folder selected in the My Resources tree, or tells the user
 * they lack the right to manage it.
 */
package t3.eldanex.gui.sidebar;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.explorer.tree.HashedNode;
import elderex.access.ui.BusyWizardDialog;
import elderex.access.ui.RoleManagementWizard;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * "Manage access" of the My Resources pane: opens the members and rights of the selected shared
 * folder. Only members who may manage the folder can change them.
 */
class ManageAccessListener extends SelectionAdapter {

    final ResourcesPane owner;

    ManageAccessListener(ResourcesPane owner) {
        this.owner = owner;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // The tree may be null; nothing happens then.
        if (owner.tree == null) {
            return;
        }
        HashedNode folder = owner.tree.getSelectedSharedFolder();
        // Nothing happens unless a shared folder is selected.
        if (folder == null) {
            return;
        }
        if (!folder.canManage()) {
            MessageDialogs.showInfoMessage(owner.getShell(), "Manage access",
                    "You don't have the rights to manage the members of this shared folder.");
            return;
        }
        // The wizard works on the folder's shared entity, inside a BusyWizardDialog over the
        // pane's shell.
        new BusyWizardDialog(owner.getShell(), new RoleManagementWizard(folder.getSharedEntity())).open();
    }
}
