/*
 * Handles the Delete button by deleting through the host's queryTargetController and then
 * selecting the root folder.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * The Query Manager's "Delete" button: deletes the selected saved queries (after asking), then
 * selects the top folder.
 */
class DeleteBookmarkListener extends SelectionAdapter {

    final BookmarkTab host;

    DeleteBookmarkListener(BookmarkTab host) {
        this.host = host;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        // Does nothing while the host has no controller.
        if (host.queryTargetController == null) {
            return;
        }
        // The root folder is selected only when deleteSelectedBookmarks reports true.
        if (host.queryTargetController.deleteSelectedBookmarks()) {
            host.queryTargetController.selectRootFolder();
        }
    }
}
