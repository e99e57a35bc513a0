/*
 * Keeps the bookmark viewer filtered to the top-level folder picked in a combo. The constructor
 * installs a RootFilter once. Each selection stores the chosen root in shownRoot and refreshes the
 * viewer so the filter runs again, then asks the browser to select the root folder.
 */
package t3.eldanex.gui.bookmark;

import java.util.List;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Combo;

import app.explorer.tree.ResourceItem;

/**
 * Reacts to the folder combo of a query browser: "Show all folders" (the first entry) shows every
 * top-level folder, any other entry only the top-level folder at that position.
 */
class PromptContentFactory extends SelectionAdapter {

    private final BookmarkBrowser browser;
    private final RootFilter filter = new RootFilter();
    private ResourceItem shownRoot;

    PromptContentFactory(BookmarkBrowser browser) {
        this.browser = browser;
        browser.getViewer().addFilter(filter);
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        if (!(e.widget instanceof Combo combo) || combo.isDisposed()) {
            return;
        }
        int index = combo.getSelectionIndex();
        List<ResourceItem> roots = browser.getModel().getRoots();
        // Combo entry i maps to root i-1, so entry 2 shows roots.get(1). Entry 0, no selection
        // (-1) or an index past the roots shows all.
        shownRoot = index >= 1 && index <= roots.size() ? roots.get(index - 1) : null;
        browser.getViewer().refresh();
        browser.selectRootFolder();
    }

    private final class RootFilter extends ViewerFilter {
        @Override
        public boolean select(Viewer viewer, Object parentElement, Object element) {
            // Only top-level ResourceItems other than the chosen root are hidden; child items and
            // other elements pass.
            return shownRoot == null || !(element instanceof ResourceItem item) || item.getParent() != null
                    || item.equals(shownRoot);
        }
    }
}
