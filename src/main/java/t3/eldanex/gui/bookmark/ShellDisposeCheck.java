/*
 * A column label provider that leaves the cell text empty and gives shared queries a tooltip with
 * their lock status.
 */
package t3.eldanex.gui.bookmark;

import org.eclipse.jface.viewers.ColumnLabelProvider;

import app.explorer.tree.BookmarkItem;
import sharing.QueryResource;

/**
 * Labels the status column of a query browser: no text (the status is an icon), with the status
 * as the cell's tooltip.
 */
class ShellDisposeCheck extends ColumnLabelProvider {

    @Override
    public String getText(Object element) {
        return "";
    }

    @Override
    public String getToolTipText(Object element) {
        // Folders and local queries get no tooltip (null).
        if (element instanceof BookmarkItem item && !item.isFolder() && !item.isLocal()) {
            QueryResource resource = item.getResource();
            // When there is a lock, the owner's name follows "locked by"; no resource or no lock
            // gives "Ready".
            return resource != null && resource.getLock() != null
                    ? "Read-only, locked by " + resource.getLock().getOwner() : "Ready";
        }
        return null;
    }
}
