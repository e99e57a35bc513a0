/*
 * A leaf node for a search index definition, shown with the index icon and dispatched to the
 * visitor's search-index callback.
 */
package app.explorer.tree;

import t3.utils.gui.icons.IconKey;

/**
 * A search index definition in a resource tree.
 */
public class SearchIndexSpecNode extends ResourceItem {

    public SearchIndexSpecNode(String name) {
        super(name);
    }

    @Override
    public IconKey getIcon() {
        return IconKey.Index;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitSearchIndexSpec(this);
    }
}
