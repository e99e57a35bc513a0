/*
 * Holds one shared folder, fixed at construction. It opens the role management wizard for that
 * folder inside a BusyWizardDialog whose parent is the main window's shell.
 */
package t3.sharing.folders.dialogs;

import elderex.access.ui.BusyWizardDialog;
import elderex.access.ui.RoleManagementWizard;
import app.eldanex.gui.AppWindow;
import sharing.SharedEntity;

/**
 * Shows the members of a shared folder and, for its administrators, lets them invite members and
 * change or revoke roles (the role management wizard).
 */
public class AccessControlDialog {

    private final SharedEntity folder;

    public AccessControlDialog(SharedEntity folder) {
        this.folder = folder;
    }

    public SharedEntity getFolder() {
        return folder;
    }

    /** Opens the wizard in the main window and waits until it is closed. */
    public int open() {
        // A new wizard and dialog are built on every call, and the method returns whatever the
        // dialog's open returns.
        return new BusyWizardDialog(AppWindow.getShell(), new RoleManagementWizard(folder)).open();
    }
}
