/*
 * A subclass of AccessControlDialog that adds nothing, so opening it runs the same role management
 * wizard for the given folder.
 */
package t3.sharing.ui.access;

import sharing.SharedEntity;
import t3.sharing.folders.dialogs.AccessControlDialog;

/**
 * The access dialog of a shared folder opened from the resource tree ("Manage access and invite
 * members" or "View folder access").
 */
public class FolderAccessDialog extends AccessControlDialog {

    public FolderAccessDialog(SharedEntity folder) {
        super(folder);
    }
}
