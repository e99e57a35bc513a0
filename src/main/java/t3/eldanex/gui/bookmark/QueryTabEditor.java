package t3.eldanex.gui.bookmark;

import t3.eldanex.gui.store.BookmarkEntry;

/**
 * A tab whose query can be saved as a bookmark and whose history can be opened from the main menu
 * (File > Save query, View > History Manager). A tab that edits a stored bookmark also exposes the
 * editor and view showing it, so they follow changes to the stored entry.
 */
public interface QueryTabEditor extends QueryEditor {

    boolean saveQuery();

    boolean saveQueryAs();

    void openHistory();

    /** The editor of the bookmark this tab shows, or null when it shows none. */
    default EntryEditor getEditor() {
        return null;
    }

    /** The view of the bookmark this tab shows, or null when it shows none. */
    default EntryView getView() {
        return null;
    }

    /** Edits one stored bookmark entry. */
    interface EntryEditor {
        BookmarkEntry getEntry();

        void setEntry(BookmarkEntry entry);

        void clear();

        void lockEditing();
    }

    /** Shows one stored bookmark entry. */
    interface EntryView {
        void setEntry(BookmarkEntry entry);

        void refresh();
    }
}
