/*
 * Handles the Quick edit button: it edits the first selected query of the host's query controller
 * and logs the edit through Telemetry.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.explorer.tree.BookmarkItem;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.telemetry.Telemetry;

/**
 * The Query Manager's "Quick edit" button: edits the first selected saved query.
 */
class QuickEditListener extends SelectionAdapter {

    final BookmarkTab host;

    QuickEditListener(BookmarkTab host) {
        this.host = host;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent e) {
        // Without a controller the click does nothing.
        if (host.queryTargetController == null) {
            return;
        }
        List<BookmarkItem> selection = host.queryTargetController.getSelectedQueries();
        if (selection.isEmpty()) {
            return;
        }
        // Only the first selected query is edited. Telemetry receives whatever editBookmark
        // returns.
        Telemetry.INSTANCE.logEditBookmarkOpenedAndBookmarkEdited(QueryTabType.BOOKMARK_MANAGER,
                HistoryAction.QUERIES_EDIT_BUTTON, host.queryTargetController.editBookmark(selection.get(0)));
    }
}
