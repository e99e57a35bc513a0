/*
 * Asks for a new folder name, checked by QueryFolderActions' validator, and on OK renames and
 * saves the folder's stored entry in FolderRegistry. The dialog closes only when the entry still
 * exists, no folder under the same parent has the name and the save succeeds; otherwise it shows a
 * message and stays open.
 */
package t3.utils.queries.saved.bookmarks.dialogs;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Shell;

import sharing.QueryResource;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.QueryFolderActions;
import t3.utils.gui.dialogs.MessageDialogs;
import t3.utils.gui.dialogs.TextInputDialog;

/**
 * Renames a query folder; the name must not be blank, too long or used by another folder next to
 * it.
 */
public class RenameFolderDialog extends TextInputDialog {

    private final QueryResource folder;

    public RenameFolderDialog(Shell parentShell, QueryResource folder) {
        super(parentShell, "Rename folder", "Type the new name of the folder", folder.getName(),
                QueryFolderActions.folderNameValidator(), true);
        this.folder = folder;
    }

    @Override
    protected void okPressed() {
        // Leading and trailing spaces are dropped before the checks and the save.
        String name = getText().getText().strip();
        // The entry is looked up again, because the folder may have been removed while the dialog
        // was open.
        BookmarkEntry entry = FolderRegistry.INSTANCE.findById(folder.getConfigId());
        if (entry == null) {
            MessageDialogs.showErrorMessage(getShell(), "Rename folder", "The folder no longer exists.");
            return;
        }
        QueryResource sameName = FolderRegistry.INSTANCE.findChild(entry.getParentId(), name, null);
        // Finding the folder itself, as when the name is unchanged, does not count as a duplicate.
        if (sameName != null && !folder.getConfigId().equals(sameName.getConfigId())) {
            MessageDialogs.showInfoMessage(getShell(), "Duplicate folder name",
                    "Given folder name already exists, please enter a different name for the folder.");
            return;
        }
        entry.setName(name);
        entry.updateModified();
        if (!FolderRegistry.save(entry, false)) {
            MessageDialogs.showErrorMessage(getShell(), "Rename folder", "The folder could not be renamed.");
            return;
        }
        // Only this call closes the dialog with OK.
        super.okPressed();
    }

    @Override
    public int open() {
        return folder == null ? Window.CANCEL : super.open();
    }
}
