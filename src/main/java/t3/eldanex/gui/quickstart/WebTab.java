/*
 * Base for tabs that show a web page. Once the tab sits in a CTabFolder, it follows that folder's
 * selections. Choosing this tab calls activate and then closeAllTabs; choosing any other tab calls
 * releaseTabs. The three hooks are empty here, and the folder listener is removed when the tab is
 * disposed.
 */
package t3.eldanex.gui.quickstart;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import t3.utils.swt.tabs.DocumentTab;
import t3.utils.tabs.Persistable;

/**
 * A tab that shows a web page (quickstart, tutorials, what's new). It is told when its tab is
 * shown ({@link #activate()}, after which its page is refreshed with {@link #closeAllTabs()}) and
 * when another tab is shown instead ({@link #releaseTabs()}). Web tabs are not offered to MCP.
 * Its state is saved with the session like other tabs' ({@link Persistable}).
 */
public class WebTab extends DocumentTab implements Persistable {

    /**
     * Null until hook has run and found a CTabFolder parent; unhook checks for that.
     */
    private CTabFolder folder;
    /**
     * Kept in a field so the same listener instance can be removed later.
     */
    private final Listener selectionListener = this::onTabSelected;

    public WebTab(Composite parent, int style) {
        super(parent, style);
        addListener(SWT.Dispose, e -> unhook());
        // the tab item gets its control after construction: follow the folder once it is known
        getDisplay().asyncExec(this::hook);
    }

    private void hook() {
        // The deferred call may run after disposal, or with a parent that isn't a CTabFolder; in
        // either case the tab follows no selections.
        if (isDisposed() || !(getParent() instanceof CTabFolder parentFolder)) {
            return;
        }
        folder = parentFolder;
        folder.addListener(SWT.Selection, selectionListener);
    }

    private void unhook() {
        // Nothing to remove when hook never attached, or when the folder was disposed first.
        if (folder != null && !folder.isDisposed()) {
            folder.removeListener(SWT.Selection, selectionListener);
        }
    }

    private void onTabSelected(Event event) {
        if (isDisposed() || event.item == null) {
            return;
        }
        // The item is matched either by its data or, for a CTabItem, by its control. Every other
        // selection calls releaseTabs, even when this tab wasn't the one shown.
        if (event.item.getData() == this || (event.item instanceof org.eclipse.swt.custom.CTabItem item && item.getControl() == this)) {
            // activate runs before closeAllTabs, so the refresh sees the tab as shown.
            activate();
            closeAllTabs();
        } else {
            releaseTabs();
        }
    }

    /** The tab is shown again. */
    public void activate() {
    }

    /** Another tab is shown instead of this one. */
    public void releaseTabs() {
    }

    /** Reloads what the page shows from the program's current state (recent connections...). */
    public void closeAllTabs() {
    }
}
