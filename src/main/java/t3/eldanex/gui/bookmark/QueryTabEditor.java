/*
 * Lets a query tab save its query and open its history or saved-query browser, each behind the
 * saved-queries feature check on the tab's shell. The default methods run checkAvailable first and
 * only then the abstract step (saveQueryWithFeature or createQueryDialog), so implementers never
 * repeat the check. The static factory wires up a QueryHistoryDialog for a given tab type.
 * getEditor and getView return null by default; a tab that shows a stored bookmark overrides them.
 */
package t3.eldanex.gui.bookmark;

import java.util.Optional;
import java.util.function.Consumer;

import org.eclipse.swt.widgets.Shell;

import app.utils.AppRuntime;
import app.utils.Feature;
import t3.eldanex.gui.queries.SavedQuery;
import t3.eldanex.gui.query.QueryStore;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.HistoryAction;
import t3.utils.bookmarks.QueryHistoryDialog;
import t3.utils.bookmarks.QueryTabType;
import t3.utils.bookmarks.TabKind;

/**
 * A tab whose query can be saved as a bookmark and whose history can be opened from the main menu
 * (File > Save query, View > History Manager). A tab that edits a stored bookmark also exposes the
 * editor and view showing it, so they follow changes to the stored entry.
 */
public interface QueryTabEditor extends QueryEditor {

    Shell getShell();

    /** File &gt; Save query, behind the saved-queries check (a user without it is offered the licence). */
    default boolean saveQuery() {
        // && short-circuits: when the check fails, nothing is saved and false is returned.
        return AppRuntime.checkAvailable(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)
                && saveQueryWithFeature(HistoryAction.QUERY_SAVE_BUTTON);
    }

    default boolean saveQueryAs() {
        // The gate is the same as in saveQuery; only the action handed to the save step differs,
        // and it tells which button was used.
        return AppRuntime.checkAvailable(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)
                && saveQueryWithFeature(HistoryAction.QUERY_SAVE_AS_BUTTON);
    }

    /** The step after the saved-queries check: the tab's query saved through the "Save query" dialog. */
    boolean saveQueryWithFeature(HistoryAction action);

    /** View &gt; History Manager, behind the saved-queries check. */
    default void openHistory() {
        if (AppRuntime.checkAvailable(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            createQueryDialog(TabKind.HISTORY).open();
        }
    }

    /** File &gt; Load query, behind the saved-queries check. */
    @Override
    default void loadQuery() {
        if (AppRuntime.checkAvailable(getShell(), Feature.SAVED_QUERIES_AND_HISTORY)) {
            createQueryDialog(TabKind.BOOKMARK).open();
        }
    }

    /** The history and browser of the tab's queries, showing the kind's page. */
    QueryHistoryDialog createQueryDialog(TabKind kind);

    /**
     * The history and browser of one kind of query tab: a picked entry goes to apply, and a history entry
     * saved as a query goes through the "Save query" dialog.
     */
    static QueryHistoryDialog createQueryDialog(Shell shell, QueryTabType type, TabKind kind, QueryStore history,
            Consumer<SavedQuery> apply) {
        // Builds the dialog over FolderRegistry.QUERIES with no preset entry. A picked item is
        // cast to SavedQuery and handed to apply, whether or not it came from the history. A
        // history entry saved as a query is cast to SavedQuery, its action to HistoryAction, and
        // both go to FolderView.saveBookmark with the same shell and type.
        return new QueryHistoryDialog(shell, type, kind, Optional.empty(), history, FolderRegistry.QUERIES,
                (item, isHistory) -> apply.accept((SavedQuery) item), null, (action, entry) -> FolderView.saveBookmark(
                        shell, (SavedQuery) entry, false, (HistoryAction) action, type, null, null));
    }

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
