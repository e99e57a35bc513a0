/*
 * Behaves exactly as BookmarkSaver; the subclass adds no code of its own.
 */
package t3.utils.queries.saved.bookmarks.dialogs;

import org.eclipse.swt.widgets.Shell;

import t3.eldanex.gui.store.BookmarkEntry;

/**
 * Edits a saved query whose owner is a SQL or shared resource; the editor shows the query in its
 * own syntax.
 */
public class SqlBookmarkSaver extends BookmarkSaver {

    public SqlBookmarkSaver(Shell parentShell, BookmarkEntry entry) {
        super(parentShell, entry);
    }
}
