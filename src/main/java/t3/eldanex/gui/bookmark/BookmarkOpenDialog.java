/*
 * Opens the saved query behind a resource-tree entry through the apply dialog.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.widgets.Shell;

import sharing.QueryResource;
import t3.eldanex.gui.queries.QueryDefinition;
import t3.eldanex.gui.queries.SavedQuery;

/**
 * "Open" of a saved query in the resource tree: opens the query behind the resource in a tab.
 */
public class BookmarkOpenDialog extends ApplyBookmarkDialog {

    public BookmarkOpenDialog(Shell parentShell, QueryResource resource) {
        // A null resource, or one whose content is not a SavedQuery, gives a null definition, so
        // open() warns and returns -1.
        super(parentShell, resource != null && resource.getContent() instanceof SavedQuery query
                ? new QueryDefinition(query) : null);
    }
}
