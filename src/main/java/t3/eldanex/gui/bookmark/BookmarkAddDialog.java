/*
 * Opens the add-query dialog preset to the folder that SaveQueryDialog.folderOf derives from the
 * new resource in the resource tree.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.widgets.Shell;

import sharing.QueryResource;

/**
 * "Create new query" of the resource tree: creates a saved query in the folder the new resource
 * was made for.
 */
public class BookmarkAddDialog extends AddNewQueryDialog {

    public BookmarkAddDialog(Shell parentShell, QueryResource newResource) {
        super(parentShell, SaveQueryDialog.folderOf(newResource));
    }
}
