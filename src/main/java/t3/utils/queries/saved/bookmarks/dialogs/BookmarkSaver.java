/*
 * Runs the bookmark editor dialog and folds its outcome into one BookmarkSaveStatus.
 */
package t3.utils.queries.saved.bookmarks.dialogs;

import org.eclipse.swt.widgets.Shell;

import app.utils.bookmarks.editor.BookmarkEditorDialog;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.utils.bookmarks.BookmarkSaveStatus;

/**
 * Edits the details of a saved query (or renames a folder) in the editor dialog and reports how
 * it ended.
 */
public class BookmarkSaver extends BookmarkEditorDialog {

    public BookmarkSaver(Shell parentShell, BookmarkEntry entry) {
        super(parentShell, entry);
    }

    /** Opens the dialog and returns the outcome (deleted, saved, not saved). */
    public BookmarkSaveStatus openDialog() {
        open();
        // A deletion in the dialog wins over whatever result it also holds.
        return isDeleted() ? BookmarkSaveStatus.BOOKMARK_DELETED : getResult();
    }
}
