/*
 * Reacts to a default selection, such as a double-click on a bookmark row, by loading that
 * bookmark's query definition asynchronously. On the UI thread it then either hands the definition
 * to the callback or opens an ApplyBookmarkDialog. The item given at construction chooses the
 * path: a QueryTabType selects the callback, anything else the dialog.
 */
package t3.eldanex.gui.bookmark;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

import app.eldanex.gui.AppWindow;
import t3.eldanex.gui.queries.QueryDefinition;
import app.explorer.tree.BookmarkItem;
import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.bookmarks.QueryOpenSource;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

class BookmarkDefaultSelectionListener extends SelectionAdapter {

    final BookmarkBrowser host;
    final Object item;
    final Consumer callback;


    BookmarkDefaultSelectionListener(BookmarkBrowser host, Object item, Consumer cb) {
        this.host = host;
        this.item = item;
        this.callback = cb;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void widgetDefaultSelected(SelectionEvent e) {
        // For example, a QueryTabType item sends the loaded definition straight to the callback
        // and skips the feature prompt.
        final boolean addToTab = (item instanceof QueryTabType);
        if (e == null) {
            return;
        }
        if (e.item != null) {
            Object data = e.item.getData();
            if (data instanceof BookmarkItem) {
                BookmarkItem bookmarkItem = (BookmarkItem)data;
                // Busy bookmarks are ignored, so nothing is loaded for them.
                if (bookmarkItem.isBusy()) {
                    return;
                }

                if (!addToTab) {
                    if (!AppRuntime.promptForFeature(host.treeControl.getShell(),
                            Feature.SAVED_QUERIES_AND_HISTORY)) {
                        return;
                    }
                }

                CompletableFuture<QueryDefinition> future = bookmarkItem.loadDetails();
                // The continuation runs whenever loadDetails completes, possibly off the UI
                // thread, so each widget or callback access is wrapped in SwtUtils.runInUi on the
                // tree control.
                future.thenAccept(qd -> {

                    if (addToTab) {
                        SwtUtils.runInUi(host.treeControl, () -> callback.accept(qd));
                        return;
                    }

                    SwtUtils.runInUi(host.treeControl, () -> {
                        ApplyBookmarkDialog dialog = new ApplyBookmarkDialog(AppWindow.getShell(), qd);
                        // The tab index returned by open is mapped back through
                        // QueryTabType.fromOrdinal for the telemetry record.
                        int tab = dialog.open();
                        Telemetry.INSTANCE.logBookmarkApplied(QueryTabType.fromOrdinal(tab),
                                QueryOpenSource.QUERY_MANAGER_DOUBLE_CLICK);
                    });
                });
            }
        }
    }
}
