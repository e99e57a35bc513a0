package app.explorer.tree;

import t3.eldanex.gui.store.BookmarkEntry;
import t3.eldanex.gui.store.FolderRegistry;
import t3.utils.gui.icons.IconKey;

/**
 * The "Queries" section of a resource group: the group's saved queries and query folders.
 */
public class QueryFolder extends ResourceItem {

    private final GroupNode group;

    public QueryFolder(GroupNode group) {
        super("Queries");
        this.group = group;
        for (BookmarkEntry entry : FolderRegistry.INSTANCE.getChildren(group.getQueryRootId())) {
            addChild(new BookmarkItem(entry));
        }
    }

    /** True when queries may be created in the group. */
    public boolean isModifiable() {
        return group.canEdit();
    }

    @Override
    public boolean isExpandable() {
        return true;
    }

    @Override
    public IconKey getIcon() {
        return IconKey.Query;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitQueryFolder(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof QueryFolder other && group.equals(other.group);
    }

    @Override
    public int hashCode() {
        return group.hashCode() * 31 + 1;
    }
}
