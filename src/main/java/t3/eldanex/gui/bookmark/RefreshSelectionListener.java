/*
 * On a click, asks the host tab's query target controller to duplicate its bookmarks, and ignores
 * the click when the tab has no controller.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

class RefreshSelectionListener extends SelectionAdapter {

    final BookmarkTab host;


    RefreshSelectionListener(BookmarkTab host) {
        this.host = host;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void widgetSelected(SelectionEvent e) {
        if (host.queryTargetController == null) {
            return;
        }
        host.queryTargetController.duplicateBookmarks();
    }
}
