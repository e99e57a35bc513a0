/*
 * Opens the new-query dialog with its location preset to a folder derived from the given resource.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.swt.widgets.Shell;

import sharing.QueryResource;
import t3.eldanex.gui.store.FolderRegistry;

/**
 * Creates a new saved query in a folder of the Query Manager; the folder (or the folder of the
 * given query) is preselected as its location.
 */
public class SaveQueryDialog extends AddNewQueryDialog {

    public SaveQueryDialog(Shell parentShell, QueryResource location) {
        super(parentShell, folderOf(location));
    }

    /** The resource itself for a folder, otherwise the folder holding it. */
    static QueryResource folderOf(QueryResource resource) {
        // null passes through as null, and a folder is its own location.
        if (resource == null || resource.isFolder()) {
            return resource;
        }
        // A query is resolved to its parent folder through FolderRegistry, using its parent config
        // id.
        return FolderRegistry.INSTANCE.getFolderResource(resource.getParentConfigId());
    }
}
