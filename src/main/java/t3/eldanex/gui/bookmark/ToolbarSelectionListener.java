/*
 * Handles the load tool item. A press on its drop-down arrow attaches a new pop-up menu to the
 * item. A plain click applies the first selected bookmark through an ApplyBookmarkDialog, after
 * the feature prompt.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Menu;

import app.eldanex.gui.AppWindow;
import app.explorer.tree.BookmarkItem;
import app.utils.AppRuntime;
import app.utils.Feature;
import t3.utils.bookmarks.QueryOpenSource;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.swt.SwtUtils;
import t3.utils.telemetry.Telemetry;

class ToolbarSelectionListener extends SelectionAdapter {

    final BookmarkTab host;


    ToolbarSelectionListener(BookmarkTab host) {
        this.host = host;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (host.queryTargetController == null) {
            return;
        }

        List<BookmarkItem> selection = host.queryTargetController.getSelectedQueries();
        // SWT sets detail to ARROW when the arrow part of a drop-down tool item is pressed, and
        // this path ignores the selection.
        if (e.detail == SWT.ARROW) {
            Menu menu = new Menu(host.getShell(), SWT.POP_UP);
            SwtUtils.attachMenu(host.loadItem, menu);
            return;
        }
        if (selection.isEmpty()) {
            return;
        }
        if (!AppRuntime.promptForFeature(host.getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            return;
        }

        // Only the first selected bookmark is used, so with three selected the other two are
        // ignored; its details load asynchronously and the dialog opens later through
        // runInUiAsync.
        selection.get(0).loadDetails().thenAccept(qd -> {
            SwtUtils.runInUiAsync(host.toolBar, () -> {
                ApplyBookmarkDialog dialog = new ApplyBookmarkDialog(AppWindow.getShell(), qd);
                int tab = dialog.open();
                Telemetry.INSTANCE.logBookmarkApplied(QueryTabType.fromOrdinal(tab),
                        QueryOpenSource.QUERY_MANAGER_TOOLBAR);
            });
        });
    }
}
