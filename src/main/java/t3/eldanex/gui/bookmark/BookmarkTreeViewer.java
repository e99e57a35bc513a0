/*
 * Tree viewer that, after each full refresh, asks its browser to refresh the filter panel.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Tree;

/**
 * The viewer of a query browser's tree. It keeps the browser informed when the shown nodes are
 * refreshed, so the preview follows the current selection.
 */
class BookmarkTreeViewer extends TreeViewer {

    private final BookmarkBrowser browser;

    BookmarkTreeViewer(BookmarkBrowser browser, Tree tree) {
        super(tree);
        this.browser = browser;
        // Hash lookup maps elements to tree items through a table, which relies on the elements'
        // equals and hashCode.
        setUseHashlookup(true);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Skipped while the browser reports that it has no model.
        if (browser.hasModel()) {
            browser.refreshFilterPanel();
        }
    }
}
