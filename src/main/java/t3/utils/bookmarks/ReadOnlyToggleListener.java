/*
 * Toggles the read-only state of a saved query when its menu item is chosen. The direction comes
 * from the current lock. A shared query is locked or unlocked through FolderRepository using its
 * folder id and hex id. A local query is looked up in FolderRegistry by config id, its flag is
 * flipped and it is saved. Any failure along either path ends in one error dialog.
 */
package t3.utils.bookmarks;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Shell;

import app.utils.QueryTypeLabels;
import sharing.QueryResource;
import sharing.model.FolderRepository;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.gui.dialogs.MessageDialogs;

/**
 * "Set as read-only" / "Remove read-only lock" of a saved query: locks or unlocks a query of a
 * shared folder through the sharing service, or switches a local query's read-only flag.
 */
class ReadOnlyToggleListener extends SelectionAdapter {

    private final QueryResource resource;
    private final Shell shell;
    private final QueryTypeLabels queryType;

    ReadOnlyToggleListener(QueryResource resource, Shell shell, QueryTypeLabels queryType) {
        this.resource = resource;
        this.shell = shell;
        this.queryType = queryType;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // A null resource leaves nothing to toggle, and no message is shown.
        if (resource == null) {
            return;
        }
        // No lock means the lock is to be set; an existing lock means it is to be removed.
        boolean lock = resource.getLock() == null;
        boolean done;
        if (resource.isShared()) {
            done = FolderRepository.lockResource(resource.getFolderId(), resource.getId().toHexString(), lock);
        } else {
            BookmarkEntry entry = FolderRegistry.INSTANCE.findById(resource.getConfigId());
            // A missing local entry counts as a failure and reaches the error message.
            done = entry != null;
            if (done) {
                entry.setReadOnly(!entry.isReadOnly());
                // A false return from save is reported as a failure.
                done = FolderRegistry.save(entry, false);
            }
        }
        if (!done) {
            // Only failures are reported; lock decides whether the message says "set" or
            // "removed".
            MessageDialogs.showErrorMessage(shell, "Read-only lock",
                    "The read-only lock of the " + queryType + " could not be " + (lock ? "set." : "removed."));
        }
    }
}
