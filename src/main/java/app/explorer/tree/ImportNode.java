/*
 * A leaf node for an import source, shown with the task-import icon and dispatched to the
 * visitor's import callback.
 */
package app.explorer.tree;

import t3.utils.gui.icons.IconKey;

/**
 * An import source in a resource tree.
 */
public class ImportNode extends ResourceItem {

    public ImportNode(String name) {
        super(name);
    }

    @Override
    public IconKey getIcon() {
        return IconKey.TaskImport;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitImportNode(this);
    }
}
