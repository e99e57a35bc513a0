/*
 * Opens the bookmark editor on the stored entry behind a saved-query resource, preferring the copy
 * in FolderRegistry found by the resource's config id and falling back to the entry the resource
 * carries.
 */
package t3.utils.queries.saved.bookmarks.dialogs;

import org.eclipse.swt.widgets.Shell;

import app.utils.bookmarks.editor.BookmarkEditorDialog;
import sharing.QueryResource;
import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.bookmarks.BookmarkSaveStatus;

/**
 * "Edit" of a saved query in the resource tree: edits the stored query behind the resource.
 */
public class BookmarkEditDialog extends BookmarkEditorDialog {

    public BookmarkEditDialog(Shell parentShell, QueryResource resource) {
        super(parentShell, entryOf(resource));
    }

    /**
     * Static because it runs inside the super(...) call, before the object exists; the cast throws
     * ClassCastException when the content is not a BookmarkEntry.
     */
    private static BookmarkEntry entryOf(QueryResource resource) {
        BookmarkEntry stored = FolderRegistry.INSTANCE.findById(resource.getConfigId());
        return stored != null ? stored : (BookmarkEntry) resource.getContent();
    }

    public BookmarkSaveStatus getSaveStatus() {
        return getResult();
    }
}
