/*
 * Handles a click by bookmarking the current item of the host tab's query target controller, and
 * logs telemetry only when the controller reports that a bookmark was created.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.explorer.tree.ResourceItem;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.telemetry.Telemetry;

class AddBookmarkListener extends SelectionAdapter {

    final BookmarkTab host;


    AddBookmarkListener(BookmarkTab host) {
        this.host = host;
    }


    @Override
    public void widgetSelected(SelectionEvent e) {
        // Without a controller, or without a current item, the click does nothing.
        if (host.queryTargetController == null) {
            return;
        }
        ResourceItem item = host.queryTargetController.getCurrentItem();
        if (item == null) {
            return;
        }
        // The item is revealed before the bookmark is created, and the boolean returned by
        // createBookmark decides whether the telemetry call runs.
        host.queryTargetController.revealItem(item);
        if (host.queryTargetController.createBookmark(item)) {
            Telemetry.INSTANCE.logBookmarkAdded(QueryTabType.BOOKMARK_MANAGER,
                    HistoryAction.NEW_QUERY_BUTTON);
        }
    }
}
