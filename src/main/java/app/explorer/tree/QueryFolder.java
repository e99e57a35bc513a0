/*
 * Builds a group's query section once, at construction, from the direct entries of the group's
 * query root. That root is the local root by default, or the shared folder's UUID for a
 * HashedNode.
 */
package app.explorer.tree;

import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.gui.icons.IconKey;

/**
 * The "Queries" section of a resource group: the group's saved queries and query folders.
 */
public class QueryFolder extends GroupSection {

    public QueryFolder(GroupNode group) {
        super("Queries", group, 1);
        for (BookmarkEntry entry : FolderRegistry.INSTANCE.getChildren(group.getQueryRootId())) {
            addChild(new BookmarkItem(entry));
        }
    }

    @Override
    public IconKey getIcon() {
        return IconKey.Query;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitQueryFolder(this);
    }
}
