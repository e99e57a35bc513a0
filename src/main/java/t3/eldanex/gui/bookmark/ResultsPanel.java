/*
 * Records where a query tab's text came from and shows it in the tab item's tooltip. Each setter
 * replaces the whole origin (bookmark, history entry or file) and clears the dirty flag; most then
 * call updateState to rewrite the tooltip. markDirty only adds the "(modified)" suffix. fromStore
 * tells a saved query from a history entry, because both keep their item in current.
 */
package t3.eldanex.gui.bookmark;

import java.io.File;

import t3.eldanex.gui.store.BookmarkItem;
import t3.utils.swt.SwtUtils;
import t3.utils.swt.tabs.ClosableTab;
import t3.utils.swt.tabs.DocumentTab;

/**
 * Keeps track of what a query tab's text came from: a saved query (bookmark), a history entry or a
 * file, and whether it was changed since; the tab item's tooltip says so.
 */
public class ResultsPanel {

    private final DocumentTab tab;
    private final ClosableTab tabItem;
    private BookmarkItem current;
    private boolean fromStore;
    private String linkedFile;
    private boolean dirty;

    public ResultsPanel(DocumentTab tab, ClosableTab tabItem) {
        this.tab = tab;
        this.tabItem = tabItem;
    }

    /** The saved query the text was loaded from; null for history entries, files and new text. */
    public BookmarkItem getCurrentBookmark() {
        // A history entry is kept in current too, so fromStore decides whether anything is
        // returned.
        return fromStore ? current : null;
    }

    /**
     * The text now comes from the given saved query (isBookmark) or history entry, unchanged.
     */
    public void setCurrentBookmark(BookmarkItem item, boolean isBookmark) {
        this.current = item;
        // A null item is never treated as a stored query.
        this.fromStore = isBookmark && item != null;
        this.linkedFile = null;
        this.dirty = false;
        updateState();
    }

    /** Forgets the bookmark and file the text came from. */
    public void clearSelection() {
        current = null;
        fromStore = false;
        linkedFile = null;
        dirty = false;
    }

    /** The text now comes from the file. */
    public void linkFile(String path) {
        current = null;
        fromStore = false;
        linkedFile = path;
        dirty = false;
        updateState();
    }

    /** The text was changed since it was loaded or saved. */
    public void markDirty() {
        // The check avoids rewriting the tooltip on every change once the text is already dirty.
        if (!dirty) {
            dirty = true;
            updateState();
        }
    }

    public boolean isDirty() {
        return dirty;
    }

    /** Shows where the text came from in the tab item's tooltip. */
    public void updateState() {
        // The tab item given to the constructor comes first; without one, the tab's own item is
        // looked up on each call.
        ClosableTab item = tabItem != null ? tabItem : tab.getTabItem();
        if (SwtUtils.isNullOrDisposed(item)) {
            return;
        }
        String origin;
        // The order of checks matters: a stored query wins over a file, and a file over a history
        // entry. current without fromStore means a history entry.
        if (fromStore && current != null) {
            origin = "Saved query '" + current.getName() + "'";
        } else if (linkedFile != null) {
            // A relative path is shown resolved against the working directory.
            origin = "File " + new File(linkedFile).getAbsolutePath();
        } else if (current != null) {
            origin = "Query from the history";
        } else {
            origin = null;
        }
        if (origin == null) {
            // With no origin, the tooltip is left as it was.
            return;
        }
        // For example, an edited saved query named Daily shows "Saved query 'Daily' (modified)".
        item.setToolTipText(origin + (dirty ? " (modified)" : ""));
    }
}
