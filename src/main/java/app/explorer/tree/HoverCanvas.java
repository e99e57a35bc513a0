/*
 * A leaf hint node that always shows the info icon and dispatches to the visitor's hover-canvas
 * callback.
 */
package app.explorer.tree;

import t3.utils.gui.icons.IconKey;

/**
 * An information node of a resource tree (a hint shown in place of content).
 */
public class HoverCanvas extends ResourceItem {

    public HoverCanvas(String name) {
        super(name);
    }

    @Override
    public IconKey getIcon() {
        return IconKey.Info;
    }

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitHoverCanvas(this);
    }
}
