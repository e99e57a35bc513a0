/*
 * A resource tree node drawn with the cog-wheel icon, which hands itself to the visitor's
 * visitWorkbench method.
 */
package app.explorer.tree;

import t3.utils.gui.icons.IconKey;

/**
 * The workbench node of a resource tree (the top of the user's own resources).
 */
public class WorkbenchNode extends ResourceItem {

    public WorkbenchNode(String name) {
        super(name);
    }

    @Override
    public IconKey getIcon() {
        return IconKey.CogWheel;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitWorkbench(this);
    }
}
